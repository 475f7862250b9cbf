/*
 * Verifies that a translated text keeps exactly the <keepN/> markers of its source, in the same
 * order. read drops <xN> style tags, then requires each case-insensitive "<keep" or "</keep" start
 * (spaces allowed) to be an exact lowercase <keepN/>, and returns null if any is malformed. The
 * match methods compare those ordered lists.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 识别与校验内部保留节点标记（{@code <keepN/>}）。
 */
public final class RetainedNodeMarkers {

    private static final Pattern PREFIX = Pattern.compile("<\\s*/?\\s*keep", Pattern.CASE_INSENSITIVE);
    /**
     * N must start with a digit from 1 to 9, so keep0 and keep01 are rejected.
     */
    private static final Pattern EXACT = Pattern.compile("<keep[1-9][0-9]*/>");
    private static final Pattern STYLE = Pattern.compile("</?x[1-9][0-9]*>");

    private RetainedNodeMarkers() {
    }

    public static boolean hasReservedPrefix(String text) {
        return text != null && PREFIX.matcher(text).find();
    }

    private static List<String> read(String text) {
        // 先去掉样式标签，再要求每个疑似保留标记都是完整的标记。
        String content = STYLE.matcher(text).replaceAll("");
        List<String> out = new ArrayList<>();
        Matcher prefixMatcher = PREFIX.matcher(content);
        while (prefixMatcher.find()) {
            Matcher exactMatcher = EXACT.matcher(content);
            exactMatcher.region(prefixMatcher.start(), content.length());
            // Example: "a<keep1/>b< keep2/>" fails at the second prefix and gives null, while
            // "<x1><keep1/></x1>" gives [<keep1/>].
            if (!exactMatcher.lookingAt()) return null;
            out.add(exactMatcher.group());
        }
        return out;
    }

    public static boolean matchesExpected(String content, List<String> expected) {
        List<String> actual = read(content);
        return actual != null && actual.equals(expected);
    }

    public static String withoutMarkers(String content) {
        return EXACT.matcher(content).replaceAll("");
    }

    public static String maskedForDetection(String content) {
        String withoutStyles = STYLE.matcher(content).replaceAll("");
        // Each marker becomes a space so the words on either side stay apart.
        return EXACT.matcher(withoutStyles).replaceAll(" ");
    }

    public static boolean matchesSource(String content, String source) {
        List<String> expected = read(source);
        return expected != null && matchesExpected(content, expected);
    }
}
