/*
 * Parses a Server-Sent Events stream fed one character at a time. accept counts characters, skips
 * a leading BOM, folds CR, LF and CRLF into line ends, and hands each finished line to endLine.
 * endLine collects the event name and data lines, and a blank line dispatches them to the
 * consumer. The line, data and event state lives across calls, so one reader serves one stream.
 */
package io.github.alrovia.discordautotranslate.core;

/**
 * Server-Sent-Events frame reader: BOM, CR/LF/CRLF line endings, comments and multiple data lines.
 *
 * @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph
 */
public final class SseReader {
    public interface EventConsumer {
        void onEvent(String event, String data) throws TranslationException;
    }

    /**
     * The count includes the BOM and line-ending characters, so the 1,048,577th character of any
     * kind throws a PARSE error.
     */
    public static final int MAX_RESPONSE_CHARS = 1024 * 1024;
    private final EventConsumer consumer;
    private final StringBuilder line = new StringBuilder();
    private final StringBuilder data = new StringBuilder();
    private String event = "";
    private boolean hasData;
    private boolean afterCr;
    private int chars;

    public SseReader(final EventConsumer consumer) {
        this.consumer = consumer;
    }

    public void accept(final char value) throws TranslationException {
        if (++chars > MAX_RESPONSE_CHARS) {
            throw new TranslationException(TranslationException.Kind.PARSE, "SSE response exceeds 1 MiB character limit");
        }
        // Only the very first character can be dropped as a BOM; later U+FEFF characters are kept
        // as text.
        if (chars == 1 && value == '\ufeff') {
            return;
        } else if (afterCr && value == '\n') {
            afterCr = false;
            return;
        }
        afterCr = value == '\r';
        if (value == '\r' || value == '\n') {
            endLine();
        } else {
            line.append(value);
        }
    }

    private void endLine() throws TranslationException {
        String current = line.toString();
        line.setLength(0);
        if (current.isEmpty()) {
            if (hasData) {
                // Data lines are joined with '\n' and the final newline is dropped, so "data: a"
                // then "data: b" delivers "a\nb". hasData guarantees at least one '\n' is present,
                // so the substring never underflows.
                consumer.onEvent(event, data.substring(0, data.length() - 1));
            }
            // The event name and data reset after every blank line, whether or not anything was
            // dispatched.
            event = "";
            data.setLength(0);
            hasData = false;
            return;
        } else if (current.charAt(0) == ':') {
            return;
        }
        // A line without a colon is a field name with an empty value. Only one space after the
        // colon is removed, and fields other than event and data are ignored.
        int colon = current.indexOf(':');
        String field = colon < 0 ? current : current.substring(0, colon);
        String value = colon < 0 ? "" : current.substring(colon + 1);
        if (value.startsWith(" ")) {
            value = value.substring(1);
        }
        if ("event".equals(field)) {
            event = value;
        } else if ("data".equals(field)) {
            hasData = true;
            data.append(value).append('\n');
        }
    }
}
