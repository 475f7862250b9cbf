/*
 * Stand-in for an LLM HTTP API: a small server on 127.0.0.1 that speaks the three protocols the
 * module sends (openai-compatible chat completions, openai-responses and anthropic-messages),
 * streamed as server-sent events or not. It translates the text between <translate> tags word by
 * word with a small English-to-Chinese table, keeping every other character as it is. A request
 * with another key or model gets the API's error answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalLlmServer implements AutoCloseable {
    public static final String KEY = "sk-local";
    public static final String MODEL = "local-model";
    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");
    private static final Pattern SOURCE = Pattern.compile("<translate>(.*)</translate>", Pattern.DOTALL);
    private static final Map<String, String> WORDS = new HashMap<>();

    static {
        String[] table = {"hello", "你好", "world", "世界", "this", "这", "is", "是", "a", "一个",
                "test", "测试", "good", "好", "morning", "早上", "everyone", "大家", "what", "什么",
                "do", "做", "you", "你", "think", "认为", "yes", "是", "no", "否", "new", "新",
                "release", "版本", "notes", "说明", "pizza", "披萨", "tacos", "玉米饼", "lunch", "午饭",
                "for", "为", "the", "这个", "thanks", "谢谢", "see", "看", "link", "链接"};
        for (int i = 0; i < table.length; i += 2) WORDS.put(table[i], table[i + 1]);
    }

    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    public volatile JSONObject lastRequest;

    public LocalLlmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** The API URL setting that points the module at this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static String translate(String text) {
        Matcher words = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (words.find()) {
            String word = WORDS.get(words.group().toLowerCase(Locale.ROOT));
            words.appendReplacement(out, Matcher.quoteReplacement(word == null ? words.group() : word));
        }
        words.appendTail(out);
        return out.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            // Any path under /v1/ not ending in /messages or /responses is answered as a chat
            // completion, where the real APIs answer an unknown path with an error.
            boolean anthropic = path.endsWith("/messages");
            boolean responses = path.endsWith("/responses");
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastRequest = request;
            String key = anthropic ? exchange.getRequestHeaders().getFirst("x-api-key")
                    : exchange.getRequestHeaders().getFirst("Authorization");
            if (!(anthropic ? KEY : "Bearer " + KEY).equals(key)) {
                error(exchange, 401, anthropic, "authentication_error", "invalid x-api-key");
                return;
            }
            if (!MODEL.equals(request.optString("model"))) {
                error(exchange, 404, anthropic, "not_found_error",
                        "The model `" + request.optString("model") + "` does not exist");
                return;
            }
            // Only a string input, or a string content in the last message, is read here. An input
            // item array or a content part array, both accepted by the real APIs, throws and ends
            // in the 400 below. Earlier messages are ignored.
            String input = responses ? request.getString("input")
                    : lastUserContent(request.getJSONArray("messages"));
            Matcher source = SOURCE.matcher(input);
            String translated = translate(source.find() ? source.group(1) : input);
            if (request.optBoolean("stream")) {
                stream(exchange, anthropic, responses, chunks(translated));
            } else {
                send(exchange, 200, "application/json", (anthropic ? anthropicMessage(translated)
                        : responses ? responsesBody(translated) : chatCompletion(translated)).toString());
            }
        } catch (Exception failure) {
            // Every failure is answered in the OpenAI error shape, even on the Anthropic path,
            // whose real errors carry a top-level type of error.
            error(exchange, 400, false, "invalid_request_error", String.valueOf(failure.getMessage()));
        }
    }

    private static String lastUserContent(JSONArray messages) throws JSONException {
        return messages.getJSONObject(messages.length() - 1).getString("content");
    }

    private static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < text.length(); start += 4) {
            chunks.add(text.substring(start, Math.min(text.length(), start + 4)));
        }
        return chunks;
    }

    private static JSONObject chatCompletion(String text) throws JSONException {
        return new JSONObject().put("id", "chatcmpl-local").put("object", "chat.completion")
                .put("model", MODEL).put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", new JSONObject().put("role", "assistant").put("content", text))
                        .put("finish_reason", "stop")));
    }

    private static JSONObject anthropicMessage(String text) throws JSONException {
        return new JSONObject().put("id", "msg_local").put("type", "message").put("role", "assistant")
                .put("model", MODEL).put("stop_reason", "end_turn")
                .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
    }

    private static JSONObject responsesBody(String text) throws JSONException {
        return new JSONObject().put("id", "resp_local").put("object", "response").put("status", "completed")
                .put("output", new JSONArray().put(new JSONObject().put("type", "message").put("id", "msg_1")
                        .put("status", "completed").put("role", "assistant").put("content", new JSONArray()
                                .put(new JSONObject().put("type", "output_text").put("text", text)))));
    }

    private static void stream(HttpExchange exchange, boolean anthropic, boolean responses,
                               List<String> chunks) throws IOException, JSONException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int sequence = 0;
            // The Anthropic stream here sends no content_block_start, content_block_stop or ping
            // events, which the real stream does.
            if (anthropic) {
                event(out, "message_start", new JSONObject().put("type", "message_start")
                        .put("message", new JSONObject().put("id", "msg_local").put("content", new JSONArray())));
                for (String chunk : chunks) {
                    event(out, "content_block_delta", new JSONObject().put("type", "content_block_delta")
                            .put("index", 0).put("delta", new JSONObject().put("type", "text_delta").put("text", chunk)));
                }
                event(out, "message_delta", new JSONObject().put("type", "message_delta")
                        .put("delta", new JSONObject().put("stop_reason", "end_turn")));
                event(out, "message_stop", new JSONObject().put("type", "message_stop"));
            } else if (responses) {
                event(out, "response.created", new JSONObject().put("type", "response.created")
                        .put("sequence_number", sequence++));
                for (String chunk : chunks) {
                    event(out, "response.output_text.delta", new JSONObject()
                            .put("type", "response.output_text.delta").put("sequence_number", sequence++)
                            .put("item_id", "msg_1").put("output_index", 0).put("content_index", 0)
                            .put("delta", chunk));
                }
                event(out, "response.completed", new JSONObject().put("type", "response.completed")
                        .put("sequence_number", sequence).put("response", responsesBody(String.join("", chunks))));
            } else {
                // Chat chunks here carry only choices, without the id, object and model fields
                // that real chunks have.
                for (String chunk : chunks) {
                    event(out, null, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                            .put("index", 0).put("delta", new JSONObject().put("content", chunk)))));
                }
                event(out, null, new JSONObject().put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("delta", new JSONObject()).put("finish_reason", "stop"))));
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void event(OutputStream out, String name, JSONObject data) throws IOException {
        String frame = (name == null ? "" : "event: " + name + "\n") + "data: " + data + "\n\n";
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void error(HttpExchange exchange, int status, boolean anthropic, String type,
                              String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("type", type).put("message", message);
            JSONObject body = anthropic ? new JSONObject().put("type", "error").put("error", error)
                    : new JSONObject().put("error", error);
            send(exchange, status, "application/json", body.toString());
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
