/*
 * Extracts a message ID and the visible embed texts from a hooked call, guided by the hook's JSON
 * settings. read takes the embed and ID either from configured argument positions or through an
 * accessory object. It then collects the description, the title and each field's name and value,
 * in that order. Each member read goes through readMember, which asks the active HookConfiguration
 * for a method or field name for the target's type and role and reads it by reflection. A call
 * without a usable message returns null, while configuration problems throw.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class EmbedBinding {
    /** Host limit on Embed fields; larger lists are rejected. */
    private static final int MAX_FIELDS = 25;
    final String messageId;
    final List<Object> texts;
    private EmbedBinding(String messageId, List<Object> texts) {
        this.messageId = messageId;
        this.texts = texts;
    }
    static EmbedBinding read(List<?> arguments, JSONObject hook) throws JSONException {
        // A missing inputSource defaults to an empty string and so reaches the unsupported-source
        // exception.
        String source = hook.optString("inputSource", "");
        Object messageId;
        Object embed;
        if ("arguments".equals(source)) {
            embed = argument(arguments, hook.getInt("modelArgument"));
            messageId = argument(arguments, hook.getInt("messageIdArgument"));
        } else if ("accessory".equals(source)) {
            Object accessory = argument(arguments, hook.getInt("accessoryArgument"));
            // A null accessory returns null instead of throwing, because there is nothing to bind.
            if (accessory == null) return null;
            messageId = readMember(accessory, "getMessageId");
            embed = readMember(accessory, "getEmbed");
        } else throw new IllegalArgumentException("Unsupported Embed input source");
        // A non-snowflake or non-string ID, or a missing embed, returns null instead of throwing.
        if (!(messageId instanceof String)
                || !HookBridge.looksLikeSnowflake((String) messageId) || embed == null) return null;
        // Null members are skipped, so positions in texts do not line up with roles. An embed with
        // only a title yields a single element.
        List<Object> texts = new ArrayList<>();
        add(texts, readMember(embed, "getDescription"));
        add(texts, readMember(embed, "getTitle"));
        Object fields = readMember(embed, "getFields");
        if (fields != null) {
            if (!(fields instanceof List)) {
                throw new IllegalArgumentException("Invalid Embed fields type");
            }
            List<?> fieldList = (List<?>) fields;
            // A list of 26 fields throws before any field is read.
            if (fieldList.size() > MAX_FIELDS) {
                throw new IllegalArgumentException("Embed field count exceeds host limit");
            }
            for (Object field : fieldList) {
                if (field != null) {
                    add(texts, readMember(field, "getName"));
                    add(texts, readMember(field, "getValue"));
                }
            }
        }
        return new EmbedBinding((String) messageId, texts);
    }
    private static void add(List<Object> output, Object value) { if (value != null) output.add(value); }
    /**
     * Bounds are checked so that an index past the hooked signature gives a configuration error
     * instead of IndexOutOfBoundsException.
     */
    private static Object argument(List<?> arguments, int index) {
        if (index < 0 || index >= arguments.size()) {
            throw new IllegalArgumentException("Embed argument outside configured signature");
        }
        return arguments.get(index);
    }
    /**
     * Names are looked up in order: a type-specific accessor, then the generic "members" entry for
     * the role, then a type-specific field. Once a method name is found, a missing method throws
     * rather than falling back to a field.
     */
    private static Object readMember(Object target, String role) {
        HookConfiguration config = HookConfiguration.activeConfiguration();
        if (config == null) throw new IllegalStateException("No active Embed profile");
        String type = HookConfiguration.semanticTypeName(target.getClass());
        String method = type == null ? null : config.accessorName(type, role);
        if (method == null) method = config.string("members", role);
        try {
            if (method != null) {
                Method reader =
                        Reflect.findMethodExact(target.getClass(), method, 0);
                if (reader == null) throw new IllegalStateException(
                        "Configured Embed accessor unavailable");
                return reader.invoke(target);
            }
            String field = type == null ? null : config.fieldName(type, role);
            if (field == null) throw new IllegalStateException("Configured Embed member unavailable");
            // getDeclaredField searches only the runtime class itself, not its superclasses;
            // setAccessible is needed to read private fields.
            Field reader = target.getClass().getDeclaredField(field);
            reader.setAccessible(true);
            return reader.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Configured Embed member read failed", e);
        }
    }
}
