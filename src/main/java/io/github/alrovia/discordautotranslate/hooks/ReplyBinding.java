/*
 * Follows a reply to the message it refers to, using reflection whose accessor, class, field and
 * getter names all come from a JSON configuration. read returns null when the configuration or any
 * soft step fails. A missing or non-String edit getter is different: it throws
 * IllegalStateException instead. The resulting binding keeps the referenced id, two content
 * objects and the edit revision. Its predicates compare sources by identity against those content
 * objects, and a conversion matches only when the id looks like a snowflake and equals the given
 * conversion id.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;

import java.lang.reflect.Method;

import org.json.JSONObject;

/** Resolved binding between a reply and its referenced message. */
final class ReplyBinding {
    final String messageId;
    final Object systemContent;
    final Object messageContent;
    final String editedTimestamp;

    private ReplyBinding(String messageId, Object systemContent, Object messageContent,
            String editedTimestamp) {
        this.messageId = messageId;
        this.systemContent = systemContent;
        this.messageContent = messageContent;
        this.editedTimestamp = editedTimestamp;
    }

    /**
     * reply must not be null, because its class is read before any check; all seven configuration
     * keys must be present, otherwise the result is null.
     */
    static ReplyBinding read(Object reply, JSONObject configuration) {
        if (configuration == null) {
            return null;
        }
        final String accessor = configuration.optString("accessor", null);
        final String loadedClass = configuration.optString("loadedClass", null);
        final String messageField = configuration.optString("messageField", null);
        final String idGetter = configuration.optString("messageIdGetter", null);
        final String systemField = configuration.optString("contentField", null);
        final String contentGetter = configuration.optString("messageContentGetter", null);
        final String editGetter = configuration.optString("editedTimestampGetter", null);
        if (accessor == null || loadedClass == null || messageField == null || idGetter == null
                || systemField == null || contentGetter == null || editGetter == null) {
            return null;
        }
        // The accessor is looked up on the reply's runtime class.
        Method accessorMethod = Reflect.findMethodExact(reply.getClass(), accessor, 0);
        if (accessorMethod == null) {
            return null;
        }
        Object referenced;
        try {
            referenced = accessorMethod.invoke(reply);
        } catch (Throwable error) {
            // Reflection wraps the thrown exception, so the cause is unwrapped to log the real
            // exception class, and only once per key.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            ProjectLog.warnOnce("message.bind.replyAccessor", "referenced message accessor failed with "
                    + cause.getClass().getName());
            return null;
        }
        // The referenced object's class is checked before any of its fields are read.
        if (referenced == null || !Reflect.isInstanceOfName(referenced, loadedClass)) {
            return null;
        }
        Object referencedMessage = Reflect.getField(referenced, messageField);
        if (referencedMessage == null) {
            return null;
        }
        // The id, system content and message content are read without null checks, so any of
        // them may be absent in the returned binding.
        String id = Reflect.callString(referencedMessage, idGetter);
        Object systemContent = Reflect.getField(referenced, systemField);
        Method contentResolver = Reflect.findMethodExact(referencedMessage.getClass(), contentGetter, 0);
        Object messageContent = Reflect.call(contentResolver, referencedMessage);
        // readEditedTimestamp may throw here, so read returns null or propagates an
        // IllegalStateException depending on which step fails.
        return new ReplyBinding(id, systemContent, messageContent,
                readEditedTimestamp(referencedMessage, editGetter));
    }

    boolean ownsSource(Object source) {
        // Reference identity, not equals: only the exact content objects read from the referenced
        // message count.
        return source != null && (source == messageContent || source == systemContent);
    }

    boolean matchesConversion(Object source, Object conversionId) {
        // The snowflake check comes before equals, so an id that does not look like a snowflake
        // never matches even if it equals conversionId.
        return ownsSource(source) && HookBridge.looksLikeSnowflake(messageId)
                && messageId.equals(conversionId);
    }

    boolean translatesConversion(Object source, Object conversionId) {
        // Only replies without a separate system content translate the conversion.
        return systemContent == null && matchesConversion(source, conversionId);
    }

    /**
     * The getter's declared return type must be exactly String; a missing getter, another type or
     * a reflective failure all become IllegalStateException, the last keeping its cause.
     */
    static String readEditedTimestamp(Object referencedMessage, String editGetter) {
        Method getter = Reflect.findMethodExact(referencedMessage.getClass(), editGetter, 0);
        if (getter == null || getter.getReturnType() != String.class) {
            throw new IllegalStateException("configured edit revision getter unavailable");
        }
        try {
            return (String) getter.invoke(referencedMessage);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("edit revision read failed", error);
        }
    }
}
