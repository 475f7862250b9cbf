/*
 * Builds a clickable span for a message's inline icon by reflectively constructing a host-app
 * class described by the icon-click JSON of the active hook configuration. create checks that the
 * configuration is enabled and uses the "constructorProxy" protocol, then createByConstructor
 * checks the span class against a required superclass, ClickableSpan and any listed interfaces. It
 * then resolves each constructor parameter type with its argument descriptor and invokes the
 * matching declared constructor. A "callback" argument becomes a dynamic proxy that forwards the
 * configured method to HookBridge.onIconClicked with the message id. Every failure yields null and
 * is logged once per key.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.text.style.ClickableSpan;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IconClickSpanFactory {
    /**
     * Sentinel returned by resolveArgument for a bad descriptor, kept distinct from the legitimate
     * null that kind "null" produces.
     */
    private static final Object INVALID_ARGUMENT = new Object();

    private IconClickSpanFactory() {
    }

    /**
     * Returns null when the loader, id or click configuration is missing or "enabled" is absent or
     * false; reflection exceptions are caught below, so callers only ever see a span or null.
     */
    public static Object create(ClassLoader classLoader, String messageId) {
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        JSONObject click = configuration == null ? null : configuration.iconClickConfiguration();
        if (classLoader == null || messageId == null || click == null
                || !click.optBoolean("enabled", false)) {
            return null;
        }
        try {
            // An unknown protocol is thrown rather than returned so the catch below reports it as
            // a creation failure.
            if (!"constructorProxy".equals(click.optString("protocol", ""))) {
                throw new IllegalArgumentException("Unsupported icon click protocol");
            }
            Object span = createByConstructor(classLoader, messageId, click);
            if (span == null) {
                ProjectLog.warnOnce("icon.click.span-unavailable",
                        "icon click span unavailable: configured protocol could not be created");
            }
            return span;
        } catch (Throwable throwable) {
            ProjectLog.warnOnce("icon.click.span-create-failed",
                    "icon click span creation failed: " + throwable.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Returns null without throwing on any configuration mismatch; reflection errors from the
     * constructor lookup or call propagate to the caller.
     */
    static Object createByConstructor(ClassLoader classLoader, String messageId, JSONObject click)
            throws Exception {
        Class<?> spanClass = configuredClass(classLoader, click.optString("spanClass", ""));
        Class<?> required = configuredClass(classLoader,
                click.optString("requiredSuperclass", ""));
        // Both classes must load, and the span class must extend both the configured superclass
        // and ClickableSpan.
        if (spanClass == null || required == null || !required.isAssignableFrom(spanClass)
                || !ClickableSpan.class.isAssignableFrom(spanClass)) {
            return null;
        }
        Class<?>[] interfaces = configuredInterfaces(classLoader,
                click.optJSONArray("interfaces"));
        // Null means a listed interface name failed to load; a missing "interfaces" array gives an
        // empty array, so the loop below checks nothing.
        if (interfaces == null) {
            return null;
        }
        for (Class<?> iface : interfaces) {
            if (!iface.isInterface() || !iface.isAssignableFrom(spanClass)) {
                return null;
            }
        }
        JSONObject constructor = click.optJSONObject("constructor");
        JSONArray types = constructor == null
                ? null : constructor.optJSONArray("parameterTypes");
        JSONArray arguments = constructor == null
                ? null : constructor.optJSONArray("arguments");
        // Types and argument descriptors are paired by index, so the counts must match; for
        // example, two types with one argument gives null.
        if (types == null || arguments == null || types.length() != arguments.length()) {
            return null;
        }
        Class<?>[] parameterTypes = new Class<?>[types.length()];
        Object[] values = new Object[arguments.length()];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterTypes[i] = resolveType(classLoader, types.optString(i, ""));
            values[i] = resolveArgument(classLoader, messageId, arguments.optJSONObject(i));
            // Each argument is checked against its declared type before reflection runs; e.g. type
            // "int" with an "integer" descriptor gives an Integer and passes, while a "float"
            // descriptor for the same type gives a Float and is rejected.
            if (parameterTypes[i] == null || values[i] == INVALID_ARGUMENT
                    || !accepts(parameterTypes[i], values[i])) {
                return null;
            }
        }
        // getDeclaredConstructor needs an exact parameter list and throws NoSuchMethodException
        // otherwise, which create catches; setAccessible lets a non-public constructor be used.
        Constructor<?> ctor = spanClass.getDeclaredConstructor(parameterTypes);
        ctor.setAccessible(true);
        Object result = ctor.newInstance(values);
        ProjectLog.infoOnce("icon.click.span-ready",
                "icon click span created with configured constructor protocol");
        return result;
    }

    /**
     * Maps one descriptor by "kind": integer to Integer, float to Float, null to null, callback to
     * a proxy; a null descriptor or any other kind gives INVALID_ARGUMENT, and getInt or getDouble
     * throw JSONException when "value" is missing or not numeric.
     */
    private static Object resolveArgument(ClassLoader classLoader, String messageId,
            JSONObject descriptor) throws Exception {
        if (descriptor == null) {
            return INVALID_ARGUMENT;
        }
        switch (descriptor.optString("kind", "")) {
            case "integer":
                return descriptor.getInt("value");
            case "float":
                double value = descriptor.getDouble("value");
                float floatValue = (float) value;
                // NaN, infinities and finite doubles beyond float range are rejected; e.g. 1e39
                // casts to float Infinity and fails the second check.
                return !(Double.isFinite(value) && Float.isFinite(floatValue))
                        ? INVALID_ARGUMENT : floatValue;
            case "null":
                return null;
            case "callback":
                Class<?> callback = configuredClass(classLoader,
                        descriptor.optString("interface", ""));
                String method = descriptor.optString("method", "");
                // The interface must load and be an interface, since Proxy accepts only
                // interfaces, and "toggleTranslation" is the only supported action.
                if (callback == null || !callback.isInterface() || method.isEmpty()
                        || !"toggleTranslation".equals(descriptor.optString("action", ""))) {
                    return INVALID_ARGUMENT;
                }
                // The proxy is defined in the host class loader so it implements the callback
                // interface as the host sees it.
                return Proxy.newProxyInstance(classLoader, new Class<?>[]{callback},
                        (proxy, action, args) -> {
                            // Any other method name goes to objectMethod, which answers equals,
                            // hashCode and toString and throws for the rest.
                            if (!method.equals(action.getName())) {
                                return objectMethod(proxy, action, args);
                            }
                            // When enter returns no lease the click is dropped and null returned;
                            // otherwise the lease is closed after the bridge call.
                            try (HookRuntime.Lease lease = HookRuntime.enter()) {
                                if (lease == null) {
                                    return null;
                                }
                                ProjectLog.infoOnce("icon.click.callback-reached",
                                        "icon click callback reached configured host span handler");
                                HookBridge.get().onIconClicked(messageId);
                                return null;
                            }
                        });
            default:
                return INVALID_ARGUMENT;
        }
    }

    /**
     * Null fits any reference type; a primitive parameter needs its exact wrapper with no
     * widening, so an Integer for a long parameter is rejected.
     */
    private static boolean accepts(Class<?> parameterType, Object value) {
        if (value == null) {
            return !parameterType.isPrimitive();
        }
        if (!parameterType.isPrimitive()) {
            return parameterType.isInstance(value);
        }
        return parameterType == int.class && value instanceof Integer
                || parameterType == boolean.class && value instanceof Boolean
                || parameterType == long.class && value instanceof Long
                || parameterType == float.class && value instanceof Float
                || parameterType == double.class && value instanceof Double
                || parameterType == short.class && value instanceof Short
                || parameterType == byte.class && value instanceof Byte
                || parameterType == char.class && value instanceof Character;
    }

    /**
     * Returns an empty array for a missing list and null if any entry is empty or fails to load,
     * so one bad name aborts the whole span.
     */
    private static Class<?>[] configuredInterfaces(ClassLoader classLoader, JSONArray names) {
        if (names == null) {
            return new Class<?>[0];
        }
        List<Class<?>> interfaces = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            Class<?> iface = configuredClass(classLoader, names.optString(i, ""));
            if (iface == null) {
                return null;
            }
            interfaces.add(iface);
        }
        return interfaces.toArray(new Class<?>[0]);
    }

    /**
     * The eight primitive names map to class literals; any other name is loaded by class name, and
     * an empty one yields null.
     */
    private static Class<?> resolveType(ClassLoader classLoader, String typeName) {
        switch (typeName) {
            case "int":
                return int.class;
            case "boolean":
                return boolean.class;
            case "long":
                return long.class;
            case "float":
                return float.class;
            case "double":
                return double.class;
            case "short":
                return short.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            default:
                return configuredClass(classLoader, typeName);
        }
    }

    private static Class<?> configuredClass(ClassLoader classLoader, String className) {
        return className.isEmpty() ? null : Reflect.loadClass(classLoader, className);
    }

    /**
     * Gives the proxy identity semantics: equals is true only for the same instance and hashCode
     * is the identity hash.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return args != null && args.length == 1 && proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "ConfiguredIconClickSpan";
            default:
                throw new UnsupportedOperationException(
                        "Unconfigured icon click callback method: " + method.getName());
        }
    }
}
