/*
 * Counts line-break characters in a text and reports each one's index to a callback.
 */
package io.github.alrovia.discordautotranslate.hooks;

import java.util.function.IntConsumer;

/** Reports the offsets of line breaks in reply text. */
final class ReplyTextProjection {
    private ReplyTextProjection() {
    }

    /**
     * CR, LF and the Unicode line and paragraph separators each count once, so "a\r\nb" reports 1
     * and 2 and returns 2.
     */
    static int flattenLineBreaks(CharSequence text, IntConsumer position) {
        int breaks = 0;
        for (int index = 0; index < text.length(); index++) {
            final char value = text.charAt(index);
            if (value == '\n' || value == '\r' || value == '\u2028' || value == '\u2029') {
                position.accept(index);
                breaks++;
            }
        }
        return breaks;
    }
}
