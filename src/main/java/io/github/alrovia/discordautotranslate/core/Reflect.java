/*
 * Wraps Java reflection for reading members of host-app objects whose names come from the active
 * HookConfiguration, and turns most failures into null instead of exceptions. callMember and
 * callString translate a canonical member name into a configured zero-argument accessor and invoke
 * it, looking first in the per-type entry and then in the shared "members" section. Only when no
 * accessor is configured do they read a per-type configured field through getField. Method lookups
 * search only the class's own declared methods, while field reads walk the superclass chain, and
 * found members are made accessible before use.
 */
package io.github.alrovia.discordautotranslate.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射辅助
 */
public final class Reflect {

    private Reflect() {
    }

    /**
     * 使用宿主类加载器解析类名（不初始化该类）
     */
    public static Class<?> loadClass(ClassLoader loader, String name) {
        // A null loader returns null here rather than reaching Class.forName, which would treat
        // null as the bootstrap loader.
        if (loader == null) return null;
        try {
            // initialize=false keeps the class's static initializers from running; any failure,
            // including linkage errors, gives null.
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 按配置中的访问器名称与形参在 {@code type} 中找一个方法并设为可访问
     */
    public static Method findMethod(Class<?> type, String name, int arity, Class<?>... paramTypes) {
        // name is a canonical member name, mapped to the accessor configured for type's semantic
        // type; with no configuration or mapping, accessorName gives null and nothing is found.
        return type == null ? null : findMethodExact(type, accessorName(type, name), arity, paramTypes);
    }

    /**
     * Searches only methods declared by type itself, so inherited methods are never found, and
     * returns the first match in getDeclaredMethods order. arity must equal the full parameter
     * count, while paramTypes may be shorter and constrain only the leading parameters, with null
     * entries acting as wildcards.
     */
    public static Method findMethodExact(Class<?> type, String name, int arity,
            Class<?>... paramTypes) {
        if (type == null || name == null || name.isEmpty()) return null;
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)
                    && m.getParameterTypes().length == arity
                    && paramTypesMatch(m, paramTypes)) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * Same search as findMethodExact, restricted to zero-argument methods whose declared return
     * type is exactly String, so a same-named method returning another type is skipped.
     */
    private static Method findStringGetterExact(Class<?> type, String name) {
        if (type == null || name == null || name.isEmpty()) return null;
        for (Method m : type.getDeclaredMethods()) {
            if (m.getParameterTypes().length == 0
                    && m.getName().equals(name)
                    && m.getReturnType() == String.class) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    private static boolean paramTypesMatch(Method m, Class<?>[] expect) {
        Class<?>[] params = m.getParameterTypes();
        // More expected types than parameters cannot match. Each non-null expectation matches in
        // either direction: expecting Object matches a String parameter, and expecting String
        // matches an Object parameter, but int and Integer do not match.
        if (expect.length > params.length) return false;
        for (int i = 0; i < expect.length; i++) {
            if (expect[i] == null) continue;
            // 形参与期望类型在任一方向上可赋值即视为匹配
            if (!params[i].isAssignableFrom(expect[i])
                    && !expect[i].isAssignableFrom(params[i])) return false;
        }
        return true;
    }

    /**
     * 读取 {@code target} 的对象字段（含超类字段）
     */
    public static Object getField(Object target, String fieldName) {
        if (target == null) return null;
        Class<?> c = target.getClass();
        while (c != null) {
            try {
                // The first class that declares the name wins, searching from the runtime class
                // upward, so a subclass field hides a superclass one. Any error other than a
                // missing field, such as a failed access, returns null without trying
                // superclasses.
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * 调用方法（内部吞异常返回 null）
     */
    public static Object call(Method m, Object target, Object... args) {
        if (m == null) return null;
        try {
            // A null target suits static methods. Exceptions thrown inside the method also end as
            // null, so callers cannot tell them apart from a method that returned null.
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 调用 {@code obj} 上的无参成员，优先使用当前 APK 的方法，缺失时降级到原始字段。
     */
    public static Object callMember(Object obj, String canonicalName) {
        if (obj == null) return null;
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        if (configuration == null) return null;
        String semanticType = HookConfiguration.semanticTypeName(obj.getClass());
        String method = configuredAccessor(configuration, semanticType, canonicalName);
        // Once an accessor name is configured, the field is never consulted, even if no such
        // zero-argument method is declared; findMethodExact then yields null and call returns
        // null.
        if (method != null) return call(findMethodExact(obj.getClass(), method, 0), obj);

        // Field names are configured only per semantic type, so a class with no semantic type
        // cannot reach a field.
        String field = semanticType == null
                ? null
                : configuration.fieldName(semanticType, canonicalName);
        return field == null ? null : getField(obj, field);
    }

    /**
     * 调用返回 String 的无参成员。方法返回值不合法时直接失败，不读取旧字段，
     * 避免把错误类型的结果当作字符串使用。
     */
    public static String callString(Object obj, String canonicalName) {
        if (obj == null) return null;
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        if (configuration == null) return null;
        String semanticType = HookConfiguration.semanticTypeName(obj.getClass());
        String method = configuredAccessor(configuration, semanticType, canonicalName);
        if (method != null) {
            // findStringGetterExact already demands a String return type; the instanceof check
            // also maps a null return to null.
            Object value = call(findStringGetterExact(obj.getClass(), method), obj);
            return value instanceof String ? (String) value : null;
        }

        String field = semanticType == null
                ? null
            : configuration.fieldName(semanticType, canonicalName);
        Object value = field == null ? null : getField(obj, field);
        return value instanceof String ? (String) value : null;
    }

    private static String accessorName(Class<?> instanceType, String canonicalName) {
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        if (configuration == null) return null;
        return configuredAccessor(configuration, HookConfiguration.semanticTypeName(instanceType),
                canonicalName);
    }

    private static String configuredAccessor(HookConfiguration configuration, String semanticType,
            String canonicalName) {
        // Per-type entries win, and an empty string counts as unset. The shared "members" section
        // is used next and works even for classes with no semantic type; for example, no per-type
        // entry but members mapping the name to "getFoo" gives "getFoo".
        String method = semanticType == null
                ? null
                : configuration.accessorName(semanticType, canonicalName);
        if (method == null || method.isEmpty()) {
            method = configuration.string("members", canonicalName);
        }
        return method == null || method.isEmpty() ? null : method;
    }

    /**
     * 判断 {@code obj} 的运行时类名（含父类链）是否等于 {@code className}
     */
    public static boolean isInstanceOfName(Object obj, String className) {
        if (obj == null) return false;
        Class<?> c = obj.getClass();
        while (c != null) {
            // Compares Class.getName, so nested classes need their binary name with '$';
            // interfaces are not checked.
            if (className.equals(c.getName())) return true;
            c = c.getSuperclass();
        }
        return false;
    }
}
