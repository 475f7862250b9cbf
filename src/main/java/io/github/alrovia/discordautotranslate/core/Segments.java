/*
 * Checks translated text before it is shown. hasSegmentMarkers looks for leftover <sN> or </sN>
 * markers. plainTextViolation runs a fixed chain of checks against the source and returns the
 * first violation as a message string, or null when every check passes. Retained-node marker
 * comparison and stripping go through RetainedNodeMarkers, so the final length check compares
 * message bodies with markers removed.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.regex.Pattern;

/**
 * Validation of translated text before publication.
 *
 * @noinspection checkstyle:LineLength, checkstyle:JavadocParagraph
 */
public final class Segments {
    /**
     * Needs only "<s" or "</s", optional whitespace and one digit, so "<s12>" and "</s 3" both
     * match, while "< s3" does not.
     */
    private static final Pattern STRAY_MARKER = Pattern.compile("</?s\\s*\\d");

    /**
     * Four or more consecutive uppercase X: "XXX" passes, "XXXX" is reported.
     */
    private static final Pattern PLACEHOLDER_RUN = Pattern.compile("X{4,}");

    private Segments() {}

    /**
     * True when text still contains an {@code <sN>} or {@code </sN>} marker (whitespace between {@code s} and the digit is
     * tolerated). Any translation with leftover markers must be rejected before publication.
     */
    public static boolean hasSegmentMarkers(final String text) {
        return text != null && STRAY_MARKER.matcher(text).find();
    }

    /**
     * Validate a single-pass full-message translation before publication. It must carry no literal wrapper tag or
     * template placeholder (a run of four or more consecutive {@code X}s), the retained-node markers must match the
     * source, and its length must be plausible. Returns a human-readable violation description, or {@code null} when
     * the translation is acceptable.
     */
    public static String plainTextViolation(final String translation, final String source) {
        // Each branch returns at once, so only the first failing check is reported; a translation
        // with both a wrapper tag and a leftover marker reports the tag.
        if (translation == null || translation.trim().isEmpty()) {
            return "译文为空";
        } else if (translation.contains("<translate>") || translation.contains("</translate>")) {
            return "译文包含包装标签";
        } else if (hasSegmentMarkers(translation)) {
            return "译文中残留分段标记";
        } else if (PLACEHOLDER_RUN.matcher(translation).find()) {
            return "译文含模板占位符";
        } else if (!RetainedNodeMarkers.matchesSource(translation, source)) {
            return "保留节点定位标记无效";
        }
        // Both sides are stripped before measuring, so marker text never counts toward either
        // length.
        String sourceBody = RetainedNodeMarkers.withoutMarkers(source);
        String translationBody = RetainedNodeMarkers.withoutMarkers(translation);
        // A translation made only of markers passes the marker match above but is still reported
        // as empty here.
        if (translationBody.trim().isEmpty()) {
            return "译文为空";
        }
        int sourceLength = sourceBody.length();
        // Sources under 40 characters skip the ratio check. Example with a source body of 100: a
        // 24-character translation fails (24*4=96<100), 301 fails (>300), and 25 through 300 are
        // accepted.
        if (sourceLength >= 40) {
            int translationLength = translationBody.length();
            if (translationLength * 4 < sourceLength) {
                return "译文长度异常（" + translationLength + "/" + sourceLength + "）：疑似内容丢失";
            } else if (translationLength > sourceLength * 3) {
                return "译文长度异常（" + translationLength + "/" + sourceLength + "）：疑似复读";
            }
        }
        return null;
    }
}
