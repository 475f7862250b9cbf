/*
 * Decides whether rendered message text should be translated: it masks markers, strips links,
 * inline code and colon-wrapped tokens, then counts visible characters, letters and per-script
 * letters code point by code point. It then applies ordered checks. The first check that fails
 * returns a non-translating Verdict with its Reason, so earlier reasons hide later ones. The
 * target language string selects a script, and text already written largely in that script is not
 * translated.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.Locale;
import java.util.regex.Pattern;

/** Heuristic deciding whether rendered message text should be translated. */
public final class EnglishDetector {
    /**
     * Each value marks one exit of evaluate, and only TRANSLATABLE comes with shouldTranslate
     * true.
     */
    public enum Reason {
        EMPTY,
        NO_VISIBLE_CONTENT,
        TOO_FEW_LETTERS,
        LOW_LETTER_RATIO,
        NO_TEXT_NODE,
        TARGET_LANGUAGE_SCRIPT,
        TRANSLATABLE
    }

    public static final class Verdict {
        public final boolean shouldTranslate;
        public final Reason reason;

        Verdict(boolean shouldTranslate, Reason reason) {
            this.shouldTranslate = shouldTranslate;
            this.reason = reason;
        }
    }

    /**
     * Letters required after cleaning; "ok!!" has 2 letters and yields TOO_FEW_LETTERS.
     */
    private static final int MIN_LETTERS = 4;
    /**
     * Minimum ratio of letters to visible characters; "hello 123456" has 5 letters among 11
     * visible characters, about 0.45, so it yields LOW_LETTER_RATIO.
     */
    private static final float MIN_LETTER_RATIO = 0.50F;
    /**
     * Share of letters in the target script at which text counts as already in that language; with
     * 10 letters, 2 matching letters (0.2) are enough.
     */
    private static final float MIN_TARGET_SCRIPT_RATIO = 0.20F;

    /**
     * NONE turns off every script check, so any text that passes the content checks is translated.
     */
    private enum TargetScript {
        NONE,
        HAN,
        JAPANESE,
        HANGUL,
        CYRILLIC,
        ARABIC,
        GREEK,
        HEBREW,
        DEVANAGARI,
        BENGALI,
        THAI
    }

    private EnglishDetector() { }

