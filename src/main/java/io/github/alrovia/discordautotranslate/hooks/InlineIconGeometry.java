/*
 * Stateless arithmetic that places the icon in a text line, sizes its span, converts dp to pixels
 * and turns elapsed time into a rotation angle.
 */
package io.github.alrovia.discordautotranslate.hooks;

/**
 * Geometry helpers for the inline status icon.
 */
public final class InlineIconGeometry {
    private InlineIconGeometry() {
    }

    /**
     * The second term uses integer division; e.g. bottom 100, top -20, descent 6 gives 100 +
     * (-14)/2 = 93.
     */
    public static int verticalCenter(int lineBottom, int lineTop, int descent) {
        return lineBottom + (lineTop + descent) / 2;
    }

    public static int iconLeft(int contentLeft, int leadingGap) {
        return contentLeft + leadingGap;
    }

    /**
     * E.g. centre 93 and size 24 give 81; an odd size loses the half pixel.
     */
    public static int iconTop(int centerY, int iconSize) {
        return centerY - iconSize / 2;
    }

    public static int spanWidth(int leadingGap, int iconSize, int trailingGap) {
        return leadingGap + iconSize + trailingGap;
    }

    /**
     * Clamped to at least 1 px so the size never vanishes; e.g. 1 dp at density 0.4 rounds to 0
     * and becomes 1.
     */
    public static int dpToPx(int dp, float density) {
        return Math.max(1, Math.round(dp * density));
    }

    public static int dpToPxAllowZero(int dp, float density) {
        return Math.max(0, Math.round(dp * density));
    }

    public static int trailingGapForTapTarget(int spanLeft, int spanWidth,
            int availableWidth, int minimumTrailingGap) {
        // Uses the rest of the line when it exceeds the minimum; e.g. available 300, left 200,
        // width 40 gives 60.
        int measuredGap = availableWidth - (spanLeft + spanWidth);
        return Math.max(minimumTrailingGap, measuredGap);
    }

    public static float angleForElapsed(long elapsedMs, long periodMs) {
        if (periodMs <= 0) {
            return 0f;
        }
        // Negative elapsed counts as 0; e.g. elapsed 2500 with period 1000 gives phase 500 and 180
        // degrees.
        long phase = Math.max(0, elapsedMs) % periodMs;
        return 360f * phase / periodMs;
    }

    /**
     * Extends the click range one character back so it also covers the lead
     * character before the placeholder; a start of zero is kept as is.
     */
    public static int[] clickRange(int placeholderStart, int placeholderEnd) {
        int clickStart = placeholderStart > 0
                ? placeholderStart - 1 : placeholderStart;
        return new int[]{clickStart, placeholderEnd};
    }
}
