/*
 * Creates the host app's structurable text objects by reflection. init resolves the configured
 * primitive and annotated types and caches their String and List constructors, and reset clears
 * them. forPlannedTranslation uses the cached constructors to build a replacement of the same kind
 * as the existing text. Every failure returns null instead of throwing.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;
import io.github.alrovia.discordautotranslate.core.TextExtractor;

import java.lang.reflect.Constructor;
import java.util.List;

public final class StructurableTextFactory {

    /**
     * Null before init, after reset, or when the class or constructor could not be found; volatile
     * so values set by init are visible to callers on other threads.
     */
    private static volatile Constructor<?> sPrimitiveCtor;
    private static volatile Constructor<?> sAnnotatedCtor;

    private StructurableTextFactory() {}

    /**
     * A missing class or constructor leaves that cached constructor null rather than failing init.
     */
    public static void init(ClassLoader cl, HookConfiguration cfg) {
        Class<?> primitive = Reflect.loadClass(cl, cfg.typeClass("PrimitiveStructurableText"));
        Class<?> annotated = Reflect.loadClass(cl, cfg.typeClass("AnnotatedStructurableText"));
        sPrimitiveCtor = ctorOf(primitive, String.class);
        sAnnotatedCtor = ctorOf(annotated, List.class);
    }

    private static Constructor<?> ctorOf(Class<?> clazz, Class<?>... paramTypes) {
        if (clazz == null) return null;
        try {
            Constructor<?> ctor = clazz.getDeclaredConstructor(paramTypes);
            ctor.setAccessible(true);
            return ctor;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void reset() {
        sPrimitiveCtor = null;
        sAnnotatedCtor = null;
    }

    public static Object primitive(String literal) {
        Constructor<?> ctor = sPrimitiveCtor;
        if (ctor == null || literal == null) return null;
        try {
            return ctor.newInstance(literal);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object annotated(List<?> nodes) {
        Constructor<?> ctor = sAnnotatedCtor;
        if (ctor == null || nodes == null) return null;
        try {
            return ctor.newInstance(nodes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Annotated text is rebuilt from the extracted tree with the translation placed into it by
     * ContentNodes.replacePlanned, and a null from that call returns null without a rejection log.
     * Primitive text is simply wrapped around the translated string. Any other type is rejected.
     */
    static Object forPlannedTranslation(Object existing, String translated, TextExtractor.Result extracted) {
        if (existing == null || translated == null || extracted == null) return rejectFactory("INVALID_INPUT");
        if (ContentNodes.isAnnotated(existing)) {
            if (extracted.tree == null) return rejectFactory("MISSING_TREE");
            List<Object> replaced = ContentNodes.replacePlanned(extracted.tree, translated);
            if (replaced == null) return null;
            Object replacement = annotated(replaced);
            return replacement != null ? replacement : rejectFactory("ANNOTATED_CONSTRUCTOR");
        }
        if (ContentNodes.isPrimitive(existing)) {
            Object replacement = primitive(translated);
            return replacement != null ? replacement : rejectFactory("PRIMITIVE_CONSTRUCTOR");
        }
        return rejectFactory("UNSUPPORTED_TYPE");
    }

    /**
     * Logs the reason and returns null, so callers can return its result directly.
     */
    private static Object rejectFactory(String reason) {
        ProjectLog.info("structurable replacement rejected reason=" + reason);
        return null;
    }
}
