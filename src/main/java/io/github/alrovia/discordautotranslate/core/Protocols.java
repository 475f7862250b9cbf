/*
 * Builds JSON request bodies and endpoint URLs for three provider protocols ("openai-responses",
 * "anthropic-messages", "openai-compatible") and turns each protocol's reply into one translated
 * string. A caller builds the body with requestBody, sends it to the URL from endpoint, then gets
 * a decoder from createDecoder and feeds it response characters one at a time before calling
 * finish. Streaming decoders receive server-sent events from SseReader, pass each to a
 * protocol-specific handler that appends text, and set a completion flag on the protocol's end
 * event. JSON decoders buffer the whole body and parse it only in finish. Bad configuration is
 * reported as TranslationException kind CONFIG; malformed, refused, truncated or error replies are
 * reported as kind PARSE.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider wire contract for one translation request at a time.
 *
 * <p>Request bodies request a single completion with sampling fixed at temperature 0; supported streams are consumed character-by-character and returned only
 * after their provider-specific completion event.</p>
 */
public final class Protocols {
    /**
     * Sent unchanged in every protocol branch of requestBody.
     */
    private static final int TEMPERATURE = 0;

    /** Opening delimiter of the source text sent to the model. */
    public static final String WRAPPER_OPEN = "<translate>";
    /** Closing delimiter of the source text sent to the model. */
    public static final String WRAPPER_CLOSE = "</translate>";
    /**
     * Appended after the caller's system prompt, so the model is told how to read the wrapper tags
     * that requestBody adds around the source. The rule names the <keep1/> and <xN>...</xN> marker
     * forms literally, so source text needs those exact forms for the instruction to apply to it.
     */
    public static final String WRAPPER_RULE = "The text between the " + WRAPPER_OPEN + " and "
            + WRAPPER_CLOSE + " tags is the source content to translate. Translate it according to "
            + "the rules above and output ONLY the translated text: never include the tags "
            + "themselves and never output anything outside them. Preserve every retained-node "
            + "position marker such as <keep1/> exactly once in its original position and order; "
            + "it represents native content not included in the input (code, mentions, "
            + "timestamps, or other structures). Never translate, rename, remove, duplicate, or "
            + "move these markers inside styled <xN>...</xN> spans. Preserve every styled marker "
            + "and translate only natural-language text around the markers. The <xN>...</xN> "
            + "spans also mark link display text; preserve their boundaries and translate the "
            + "text inside. Preserve source paragraphs and line breaks exactly, including repeated "
            + "lines; never merge, split, add, or drop lines.";

    /**
     * Required in the "anthropic-messages" body. A reply cut off at this limit ends with a stop
     * reason other than end_turn or stop_sequence, and requireAnthropicStop rejects it as
     * GENERATION_STOPPED.
     */
    private static final int ANTHROPIC_MAX_TOKENS = 8192;

    /**
     * Only static members; never instantiated.
     */
    private Protocols() {
    }

