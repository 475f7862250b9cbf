package io.github.alrovia.discordautotranslate.hooks;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class PollBinding {
    final String messageId;
    final String slot;
    final String text;
    final Object host;
    final Object receiver;
    final boolean accessibility;

    private PollBinding(String messageId, String slot, String text, Object host, Object receiver, boolean accessibility) {
        this.messageId = messageId;
        this.slot = slot;
        this.text = text;
        this.host = host;
        this.receiver = receiver;
        this.accessibility = accessibility;
    }

    static Object receiver(Object self, List<?> arguments, JSONObject hook, boolean accessibility) throws Exception {
        if (!accessibility) return path(self, hook.getJSONArray("textViewPath"));
        Object holder = path(argument(arguments, hook.getInt("holderArgument")),
                hook.getJSONArray("holderBindingPath"));
        return path(holder, answerViewPath(holder, hook));
    }

    private static JSONArray answerViewPath(Object holder, JSONObject hook) throws Exception {
        if (holder != null && holder.getClass().getName().equals(hook.getString("textBindingClass"))) {
            return hook.getJSONArray("textViewPath");
        }
        if (holder != null && holder.getClass().getName().equals(hook.getString("imageBindingClass"))) {
            return hook.getJSONArray("imageViewPath");
        }
        throw new IllegalStateException("Unknown configured Poll answer binding type");
    }

    static PollBinding question(Object self, List<?> arguments, JSONObject hook) throws Exception {
        Object message = argument(arguments, hook.getInt("accessoryArgument"));
        String messageId = string(path(message, hook.getJSONArray("messageIdPath")));
        Object text = path(message, hook.getJSONArray("textPath"));
        Object host = path(self, hook.getJSONArray("hostPath"));
        Object receiver = path(self, hook.getJSONArray("textViewPath"));
        return new PollBinding(messageId, "question", string(text), host, receiver, false);
    }

    static PollBinding answer(Object self, List<?> arguments, JSONObject hook) throws Exception {
        Object answers = path(self, hook.getJSONArray("itemsPath"));
        if (!(answers instanceof List)) throw new IllegalStateException("Configured Poll answers list unavailable");
        Object position = argument(arguments, hook.getInt("positionArgument"));
        if (!(position instanceof Integer) || (Integer) position < 0
                || (Integer) position >= ((List<?>) answers).size()) {
            throw new IllegalStateException("Poll answer position outside current list");
        }
        Object answer = ((List<?>) answers).get((Integer) position);
        String message = string(path(answer, hook.getJSONArray("messageIdPath")));
        String id = string(path(answer, hook.getJSONArray("answerIdPath")));
        if (id == null || id.isEmpty() || id.indexOf('\u0000') >= 0) {
            throw new IllegalStateException("Invalid Poll answer identity");
        }
        String text = string(path(answer, hook.getJSONArray("textPath")));
        Object holderBinding = path(argument(arguments, hook.getInt("holderArgument")),
                hook.getJSONArray("holderBindingPath"));
        JSONArray receiverPath = answerViewPath(holderBinding, hook);
        // answerViewPath has already rejected anything that is neither the text nor the image binding
        boolean image = !holderBinding.getClass().getName().equals(hook.getString("textBindingClass"));
        Object receiver = path(holderBinding, receiverPath);
        return new PollBinding(message, "answer:" + id, text, receiver, receiver, image);
    }

    boolean matches(Object self, Object value, boolean accessibility) {
        return self == receiver && this.accessibility == accessibility
                && (value == null || value instanceof String) && Objects.equals(text, value);
    }

    static Object path(Object start, JSONArray path) throws Exception {
        Object current = start;
        for (int i = 0; i < path.length(); i++) {
            if (current == null) return null;
            String name = path.getString(i);
            Field field = null;
            for (Class<?> c = current.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    field = c.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (field == null) throw new IllegalStateException("Configured Poll field unavailable");
            field.setAccessible(true);
            current = field.get(current);
        }
        return current;
    }

    static String questionRow(List<?> arguments, JSONObject hook) throws Exception {
        return string(path(argument(arguments, hook.getInt("accessoryArgument")), hook.getJSONArray("messageIdPath")));
    }

    static List<?> options(List<?> arguments, JSONObject hook) throws Exception {
        Object value = path(argument(arguments, hook.getInt("accessoryArgument")), hook.getJSONArray("optionsPath"));
        if (!(value instanceof List)) throw new IllegalStateException("Poll option list unavailable");
        return (List<?>) value;
    }

    static String optionText(Object answer, JSONObject hook) throws Exception {
        return string(path(answer, hook.getJSONArray("textPath")));
    }

    static String optionSlot(Object answer, String expected, JSONObject hook) throws Exception {
        String message = string(path(answer, hook.getJSONArray("messageIdPath")));
        String id = string(path(answer, hook.getJSONArray("answerIdPath")));
        if (!expected.equals(message) || id == null || id.isEmpty() || id.indexOf('\u0000') >= 0) {
            throw new IllegalStateException("Poll option identity mismatch");
        }
        return "answer:" + id;
    }

    private static Object argument(List<?> arguments, int index) {
        if (index < 0 || index >= arguments.size()) {
            throw new IllegalStateException("Poll argument outside configured signature");
        }
        return arguments.get(index);
    }

    private static String string(Object value) {
        if (value != null && !(value instanceof String)) {
            throw new IllegalStateException("Configured Poll text/identity is not a String");
        }
        return (String) value;
    }
}
