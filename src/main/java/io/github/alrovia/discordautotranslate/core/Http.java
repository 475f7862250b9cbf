/*
 * Posts one JSON request over java.net and hands the reply to a ResponseDecoder. A successful
 * (2xx) body is fed to the decoder one character at a time until the body ends or the decoder says
 * it is complete, and Response.body is what the decoder finishes with; any other status keeps the
 * raw error body. A Request may be cancelled from another thread, which disconnects the running
 * call. Connect and read timeouts come from the constructor.
 */
package io.github.alrovia.discordautotranslate.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Http {
    /** Error bodies are kept for diagnostics up to this many characters. */
    private static final int MAX_ERROR_BODY_CHARS = 64 * 1024;

    private final int timeoutMs;

    public Http(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Turns reply characters into the translated text for one protocol. */
    public interface ResponseDecoder {
        String acceptType();

        void accept(char value) throws TranslationException;

        boolean isComplete();

        String finish() throws TranslationException;
    }

    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }
    }

    /** One cancellable call; cancel disconnects the connection that is running, if any. */
    public static final class Request {
        private volatile boolean cancelled;
        private HttpURLConnection connection;

        public void cancel() {
            HttpURLConnection running;
            synchronized (this) {
                cancelled = true;
                running = connection;
            }
            if (running != null) running.disconnect();
        }

        public void checkCancelled() throws TranslationException {
            if (cancelled) {
                throw new TranslationException(TranslationException.Kind.CANCELLED, "请求已取消");
            }
        }

        private synchronized boolean attach(HttpURLConnection running) {
            connection = running;
            return !cancelled;
        }
    }

    /** Request headers in the order given; names compare without regard to case. */
    public static final class Headers {
        private final List<String[]> entries = new ArrayList<>();

        /** One "Name: value" a line; blank lines are skipped and any other line is a CONFIG error. */
        public static Headers parse(String text) throws TranslationException {
            Headers headers = new Headers();
            if (text == null) return headers;
            String[] lines = text.split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty()) continue;
                int colon = line.indexOf(':');
                String name = colon < 0 ? "" : line.substring(0, colon).trim();
                if (!isToken(name)) {
                    throw new TranslationException(TranslationException.Kind.CONFIG,
                            "额外请求头第 " + (i + 1) + " 行无效，应为 名称: 值");
                }
                headers.add(name, line.substring(colon + 1).trim());
            }
            return headers;
        }

        private static boolean isToken(String name) {
            if (name.isEmpty()) return false;
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (c <= ' ' || c >= 127 || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) return false;
            }
            return true;
        }

        public String get(String name) {
            for (String[] entry : entries) {
                if (entry[0].equalsIgnoreCase(name)) return entry[1];
            }
            return null;
        }

        public void add(String name, String value) {
            entries.add(new String[] {name, value});
        }
    }

    public Response postJson(String endpoint, String json, Headers headers, Request request,
                             ResponseDecoder decoder) throws TranslationException {
        request.checkCancelled();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            if (!request.attach(connection)) request.checkCancelled();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", decoder.acceptType());
            for (String[] entry : headers.entries) {
                connection.setRequestProperty(entry[0], entry[1]);
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return new Response(status, readError(connection.getErrorStream()));
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                int value;
                while (!decoder.isComplete() && (value = reader.read()) != -1) {
                    decoder.accept((char) value);
                }
            }
            request.checkCancelled();
            return new Response(status, decoder.finish());
        } catch (SocketTimeoutException timeout) {
            request.checkCancelled();
            throw new TranslationException(TranslationException.Kind.TIMEOUT, "请求超时", timeout);
        } catch (IOException | RuntimeException failure) {
            request.checkCancelled();
            throw new TranslationException(TranslationException.Kind.NETWORK,
                    "网络错误：" + failure.getClass().getSimpleName(), failure);
        } finally {
            request.attach(null);
            if (connection != null) connection.disconnect();
        }
    }

    private static String readError(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int count;
            while (body.length() < MAX_ERROR_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, Math.min(count, MAX_ERROR_BODY_CHARS - body.length()));
            }
        }
        return body.toString();
    }
}