    /** Builds the request body for one source string. Throws {@link TranslationException} on an empty source, a missing model or prompt, or an unsupported protocol. */
    public static String requestBody(String protocol, String sourceText, String systemPrompt,
                                     String model, boolean stream)
            throws TranslationException {
        // Whitespace is trimmed only for this test. A source such as "  \n" fails with EMPTY
        // before the model or prompt is checked.
        if (sourceText == null || sourceText.trim().isEmpty()) {
            throw new TranslationException(TranslationException.Kind.EMPTY, "原文为空，无需翻译");
        }
        // A null or blank prompt or model fails with CONFIG. The model is checked trimmed but
        // written to the body untrimmed.
        if (systemPrompt == null || systemPrompt.trim().isEmpty() || model == null
                || model.trim().isEmpty()) {
            throw new TranslationException(TranslationException.Kind.CONFIG, "模型或系统提示词未配置");
        }
        // The source is wrapped as-is, so leading and trailing whitespace and line breaks reach
        // the model. The prompt is trimmed and separated from WRAPPER_RULE by one blank line.
        String userContent = WRAPPER_OPEN + sourceText + WRAPPER_CLOSE;
        String instructions = systemPrompt.trim() + "\n\n" + WRAPPER_RULE;
        try {
            JSONObject body = new JSONObject();
            body.put("model", model);
            // This protocol takes the instructions as a top-level field and the wrapped source as
            // a plain string input.
            if ("openai-responses".equals(protocol)) {
                body.put("stream", stream);
                body.put("instructions", instructions);
                body.put("input", userContent);
                body.put("temperature", TEMPERATURE);
            } else if ("anthropic-messages".equals(protocol)) {
                // The instructions go in the top-level system field, the wrapped source is the
                // only user message, and max_tokens is included.
                body.put("system", instructions);
                JSONArray messages = new JSONArray();
                JSONObject userMessage = new JSONObject();
                userMessage.put("role", "user");
                userMessage.put("content", userContent);
                messages.put(userMessage);
                body.put("messages", messages);
                body.put("max_tokens", ANTHROPIC_MAX_TOKENS);
                body.put("temperature", TEMPERATURE);
                body.put("stream", stream);
            } else if ("openai-compatible".equals(protocol)) {
                // The system message must come before the user message in the array.
                JSONArray messages = new JSONArray();
                JSONObject system = new JSONObject();
                system.put("role", "system");
                system.put("content", instructions);
                JSONObject user = new JSONObject();
                user.put("role", "user");
                user.put("content", userContent);
                messages.put(system);
                messages.put(user);
                body.put("messages", messages);
                body.put("temperature", TEMPERATURE);
                body.put("stream", stream);
            } else {
                // A null or unknown protocol fails with CONFIG. The exception passes straight out
                // because the catch below only handles JSONException.
                throw new TranslationException(TranslationException.Kind.CONFIG, "不支持的供应商协议");
            }
            return body.toString();
        } catch (JSONException exception) {
            throw new TranslationException(TranslationException.Kind.CONFIG,
                    "构造请求体失败：" + exception.getMessage(), exception);
        }
    }

