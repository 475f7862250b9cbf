/*
 * Reads JSON reply text for Protocols. parse accepts one complete JSON value and nothing after it;
 * requireString accepts only a string value. Both report failures as PARSE errors, and
 * requireString names the path of the value it checked.
 */
package io.github.alrovia.discordautotranslate.core;

import org.json.JSONException;
import org.json.JSONTokener;

final class JsonPath {
    private JsonPath() {
    }

    /** One JSON value (object, array, string, number, boolean or null) with nothing after it. */
    static Object parse(String raw) throws TranslationException {
        if (raw == null || raw.trim().isEmpty()) {
            throw new TranslationException(TranslationException.Kind.PARSE,
                    TranslationException.Reason.RESPONSE_INVALID, "响应为空，不是 JSON");
        }
        try {
            JSONTokener tokener = new JSONTokener(raw);
            Object value = tokener.nextValue();
            if (tokener.more()) {
                throw new JSONException("trailing characters after JSON value");
            }
            return value;
        } catch (JSONException error) {
            throw new TranslationException(TranslationException.Kind.PARSE,
                    TranslationException.Reason.RESPONSE_INVALID, "响应不是有效 JSON", 0, error);
        }
    }

    static String requireString(Object value, String path) throws TranslationException {
        if (!(value instanceof String)) {
            throw new TranslationException(TranslationException.Kind.PARSE,
                    TranslationException.Reason.RESPONSE_INVALID, path + " 不是字符串");
        }
        return (String) value;
    }
}
