/*
 * Validates a JSON hook profile once and then answers lookups from it. parse checks the schema and
 * version, every hook selector, the Embed and Poll inputs and the node constructor entries,
 * throwing JSONException at the first failure, and builds an instance only after all checks pass.
 * One instance can be published process-wide through activate, which semanticTypeName reads.
 * Instance methods read sections of the kept root object. findMethod turns a hook's target
 * selector into exactly one declared method by reflection, and the two required-hook checks test
 * the requiredHooks list against a class loader or a set of installed hook names.
 */
package io.github.alrovia.discordautotranslate.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HookConfiguration {
    /**
     * Volatile so that a configuration published by activate on one thread is visible to readers
     * on other threads; it is null until activate is called.
     */
    private static volatile HookConfiguration active;

    private final int versionCode;
    private final String rawJson;
    /**
     * The whole parsed document; every instance lookup reads from it, and it exists only after
     * parse has accepted it.
     */
    private final JSONObject root;

    private HookConfiguration(
            int versionCode,
            String rawJson,
            JSONObject root) {
        this.versionCode = versionCode;
        this.rawJson = rawJson;
        this.root = root;
    }

    /**
     * The checks run in this order and the first failure throws. A missing schemaVersion or
     * versionCode reads as -1 and so fails. For example, a profile declaring versionCode 205 that
     * is loaded with expectedVersionCode 206 throws "mismatch: 205". The original text is kept
     * unchanged as rawJson.
     */
    public static HookConfiguration parse(
            String json,
            int expectedVersionCode) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (root.optInt("schemaVersion", -1) != 1) {
            throw new JSONException("unsupported hook config schemaVersion");
        }
        int versionCode = root.optInt("versionCode", -1);
        if (versionCode != expectedVersionCode) {
            throw new JSONException(
                    "hook config versionCode mismatch: " + versionCode);
        }
        JSONObject hooks = root.optJSONObject("hooks");
        if (hooks == null) {
            throw new JSONException("hook config is missing hooks");
        }
        // Selectors are validated before the Embed and Poll checks, so the parameterCount and
        // static values those checks read through getInt and getBoolean are already known to be
        // exact integers and booleans for enabled hooks.
        validateHookSelectors(hooks);
        validateEmbedInput(hooks);
        validatePollInput(hooks);
        validateNodeConstructors(root);
        return new HookConfiguration(versionCode, json, root);
    }

    private static void validateHookSelectors(JSONObject hooks)
            throws JSONException {
        for (java.util.Iterator<String> keys = hooks.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject hook = hooks.optJSONObject(name);
            if (hook == null) {
                throw new JSONException("hook entry is not an object: " + name);
            }
            JSONObject target = hook.optJSONObject("target");
            // A hook counts as enabled when the key is missing. Even a disabled hook must have a
            // well-formed target if it has one at all; only disabled hooks without a target are
            // skipped.
            if (hook.optBoolean("enabled", true) || target != null) {
                if (target == null) {
                    throw new JSONException(
                            "enabled hook has an incomplete target: " + name);
                }
                // get throws JSONException when "class" is absent, so a missing class fails in the
                // same way as an invalid one.
                requireExactSelectorString(
                        target.get("class"), "hook target class: " + name);
                validateMethodSelector(target);
            }
        }
    }

    /**
     * Used both by parse and, at match time, by the static findMethod. It requires an exact name,
     * an integral parameterCount from 0 to Integer.MAX_VALUE, and a literal boolean static. Each
     * parameterTypes key must be a canonical index below parameterCount: with parameterCount 3,
     * "0" and "2" pass, but "3", "-1", "01" and "+1" fail.
     */
    private static void validateMethodSelector(JSONObject target)
            throws JSONException {
        if (target.has("namePrefix")
                || target.has("minParameterCount")
                || target.has("selection")) {
            throw new JSONException("deprecated hook selector property");
        }
        requireExactSelectorString(target.get("name"), "hook method name");
        Object parameterCountValue = target.get("parameterCount");
        // The type of the raw value is checked instead of reading it through a converting getter,
        // so fractional or quoted counts such as 2.5 or "2" fail here.
        if (!(parameterCountValue instanceof Integer)
                && !(parameterCountValue instanceof Long)) {
            throw new JSONException("hook selector needs an exact nonnegative parameterCount");
        }
        // Long is accepted so that an oversized literal is rejected by the range check below
        // instead of being truncated by a cast.
        long parameterCount = ((Number) parameterCountValue).longValue();
        if (parameterCount < 0 || parameterCount > Integer.MAX_VALUE) {
            throw new JSONException("hook selector needs an exact nonnegative parameterCount");
        }
        if (!(target.get("static") instanceof Boolean)) {
            throw new JSONException("hook selector needs a static boolean");
        }
        if (target.has("returnType")) {
            requireExactSelectorString(target.get("returnType"), "hook return type");
        }
        if (target.has("parameterTypes")) {
            JSONObject parameterTypes = target.getJSONObject("parameterTypes");
            for (java.util.Iterator<String> keys = parameterTypes.keys(); keys.hasNext(); ) {
                String indexText = keys.next();
                int index;
                try {
                    index = Integer.parseInt(indexText);
                } catch (NumberFormatException ex) {
                    throw new JSONException("invalid hook parameter index: " + indexText);
                }
                // The round-trip comparison rejects spellings that parseInt accepts: "01" parses
                // to 1, but Integer.toString(1) is "1".
                if (index < 0
                        || index >= parameterCount
                        || !Integer.toString(index).equals(indexText)) {
                    throw new JSONException(
                            "invalid hook parameter index: " + indexText);
                }
                String type = requireExactSelectorString(
                        parameterTypes.get(indexText), "hook parameter type");
                // void is only meaningful as a return type, so a parameter declared as void could
                // never match.
                if ("void".equals(type)) {
                    throw new JSONException(
                            "hook parameter type cannot be void");
                }
            }
        }
    }

    /**
     * Adds to the metadata string rules by forbidding '*', so selectors can never be written as
     * wildcard patterns.
     */
    private static String requireExactSelectorString(
            Object value, String context) throws JSONException {
        String text = requireMetadataString(value, context);
        if (text.indexOf('*') >= 0) {
            throw new JSONException(
                    "hook selector needs an exact " + context);
        }
        return text;
    }

    /**
     * Runs only when embed.bind is present and enabled. With parameterCount 2, "arguments" with
     * modelArgument 0 and messageIdArgument 1 passes, while setting both to 0 fails. "accessory"
     * needs one in-range accessoryArgument and neither of the direct keys.
     */
    private static void validateEmbedInput(JSONObject hooks)
            throws JSONException {
        JSONObject embedBind = hooks.optJSONObject("embed.bind");
        if (embedBind == null || !embedBind.optBoolean("enabled", true)) {
            return;
        }
        JSONObject target = embedBind.getJSONObject("target");
        int parameterCount = target.getInt("parameterCount");
        String inputSource = embedBind.getString("inputSource");
        if ("arguments".equals(inputSource)) {
            int modelArgument = embedBind.getInt("modelArgument");
            int messageIdArgument = embedBind.getInt("messageIdArgument");
            if (modelArgument < 0 || modelArgument >= parameterCount
                    || messageIdArgument < 0 || messageIdArgument >= parameterCount
                    || modelArgument == messageIdArgument
                    || embedBind.has("accessoryArgument")) {
                throw new JSONException("invalid Embed direct input arguments");
            }
        } else if ("accessory".equals(inputSource)) {
            int accessoryArgument = embedBind.getInt("accessoryArgument");
            if (accessoryArgument < 0 || accessoryArgument >= parameterCount
                    || embedBind.has("modelArgument")
                    || embedBind.has("messageIdArgument")) {
                throw new JSONException(
                        "invalid Embed accessory input argument");
            }
        } else {
            throw new JSONException("unsupported Embed input source");
        }
        // The host is either a named field, which must be a clean string, or "this" with no field
        // key; any other source, or "this" combined with a field, is rejected.
        JSONObject host = embedBind.getJSONObject("host");
        String hostSource = host.getString("source");
        if ("field".equals(hostSource)) {
            requireMetadataString(host.get("field"), "Embed host field");
        } else if (!"this".equals(hostSource) || host.has("field")) {
            throw new JSONException("unsupported Embed host source");
        }
        // Both host forms read from the hooked instance, so a static target is refused.
        if (target.getBoolean("static")) {
            throw new JSONException("Embed binding needs an instance host");
        }
    }

    /**
     * The Poll hooks are all or nothing. If any of the four names is present, all four must exist,
     * because getJSONObject throws on a missing one. Each must also be explicitly enabled and
     * target an instance method.
     */
    private static void validatePollInput(JSONObject hooks)
            throws JSONException {
        String[] names = {
                "poll.bind",
                "poll.answerBind",
                "poll.textSet",
                "poll.accessibilitySet"
        };
        boolean configured = false;
        for (String name : names) {
            // |= keeps scanning after the first hit; it only records whether any of the names is
            // present.
            configured |= hooks.has(name);
        }
        if (!configured) {
            return;
        }
        for (String name : names) {
            JSONObject hook = hooks.getJSONObject(name);
            // Unlike isEnabled, enabled has no default here: a missing key makes getBoolean throw.
            if (!hook.getBoolean("enabled")
                    || hook.getJSONObject("target").getBoolean("static")) {
                throw new JSONException("Poll hooks need enabled instance targets");
            }
            int parameterCount = hook.getJSONObject("target")
                    .getInt("parameterCount");
            if ("poll.bind".equals(name)) {
                validateIndex(hook, "accessoryArgument", parameterCount);
                for (String key : new String[] {
                        "messageIdPath",
                        "textPath",
                        "hostPath",
                        "textViewPath",
                        "optionsPath"
                }) {
                    validateFieldPath(hook, key);
                }
            } else if ("poll.answerBind".equals(name)) {
                // Both indexes must be in range and must differ. For example, with parameterCount
                // 2, holder 0 and position 1 pass, but 1 and 1 fail.
                validateIndex(hook, "holderArgument", parameterCount);
                validateIndex(hook, "positionArgument", parameterCount);
                if (hook.getInt("holderArgument")
                        == hook.getInt("positionArgument")) {
                    throw new JSONException(
                            "Poll holder and position must be distinct");
                }
                for (String key : new String[] {
                        "itemsPath",
                        "messageIdPath",
                        "answerIdPath",
                        "textPath",
                        "holderBindingPath",
                        "textViewPath",
                        "imageViewPath"
                }) {
                    validateFieldPath(hook, key);
                }
                String textBinding = requireMetadataString(
                        hook.get("textBindingClass"), "Poll text binding class");
                String imageBinding = requireMetadataString(
                        hook.get("imageBindingClass"), "Poll image binding class");
                // The text and image binding classes must be different names, which forces the two
                // views to come from separate bindings.
                if (textBinding.equals(imageBinding)) {
                    throw new JSONException("Poll binding classes must be distinct");
                }
            } else {
                // poll.textSet and poll.accessibilitySet share this branch, and each needs one
                // in-range contentArgument.
                validateIndex(hook, "contentArgument", parameterCount);
            }
        }
    }

    /**
     * Accepts 0 <= index < parameterCount; with parameterCount 2, only 0 and 1 pass. A missing or
     * non-numeric key makes getInt throw.
     */
    private static void validateIndex(
            JSONObject hook,
            String key,
            int parameterCount) throws JSONException {
        int index = hook.getInt(key);
        if (index < 0 || index >= parameterCount) {
            throw new JSONException("invalid configured argument: " + key);
        }
    }

    /**
     * A path must be a non-empty array in which every element is a non-blank string without
     * surrounding whitespace.
     */
    private static void validateFieldPath(
            JSONObject hook,
            String key) throws JSONException {
        JSONArray path = hook.getJSONArray(key);
        if (path.length() == 0) {
            throw new JSONException(
                    "empty configured field path: " + key);
        }
        for (int i = 0; i < path.length(); i++) {
            requireMetadataString(path.get(i), key);
        }
    }

    /**
     * The section is optional. Each key must name a semantic type that resolves either through
     * types, to a trimmed non-empty string, or through a typeAliases entry whose value is that
     * semantic type. Each constructor needs equal-length parameterTypes and arguments lists, exact
     * parameter types, and exactly one children argument.
     */
    private static void validateNodeConstructors(JSONObject root)
            throws JSONException {
        if (!root.has("nodeConstructors")) {
            return;
        }
        JSONObject constructors = root.getJSONObject("nodeConstructors");
        JSONObject types = root.optJSONObject("types");
        for (java.util.Iterator<String> keys = constructors.keys(); keys.hasNext(); ) {
            String semanticType = requireMetadataString(
                    keys.next(), "node constructor semantic type");
            Object mapped = types == null ? null : types.opt(semanticType);
            // The value must be a non-blank string equal to its own trimmed form, so " a.B" does
            // not count as mapped.
            boolean mappedType = mapped instanceof String
                    && !((String) mapped).trim().isEmpty()
                    && mapped.equals(((String) mapped).trim());
            JSONObject aliases = root.optJSONObject("typeAliases");
            // A semantic type may also be reached through an alias entry.
            if (!mappedType && aliases != null) {
                for (java.util.Iterator<String> aliasKeys = aliases.keys(); aliasKeys.hasNext(); ) {
                    String alias = aliasKeys.next();
                    // The alias key must be non-blank and unpadded, and its value must equal the
                    // semantic type exactly.
                    if (!alias.trim().isEmpty()
                            && alias.equals(alias.trim())
                            && semanticType.equals(aliases.opt(alias))) {
                        mappedType = true;
                        break;
                    }
                }
            }
            if (!mappedType) {
                throw new JSONException(
                        "node constructor has no mapped type: " + semanticType);
            }
            JSONObject constructor = constructors.getJSONObject(semanticType);
            JSONArray parameterTypes = constructor.getJSONArray("parameterTypes");
            JSONArray arguments = constructor.getJSONArray("arguments");
            if (parameterTypes.length() != arguments.length()) {
                throw new JSONException(
                        "node constructor argument count mismatch: " + semanticType);
            }
            int childrenArguments = 0;
            for (int i = 0; i < parameterTypes.length(); i++) {
                String parameterType = requireMetadataString(
                        parameterTypes.get(i),
                        "node constructor parameter type: " + semanticType);
                // Uses the same exactness rules as selectors: no padding, no '*', and no void.
                if (!parameterType.equals(parameterType.trim())
                        || parameterType.indexOf('*') >= 0
                        || "void".equals(parameterType)) {
                    throw new JSONException(
                            "node constructor needs an exact parameter type: "
                                    + semanticType);
                }
                JSONObject argument = arguments.getJSONObject(i);
                switch (requireMetadataString(
                        argument.get("kind"),
                        "node constructor argument kind: " + semanticType)) {
                    case "field":
                        requireMetadataString(
                                argument.get("name"),
                                "node constructor field name: " + semanticType);
                        break;
                    case "integer":
                        Object value = argument.get("value");
                        // The integer kind is valid only for an int parameter and an integral
                        // value inside the int range; 3000000000 arrives as a Long and is rejected
                        // by the upper bound.
                        if (!"int".equals(parameterType)
                                || !(value instanceof Integer || value instanceof Long)
                                || ((Number) value).longValue() < Integer.MIN_VALUE
                                || ((Number) value).longValue() > Integer.MAX_VALUE) {
                            throw new JSONException(
                                    "node constructor integer must be an int: "
                                            + semanticType);
                        }
                        break;
                    case "children":
                        childrenArguments++;
                        if (!"java.util.List".equals(parameterType)) {
                            throw new JSONException(
                                    "node constructor children must be java.util.List: "
                                            + semanticType);
                        }
                        break;
                    default:
                        throw new JSONException(
                                "unknown node constructor argument kind: "
                                        + argument.getString("kind"));
                }
            }
            // Zero children arguments and two or more are both rejected.
            if (childrenArguments != 1) {
                throw new JSONException(
                        "node constructor needs exactly one children argument: "
                                + semanticType);
            }
        }
    }

    /**
     * The value must be a String that is non-blank and has no leading or trailing whitespace.
     * Numbers, nested objects, JSON null and " name" all fail with the same message.
     */
    private static String requireMetadataString(
            Object value,
            String context) throws JSONException {
        if (!(value instanceof String)) {
            throw new JSONException("missing or invalid " + context);
        }
        String text = (String) value;
        if (text.trim().isEmpty() || !value.equals(text.trim())) {
            throw new JSONException("missing or invalid " + context);
        }
        return text;
    }

    /**
     * Replaces whatever was active; passing null clears it, after which semanticTypeName returns
     * null.
     */
    public static void activate(HookConfiguration configuration) {
        active = configuration;
    }

    public static HookConfiguration activeConfiguration() {
        return active;
    }

    /**
     * Reverse lookup from a runtime class to its semantic name. The first types key whose value
     * equals the class name wins, following the order of the key iterator. If none matches,
     * typeAliases is looked up using the class name as the key. Returns null when no configuration
     * is active.
     */
    public static String semanticTypeName(Class<?> type) {
        // Reading the volatile field once means both lookups below use the same snapshot, even if
        // activate runs concurrently.
        HookConfiguration configuration = active;
        JSONObject types = configuration == null
                ? null
                : configuration.root.optJSONObject("types");
        if (types != null) {
            for (java.util.Iterator<String> keys = types.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = types.optString(key, "");
                if (type.getName().equals(value)) {
                    return key;
                }
            }
        }
        JSONObject aliases = configuration == null
                ? null
                : configuration.root.optJSONObject("typeAliases");
        return aliases == null ? null : aliases.optString(type.getName(), null);
    }

    /**
     * A two-level lookup of fields, then owner, then field; a missing level at any depth gives
     * null.
     */
    public String fieldName(String owner, String field) {
        JSONObject fields = root.optJSONObject("fields");
        JSONObject ownerFields = fields == null ? null : fields.optJSONObject(owner);
        return ownerFields == null ? null : ownerFields.optString(field, null);
    }

    /**
     * Works like fieldName but reads the accessors section.
     */
    public String accessorName(String owner, String accessor) {
        JSONObject accessors = root.optJSONObject("accessors");
        JSONObject ownerAccessors = accessors == null
                ? null
                : accessors.optJSONObject(owner);
        return ownerAccessors == null
                ? null
                : ownerAccessors.optString(accessor, null);
    }

    public JSONObject nodeConstructor(String semanticType) {
        JSONObject constructors = root.optJSONObject("nodeConstructors");
        return constructors == null
                ? null
                : constructors.optJSONObject(semanticType);
    }

    /**
     * A missing entry and an empty class name both give null, so callers need to check for null
     * only.
     */
    public String typeClass(String semanticType) {
        JSONObject types = root.optJSONObject("types");
        if (types == null) {
            return null;
        }
        String className = types.optString(semanticType, null);
        return className == null || className.isEmpty() ? null : className;
    }

    public int versionCode() {
        return versionCode;
    }

    public String rawJson() {
        return rawJson;
    }

    /**
     * A hook that is missing gives false; a hook present without an enabled key gives true, which
     * is the same default the selector validation uses.
     */
    public boolean isEnabled(String hookName) {
        JSONObject hook = hook(hookName);
        return hook != null && hook.optBoolean("enabled", true);
    }

    /**
     * Every listed name must be non-empty, enabled, and resolve to exactly one method through the
     * loader. A missing requiredHooks list gives false, but an empty array gives true because the
     * loop never runs. A side effect of findMethod is that each matched method is made accessible.
     */
    public boolean hasAllRequiredTargets(ClassLoader loader) {
        JSONArray required = root.optJSONArray("requiredHooks");
        if (required == null) {
            return false;
        }
        for (int i = 0; i < required.length(); i++) {
            String name = required.optString(i, "");
            if (name.isEmpty() || !isEnabled(name) || findMethod(name, loader) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the callback class's own loader only when that class's name equals the message.bind
     * target class and every required target resolves through that loader. Otherwise it returns
     * null, including for a class whose loader is the bootstrap loader.
     */
    public ClassLoader bindingClassLoader(Class<?> conversionCallback) {
        JSONObject hook = hook("message.bind");
        JSONObject target = hook == null ? null : hook.optJSONObject("target");
        String className = target == null ? null : target.optString("class", null);
        if (conversionCallback == null || !conversionCallback.getName().equals(className)) {
            return null;
        }
        ClassLoader loader = conversionCallback.getClassLoader();
        return loader != null && hasAllRequiredTargets(loader) ? loader : null;
    }

    /**
     * Unlike hasAllRequiredTargets, this also returns false for an empty requiredHooks array or a
     * null set. Every listed name must be enabled and present in installedHooks.
     */
    public boolean hasAllRequiredHooks(java.util.Set<String> installedHooks) {
        JSONArray required = root.optJSONArray("requiredHooks");
        if (required == null || required.length() == 0 || installedHooks == null) {
            return false;
        }
        for (int i = 0; i < required.length(); i++) {
            String name = required.optString(i, "");
            if (name.isEmpty() || !isEnabled(name) || !installedHooks.contains(name)) {
                return false;
            }
        }
        return true;
    }

    public JSONObject iconClickConfiguration() {
        return root.optJSONObject("iconClick");
    }

    public JSONObject hook(String name) {
        JSONObject hooks = root.optJSONObject("hooks");
        return hooks == null ? null : hooks.optJSONObject(name);
    }

    /**
     * A generic one-level lookup of section then key, giving null when either is missing.
     */
    public String string(String section, String key) {
        JSONObject object = root.optJSONObject(section);
        return object == null ? null : object.optString(key, null);
    }

    /**
     * Gives null when the hook or its target is missing, when the class name is empty, or when
     * Reflect.loadClass gives null for it.
     */
    public java.lang.reflect.Method findMethod(String hookName, ClassLoader loader) {
        JSONObject hook = hook(hookName);
        JSONObject target = hook == null ? null : hook.optJSONObject("target");
        if (target == null) {
            return null;
        }
        String className = target.optString("class", "");
        if (className.isEmpty()) {
            return null;
        }
        Class<?> ownerClass = Reflect.loadClass(loader, className);
        return ownerClass == null ? null : findMethod(ownerClass, target);
    }

    /**
     * Validates the selector again because this public method may receive a target that parse
     * never checked, and an invalid selector gives null. Only declared methods of ownerClass are
     * searched, since getDeclaredMethods excludes inherited ones. A method must match the name,
     * the static flag and the parameter count, plus the return type and parameter types when those
     * are given.
     */
    public static java.lang.reflect.Method findMethod(
            Class<?> ownerClass,
            JSONObject target) {
        try {
            validateMethodSelector(target);
        } catch (JSONException ex) {
            return null;
        }
        String name = target.optString("name");
        boolean isStatic = target.optBoolean("static");
        int parameterCount = target.optInt("parameterCount");
        String returnType = target.optString("returnType", null);
        JSONObject parameterTypes = target.optJSONObject("parameterTypes");
        java.lang.reflect.Method match = null;
        for (java.lang.reflect.Method candidate : ownerClass.getDeclaredMethods()) {
            if (!name.equals(candidate.getName())
                    || java.lang.reflect.Modifier.isStatic(candidate.getModifiers()) != isStatic) {
                continue;
            }
            Class<?>[] types = candidate.getParameterTypes();
            if (types.length != parameterCount
                    || (returnType != null
                    && !returnType.equals(typeName(candidate.getReturnType())))
                    || !matchesParameterTypes(types, parameterTypes)) {
                continue;
            }
            // An ambiguous selector matches nothing.
            if (match != null) {
                return null;
            }
            match = candidate;
        }
        if (match != null) {
            // The single match is made accessible so that private targets can be invoked.
            match.setAccessible(true);
        }
        return match;
    }

    private static boolean matchesParameterTypes(
            Class<?>[] types,
            JSONObject parameterTypes) {
        if (parameterTypes == null) {
            return true;
        }
        for (java.util.Iterator<String> keys = parameterTypes.keys(); keys.hasNext(); ) {
            String indexText = keys.next();
            // Neither parseInt nor the array index can fail here: validateMethodSelector accepted
            // only canonical indices below parameterCount, and the caller has already matched
            // types.length to that count.
            int index = Integer.parseInt(indexText);
            if (!typeName(types[index]).equals(parameterTypes.optString(indexText, null))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arrays are named in source form rather than JVM form: int[][] becomes typeName(int[]) +
     * "[]", which gives "int[][]" instead of "[[I", and String[] gives "java.lang.String[]".
     */
    private static String typeName(Class<?> type) {
        if (type.isArray()) {
            return typeName(type.getComponentType()) + "[]";
        }
        return type.getName();
    }
}