    /** Completes the user-entered base URL to its protocol-specific endpoint suffix. */
    public static String endpoint(String protocol, String baseUrl) {
        // Unlike requestBody, input problems here raise IllegalArgumentException, not
        // TranslationException.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("API URL is empty");
        }
        String base = baseUrl.trim();
        // Every trailing slash is removed. For example, " base/v1// " becomes "base/v1", and
        // "openai-compatible" then yields "base/v1/chat/completions".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // A value made only of slashes, such as "///", is empty after stripping.
        if (base.isEmpty()) {
            throw new IllegalArgumentException("API URL is empty");
        }
        // Only the final path segment is appended, so the base has to include any version path
        // already.
        if ("openai-responses".equals(protocol)) {
            return base + "/responses";
        }
        if ("anthropic-messages".equals(protocol)) {
            return base + "/messages";
        }
        if ("openai-compatible".equals(protocol)) {
            return base + "/chat/completions";
        }
        throw new IllegalArgumentException("Unsupported provider protocol");
    }

    /** Returns true when {@code protocol} has a character-stream wire contract. */
    public static boolean supportsStreaming(String protocol) {
        // Lists the same three protocols that requestBody, endpoint and createDecoder accept.
        return "openai-compatible".equals(protocol)
                || "openai-responses".equals(protocol)
                || "anthropic-messages".equals(protocol);
    }

    /** Returns a decoder for a supported streaming or JSON response contract. */
    public static Http.ResponseDecoder createDecoder(String protocol, boolean stream)
            throws TranslationException {
        // An unknown protocol fails with CONFIG before any decoder exists. The stream flag has to
        // match the one passed to requestBody, because the two decoders parse different formats
        // and ask for different content types.
        if (!"openai-compatible".equals(protocol)
                && !"openai-responses".equals(protocol)
                && !"anthropic-messages".equals(protocol)) {
            throw new TranslationException(TranslationException.Kind.CONFIG, "不支持的供应商协议");
        }
        return stream ? new StreamingDecoder(protocol) : new JsonDecoder(protocol);
    }

    /**
     * Gives PARSE errors the default reason RESPONSE_INVALID.
     */
    private static TranslationException parseError(String message) {
        return parseError(TranslationException.Reason.RESPONSE_INVALID, message);
    }

    private static TranslationException parseError(TranslationException.Reason reason, String message) {
        return new TranslationException(TranslationException.Kind.PARSE, reason, message);
    }

    /**
     * Accepts only Integer or Long values. A double such as 1.0 or a string such as "1" is
     * rejected, as is any value below 0 or above Integer.MAX_VALUE. Used for sequence numbers and
     * output/content indexes.
     */
    private static int responseIndex(Object value) throws TranslationException {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw parseError("Responses 事件索引不是整数");
        }
        long index = ((Number) value).longValue();
        if (index < 0 || index > Integer.MAX_VALUE) {
            throw parseError("Responses 事件索引超出范围");
        }
        return (int) index;
    }

    /**
     * A missing key and JSON null both give null. Any other value goes to JsonPath.requireString
     * together with the path.
     */
    private static String optionalString(Object value, String path) throws TranslationException {
        return value == null || value == JSONObject.NULL ? null : JsonPath.requireString(value, path);
    }

    /**
     * A value that is present but not an object is a parse error naming the path.
     */
    private static JSONObject optionalObject(Object value, String path) throws TranslationException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            throw parseError(path + " 不是对象");
        }
        return (JSONObject) value;
    }

    /**
     * Only "stop" is accepted. Values such as "length" or "content_filter" become
     * GENERATION_STOPPED.
     */
    private static void requireChatStop(String reason) throws TranslationException {
        if (!"stop".equals(reason)) {
            throw parseError(TranslationException.Reason.GENERATION_STOPPED,
                    "生成被截断（finish_reason 非正常结束），译文不完整");
        }
    }

    /**
     * Only end_turn and stop_sequence are accepted. For example, "max_tokens" is rejected as
     * GENERATION_STOPPED.
     */
    private static void requireAnthropicStop(String reason) throws TranslationException {
        if (!"end_turn".equals(reason) && !"stop_sequence".equals(reason)) {
            throw parseError(TranslationException.Reason.GENERATION_STOPPED,
                    "生成被截断（stop_reason 非正常结束），译文不完整");
        }
    }

    /**
     * Rejects a root that is not an object, and any body that has an error key or a top-level type
     * of "error", so an error payload is never read as a translation.
     */
    private static JSONObject requireJsonResponse(String raw) throws TranslationException {
        Object value = JsonPath.parse(raw);
        if (!(value instanceof JSONObject)) {
            throw parseError("响应不是 JSON 对象");
        }
        JSONObject root = (JSONObject) value;
        if (root.has("error") || "error".equals(optionalString(root.opt("type"), "type"))) {
            throw parseError("服务返回 JSON 错误响应");
        }
        return root;
    }

    private static String extractChatText(String raw) throws TranslationException {
        JSONObject root = requireJsonResponse(raw);
        // Only the first choice is read; any others are ignored.
        JSONArray choices = root.optJSONArray("choices");
        if (choices == null || choices.length() == 0) {
            throw parseError("Chat 响应缺少非空 choices 数组");
        }
        JSONObject choice = optionalObject(choices.opt(0), "choices.0");
        if (choice == null) {
            throw parseError("choices.0 不是对象");
        }
        // The finish reason is required here and is checked before the content, so a truncated
        // reply is rejected even when it carries text. In streaming mode the finish reason may be
        // absent.
        requireChatStop(JsonPath.requireString(choice.opt("finish_reason"), "choices.0.finish_reason"));
        JSONObject message = optionalObject(choice.opt("message"), "choices.0.message");
        if (message == null) {
            throw parseError("Chat 响应缺少 message 对象");
        }
        // A non-null refusal, tool_calls or function_call rejects the reply even if content is
        // present. Keys that are present but null are allowed.
        for (String field : new String[]{"refusal", "tool_calls", "function_call"}) {
            if (message.has(field) && !message.isNull(field)) {
                throw parseError("Chat 响应包含拒绝或工具调用，无法提取译文");
            }
        }
        return JsonPath.requireString(message.opt("content"), "choices.0.message.content");
    }

    private static String extractAnthropicText(String raw) throws TranslationException {
        JSONObject root = requireJsonResponse(raw);
        // stop_reason is required and is checked before any content is read.
        requireAnthropicStop(JsonPath.requireString(root.opt("stop_reason"), "stop_reason"));
        JSONArray content = root.optJSONArray("content");
        if (content == null) {
            throw new TranslationException(TranslationException.Kind.PARSE,
                    "Messages 响应缺少 content 数组");
        }
        StringBuilder text = new StringBuilder();
        // Blocks are joined in array order. Entries that are not objects, or whose type is not
        // "text", are skipped. An empty array yields "".
        for (int i = 0; i < content.length(); i++) {
            JSONObject block = content.optJSONObject(i);
            if (block != null && "text".equals(block.optString("type"))) {
                text.append(JsonPath.requireString(block.opt("text"), "content." + i + ".text"));
            }
        }
        return text.toString();
    }

    private static String extractResponsesText(String raw) throws TranslationException {
        // The error check from requireJsonResponse is not used here. Failures are found from the
        // status, error and incomplete_details fields in the overload below.
        Object value = JsonPath.parse(raw);
        if (!(value instanceof JSONObject)) {
            throw parseError("Responses 响应不是 JSON 对象");
        }
        return extractResponsesText((JSONObject) value, null);
    }

    /**
     * Used both for non-streaming replies and for the final response of a stream. When
     * expectedText is null no cross-check is done. Otherwise each output_text part has to equal
     * the deltas gathered under its (output, content) position and carry the same item id. Parts
     * that got no deltas have to be empty, and every gathered part has to be matched.
     */
    private static String extractResponsesText(
            JSONObject response, Map<Long, ResponseText> expectedText)
            throws TranslationException {
        String status = optionalString(response.opt("status"), "status");
        // A missing status is allowed. Any status other than completed, or a non-null error or
        // incomplete_details, fails as GENERATION_STOPPED.
        if ((status != null && !"completed".equals(status))
                || response.has("error") && !response.isNull("error")
                || response.has("incomplete_details") && !response.isNull("incomplete_details")) {
            throw parseError(TranslationException.Reason.GENERATION_STOPPED,
                    "Responses 生成失败或不完整");
        }
        JSONArray output = response.optJSONArray("output");
        if (output == null) {
            throw parseError("Responses 响应缺少 output 数组");
        }
        StringBuilder text = new StringBuilder();
        boolean foundText = false;
        int matchedText = 0;
        // Every output item has to be an object with a string type. Items that are not messages,
        // such as reasoning items, are then skipped.
        for (int i = 0; i < output.length(); i++) {
            JSONObject item = output.optJSONObject(i);
            if (item == null) {
                throw parseError("Responses output 项不是对象");
            }
            String type = JsonPath.requireString(item.opt("type"), "output.type");
            if (!"message".equals(type)) {
                continue;
            }
            // The item status is optional, as with the top-level status.
            String itemStatus = optionalString(item.opt("status"), "output.status");
            if (itemStatus != null && !"completed".equals(itemStatus)) {
                throw parseError(TranslationException.Reason.GENERATION_STOPPED, "Responses 消息未完成");
            }
            JSONArray content = item.optJSONArray("content");
            if (content == null) {
                throw parseError("Responses message 缺少 content 数组");
            }
            for (int j = 0; j < content.length(); j++) {
                JSONObject part = content.optJSONObject(j);
                if (part == null) {
                    throw parseError("Responses content 项不是对象");
                }
                String partType = JsonPath.requireString(part.opt("type"), "content.type");
                // A refusal part anywhere aborts the whole response, even if text came before it.
                if ("refusal".equals(partType)) {
                    throw parseError("Responses 拒绝生成译文");
                }
                if ("output_text".equals(partType)) {
                    String value = JsonPath.requireString(part.opt("text"), "content.text");
                    if (expectedText != null) {
                        ResponseText expected =
                                expectedText.get(responsePartKey(i, j));
                        String itemId = JsonPath.requireString(item.opt("id"), "output.id");
                        // Example: deltas "Bon" and "jour" at (0,0) with item id "msg_1" require
                        // the final part at (0,0) to read "Bonjour" with id "msg_1". An
                        // output_text at (1,0) that got no deltas has to be "".
                        if (expected == null
                                ? !value.isEmpty()
                                : !expected.itemId.equals(itemId)
                                        || !value.contentEquals(expected.text)) {
                            throw parseError("Responses 增量文本与完成响应不一致");
                        }
                        if (expected != null) {
                            matchedText++;
                        }
                    }
                    text.append(value);
                    foundText = true;
                }
            }
        }
        // At least one output_text part is required; an empty one still counts.
        if (!foundText) {
            throw parseError("Responses 响应中未找到 message/output_text 文本");
        }
        // Each (i, j) position is visited once, so matchedText cannot count a part twice. A
        // shortfall means some streamed part is missing from the final output.
        if (expectedText != null && matchedText != expectedText.size()) {
            throw parseError("Responses 完成响应缺少已接收文本项");
        }
        return text.toString();
    }

    /**
     * Puts the output index in the high 32 bits and the content index in the low 32. Both are
     * non-negative ints, so there is no sign extension. For example, (1, 2) gives 4294967296 + 2 =
     * 4294967298.
     */
    private static long responsePartKey(int output, int content) {
        return ((long) output << 32) | content;
    }

    /**
     * Holds the item id from a part's first delta and the text gathered for that part so far.
     */
    private static final class ResponseText {
        final String itemId;
        final StringBuilder text = new StringBuilder();

        ResponseText(String itemId) {
            this.itemId = itemId;
        }
    }

    /** Accumulates the stable Responses event subset needed to extract output text. */
    private static final class ResponsesStream {
        /**
         * Keyed by responsePartKey. Passed as expectedText on completion so the final response can
         * be checked against the streamed text.
         */
        private final Map<Long, ResponseText> parts = new HashMap<>();
        /**
         * Starts at -1 so the first event may carry sequence number 0.
         */
        private long sequence = -1;

        /**
         * Returns null for every event until response.completed, then returns the full text.
         */
        String accept(String eventName, JSONObject data) throws TranslationException {
            String type = JsonPath.requireString(data.opt("type"), "type");
            // An empty SSE event name skips this consistency check.
            if (!eventName.isEmpty() && !eventName.equals(type)) {
                throw parseError("Responses event 与 type 不一致");
            }
            // Every event needs a sequence_number, and the numbers must strictly increase. Gaps
            // are allowed: 3 then 7 passes, but 7 then 7 fails.
            long currentSequence = responseIndex(data.opt("sequence_number"));
            if (currentSequence <= sequence) {
                throw parseError("Responses 事件顺序无效");
            }
            sequence = currentSequence;
            // These terminal events fail the whole translation as GENERATION_STOPPED.
            if ("response.failed".equals(type) || "response.incomplete".equals(type)) {
                throw parseError(TranslationException.Reason.GENERATION_STOPPED,
                        "Responses 生成失败或不完整");
            }
            if ("response.refusal.delta".equals(type)
                    || "response.refusal.done".equals(type)) {
                throw parseError("Responses 拒绝生成译文");
            }
            // Deltas are appended per (output_index, content_index), and the item id of a part may
            // not change between its deltas.
            if ("response.output_text.delta".equals(type)) {
                long key = responsePartKey(responseIndex(data.opt("output_index")),
                        responseIndex(data.opt("content_index")));
                String itemId = JsonPath.requireString(data.opt("item_id"), "item_id");
                String delta = JsonPath.requireString(data.opt("delta"), "delta");
                ResponseText part = parts.get(key);
                if (part == null) {
                    part = new ResponseText(itemId);
                    parts.put(key, part);
                } else if (!part.itemId.equals(itemId)) {
                    throw parseError("Responses 文本项身份不一致");
                }
                part.text.append(delta);
                return null;
            }
            // The final text is taken from the completed response, after extractResponsesText has
            // confirmed it matches the streamed deltas. Here status is required, while in the
            // non-stream path it is optional.
            if ("response.completed".equals(type)) {
                JSONObject response = optionalObject(data.opt("response"), "response");
                if (response == null) {
                    throw parseError("Responses 结束事件缺少已完成响应");
                }
                if (!"completed".equals(JsonPath.requireString(
                        response.opt("status"), "response.status"))) {
                    throw parseError(TranslationException.Reason.GENERATION_STOPPED,
                            "Responses 结束事件缺少已完成响应");
                }
                return extractResponsesText(response, parts);
            }
            // Other events, such as response.created or response.output_text.done, are ignored
            // once their order has been checked.
            return null;
        }
    }

    /** Consumes SSE characters without retaining the complete network response. */
    private static final class StreamingDecoder implements Http.ResponseDecoder {
        /**
         * anthropic and responses choose the event handler; when neither is set, the chat format
         * is used.
         */
        private final boolean anthropic;
        private final ResponsesStream responses;
        /**
         * Holds the chat and "anthropic-messages" deltas as they arrive. For Responses it gets the
         * whole text once, on completion.
         */
        private final StringBuilder text = new StringBuilder();
        private final SseReader reader;
        private boolean complete;

        StreamingDecoder(String protocol) {
            this.anthropic = "anthropic-messages".equals(protocol);
            this.responses = "openai-responses".equals(protocol) ? new ResponsesStream() : null;
            // SseReader calls onEvent for each complete event it builds from the characters.
            this.reader = new SseReader(this::onEvent);
        }

        @Override
        public String acceptType() {
            return "text/event-stream";
        }

        @Override
        public void accept(char value) throws TranslationException {
            // Characters arriving after the end event raise IllegalStateException, so feeding has
            // to stop once isComplete returns true.
            if (complete) {
                throw new IllegalStateException("Decoder already completed");
            }
            reader.accept(value);
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        private void onEvent(String event, String data) throws TranslationException {
            // An event named "error" is rejected before its data is parsed.
            if ("error".equals(event)) {
                throw parseError("服务返回流式错误事件");
            }
            // The [DONE] sentinel ends only chat streams. For the other protocols it would fail
            // JSON parsing below.
            if (!anthropic && responses == null && "[DONE]".equals(data)) {
                complete = true;
                return;
            }
            Object value = JsonPath.parse(data);
            if (!(value instanceof JSONObject)) {
                throw parseError("流式事件不是 JSON 对象");
            }
            JSONObject object = (JSONObject) value;
            // A JSON error payload is rejected in any protocol.
            if (object.has("error") || "error".equals(optionalString(object.opt("type"), "type"))) {
                throw parseError("服务返回流式错误事件");
            }
            if (responses != null) {
                // Non-null only for response.completed, which is also the only point where a
                // Responses stream completes.
                String completedText = responses.accept(event, object);
                if (completedText != null) {
                    text.append(completedText);
                    complete = true;
                }
            } else if (anthropic) {
                acceptAnthropic(event, object);
            } else {
                acceptChat(object);
            }
        }

        private void acceptChat(JSONObject object) throws TranslationException {
            Object choicesValue = object.opt("choices");
            if (!(choicesValue instanceof JSONArray)) {
                throw parseError("Chat 流式事件缺少 choices 数组");
            }
            JSONArray choices = (JSONArray) choicesValue;
            // An event with an empty choices array, such as a usage-only chunk, is ignored.
            if (choices.length() == 0) {
                return;
            }
            Object choiceValue = choices.opt(0);
            if (!(choiceValue instanceof JSONObject)) {
                throw parseError("choices.0 不是对象");
            }
            JSONObject choice = (JSONObject) choiceValue;
            // A null or empty finish_reason means more chunks follow, and any value other than
            // "stop" aborts. Completion is set only by [DONE], not by the finish reason.
            String finishReason = optionalString(choice.opt("finish_reason"), "finish_reason");
            if (finishReason != null && !finishReason.isEmpty()) {
                requireChatStop(finishReason);
            }
            // The delta and its content are optional, so chunks such as role-only ones add no
            // text.
            JSONObject delta = optionalObject(choice.opt("delta"), "choices.0.delta");
            if (delta != null) {
                String content = optionalString(delta.opt("content"), "choices.0.delta.content");
                if (content != null) {
                    text.append(content);
                }
            }
        }

        private void acceptAnthropic(String event, JSONObject object) throws TranslationException {
            String type = JsonPath.requireString(object.opt("type"), "type");
            // As in the Responses stream, an empty event name skips the name and type comparison.
            if (!event.isEmpty() && !event.equals(type)) {
                throw parseError("Anthropic event 与 type 不一致");
            }
            if ("error".equals(type)) {
                throw parseError("服务返回流式错误事件");
            }
            // Completion comes only from message_stop. The stop reason is checked earlier, in
            // message_delta.
            if ("message_stop".equals(type)) {
                complete = true;
                return;
            }
            if ("content_block_delta".equals(type)) {
                JSONObject delta = optionalObject(object.opt("delta"), "delta");
                if (delta == null) {
                    throw parseError("content_block_delta 缺少 delta 对象");
                }
                String deltaType = JsonPath.requireString(delta.opt("type"), "delta.type");
                // Only text_delta adds text; other delta types are ignored.
                if ("text_delta".equals(deltaType)) {
                    text.append(JsonPath.requireString(delta.opt("text"), "delta.text"));
                }
            } else if ("message_delta".equals(type)) {
                JSONObject delta = optionalObject(object.opt("delta"), "delta");
                if (delta == null) {
                    throw parseError("message_delta 缺少 delta 对象");
                }
                // stop_reason is optional on each message_delta, but when present it has to be
                // end_turn or stop_sequence.
                String stopReason = optionalString(delta.opt("stop_reason"), "delta.stop_reason");
                if (stopReason != null && !stopReason.isEmpty()) {
                    requireAnthropicStop(stopReason);
                }
            }
        }

        @Override
        public String finish() throws TranslationException {
            // Calling finish before the end event fails with RESPONSE_INCOMPLETE, and the message
            // names the event that was expected.
            if (!complete) {
                throw parseError(TranslationException.Reason.RESPONSE_INCOMPLETE,
                        "流式响应不完整：未收到结束事件（" + (responses == null
                                ? (anthropic ? "message_stop" : "[DONE]") : "response.completed") + "）");
            }
            return text.toString();
        }
    }

    /** Bounds and decodes an ordinary JSON response. */
    private static final class JsonDecoder implements Http.ResponseDecoder {
        private final String protocol;
        /**
         * Holds the full reply, because JSON can only be parsed once all of it has arrived.
         */
        private final StringBuilder body = new StringBuilder();

        JsonDecoder(String protocol) {
            this.protocol = protocol;
        }

        @Override
        public String acceptType() {
            return "application/json";
        }

        @Override
        public void accept(char value) throws TranslationException {
            // The size is checked before appending, so at most 1048576 characters are kept and the
            // next one throws.
            if (body.length() >= 1048576) {
                throw parseError("JSON response exceeds 1 MiB character limit");
            }
            body.append(value);
        }

        @Override
        public boolean isComplete() {
            // Always false, so a JSON reply is known to be complete only when input ends and
            // finish is called.
            return false;
        }

        @Override
        public String finish() throws TranslationException {
            String raw = body.toString();
            // Any protocol other than these two, which through createDecoder can only be
            // "openai-compatible", uses chat extraction.
            if ("anthropic-messages".equals(protocol)) {
                return extractAnthropicText(raw);
            }
            if ("openai-responses".equals(protocol)) {
                return extractResponsesText(raw);
            }
            return extractChatText(raw);
        }
    }

}