    public static Verdict evaluate(String renderedText, int textNodeCount, String targetLanguage) {
        if (renderedText == null || renderedText.trim().isEmpty()) {
            return new Verdict(false, Reason.EMPTY);
        }

        // Each removed span becomes a space so neighbouring words stay apart; non-blank input
        // holding only a link can end up with no visible characters.
        String cleaned = RetainedNodeMarkers.maskedForDetection(renderedText)
                .replaceAll("https?://\\S+", " ")
                .replaceAll("`[^`]*`", " ")
                .replaceAll(":([A-Za-z0-9_]+):", " ");
        TargetScript target = targetScript(targetLanguage);
        int visibleCount = 0;
        int letterCount = 0;
        int hanCount = 0;
        int kanaCount = 0;
        int hangulCount = 0;
        int targetCount = 0;
        // Walks code points rather than chars so surrogate pairs count once; Han, kana and Hangul
        // are tallied whatever the target, because the Chinese check below needs all three.
        for (int offset = 0; offset < cleaned.length(); ) {
            int codePoint = cleaned.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)) continue;
            visibleCount++;
            if (!Character.isLetter(codePoint)) continue;
            letterCount++;
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN) hanCount++;
            else if (script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA) {
                kanaCount++;
            } else if (script == Character.UnicodeScript.HANGUL) {
                hangulCount++;
            }
            if (matchesTargetScript(script, target)) {
                targetCount++;
            }
        }

        if (visibleCount == 0) {
            return new Verdict(false, Reason.NO_VISIBLE_CONTENT);
        }
        if (letterCount < MIN_LETTERS) {
            return new Verdict(false, Reason.TOO_FEW_LETTERS);
        }
        if ((float) letterCount / visibleCount < MIN_LETTER_RATIO) {
            return new Verdict(false, Reason.LOW_LETTER_RATIO);
        }
        // Checked only after the content checks, so a content problem is reported even when there
        // is no text node.
        if (textNodeCount == 0) {
            return new Verdict(false, Reason.NO_TEXT_NODE);
        }
        // Any kana or Hangul means Japanese or Korean text, which also uses Han characters, so
        // such text is not treated as Chinese.
        if (target == TargetScript.HAN
                && kanaCount == 0
                && hangulCount == 0
                && (float) hanCount / letterCount >= MIN_TARGET_SCRIPT_RATIO) {
            return new Verdict(false, Reason.TARGET_LANGUAGE_SCRIPT);
        }
        // A single kana letter is enough to count as Japanese, with no ratio applied.
        if (target == TargetScript.JAPANESE && kanaCount > 0) {
            return new Verdict(false, Reason.TARGET_LANGUAGE_SCRIPT);
        }
        if (target != TargetScript.HAN
                && target != TargetScript.JAPANESE
                && target != TargetScript.NONE
                && (float) targetCount / letterCount >= MIN_TARGET_SCRIPT_RATIO) {
            return new Verdict(false, Reason.TARGET_LANGUAGE_SCRIPT);
        }
        return new Verdict(true, Reason.TRANSLATABLE);
    }

    /**
     * Null or blank input falls back to HAN; otherwise the lowercased name is matched by substring,
     * or as a whole code for two-letter codes, in a fixed order, so the first group with any
     * matching needle wins, e.g. "ja-JP" becomes "ja-jp" and maps to JAPANESE, while names
     * matching no needle map to NONE.
     */
    private static TargetScript targetScript(String targetLanguage) {
        if (targetLanguage == null) return TargetScript.HAN;
        String language = targetLanguage.trim().toLowerCase(Locale.ROOT);
        if (language.isEmpty()) return TargetScript.HAN;
        if (containsAny(language, "\u4e2d\u6587", "\u6c49\u8bed", "\u6f22\u8a9e", "chinese", "zh")) return TargetScript.HAN;
        if (containsAny(language, "\u65e5\u672c", "japanese", "ja")) return TargetScript.JAPANESE;
        if (containsAny(language, "\ud55c\uad6d", "\uc870\uc120", "korean", "ko")) return TargetScript.HANGUL;
        if (containsAny(language, "\u0440\u0443\u0441", "russian", "ru", "\u0443\u043a\u0440\u0430", "ukrainian", "uk")) return TargetScript.CYRILLIC;
        if (containsAny(language, "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "arabic", "ar", "\u0641\u0627\u0631\u0633\u06cc", "persian", "farsi", "fa")) return TargetScript.ARABIC;
        if (containsAny(language, "\u03b5\u03bb\u03bb\u03b7\u03bd", "greek", "el")) return TargetScript.GREEK;
        if (containsAny(language, "\u05e2\u05d1\u05e8\u05d9\u05ea", "hebrew", "he")) return TargetScript.HEBREW;
        if (containsAny(language, "\u0939\u093f\u0928\u094d\u0926\u0940", "hindi", "hi")) return TargetScript.DEVANAGARI;
        if (containsAny(language, "\u09ac\u09be\u0982\u09b2\u09be", "bengali", "bn")) return TargetScript.BENGALI;
        if (containsAny(language, "\u0e44\u0e17\u0e22", "thai", "th")) return TargetScript.THAI;
        return TargetScript.NONE;
    }

    private static boolean matchesTargetScript(Character.UnicodeScript script, TargetScript targetScript) {
        switch (targetScript) {
            case HAN: return script == Character.UnicodeScript.HAN;
            case JAPANESE:
                return script == Character.UnicodeScript.HIRAGANA
                        || script == Character.UnicodeScript.KATAKANA;
            case HANGUL: return script == Character.UnicodeScript.HANGUL;
            case CYRILLIC: return script == Character.UnicodeScript.CYRILLIC;
            case ARABIC: return script == Character.UnicodeScript.ARABIC;
            case GREEK: return script == Character.UnicodeScript.GREEK;
            case HEBREW: return script == Character.UnicodeScript.HEBREW;
            case DEVANAGARI: return script == Character.UnicodeScript.DEVANAGARI;
            case BENGALI: return script == Character.UnicodeScript.BENGALI;
            case THAI: return script == Character.UnicodeScript.THAI;
            default: return false;
        }
    }

    /**
     * Matches needles anywhere in the value, except that a two-letter code such as "ar" must not
     * touch another Latin letter, so "hungarian" names no Arabic.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (needle.matches("[a-z]{2}")
                    ? Pattern.compile("(?<![a-z])" + needle + "(?![a-z])").matcher(value).find()
                    : value.contains(needle)) return true;
        }
        return false;
    }
}
