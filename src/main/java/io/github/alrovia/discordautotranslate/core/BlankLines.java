/*
 * Splits text wherever a run of whitespace holds at least two newlines, and keeps each run so the
 * pieces can be put back exactly. split walks the string once and returns a Split whose chunks
 * list always has one more entry than separators. join interleaves the two lists again, so join of
 * split(text) gives back any non-null text.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 按空行拆分文本：空行是包含两个及以上换行的空白串。
 */
public final class BlankLines {
  private BlankLines() {}

  /**
   * Null counts as blank, and so does the empty string, because the loop never runs for it.
   */
  public static boolean isBlank(String s) {
    if (s == null) {
      return true;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  public static Split split(String text) {
    List<String> chunks = new ArrayList<>();
    List<String> separators = new ArrayList<>();
    if (text == null || text.isEmpty()) {
      chunks.add(text == null ? "" : text);
      return new Split(chunks, separators);
    }
    int start = 0;
    int cursor = 0;
    int length = text.length();
    while (cursor < length) {
      if (!Character.isWhitespace(text.charAt(cursor))) {
        cursor++;
        continue;
      }
      int separatorStart = cursor;
      int separatorEnd = cursor;
      int newlineCount = 0;
      // Consumes the whole whitespace run and counts only '\n', so "\r\n\r\n" counts as two
      // newlines and " \n " as one.
      while (separatorEnd < length && Character.isWhitespace(text.charAt(separatorEnd))) {
        if (text.charAt(separatorEnd) == '\n') {
          newlineCount++;
        }
        separatorEnd++;
      }
      // "\n \n" splits the text while a lone "\n" does not; either way the cursor jumps past the
      // run so it is never rescanned.
      if (newlineCount >= 2) {
        chunks.add(text.substring(start, separatorStart));
        separators.add(text.substring(separatorStart, separatorEnd));
        start = separatorEnd;
      }
      cursor = separatorEnd;
    }
    chunks.add(text.substring(start));
    return new Split(chunks, separators);
  }

  public static final class Split {
    public final List<String> chunks;
    public final List<String> separators;

    Split(List<String> chunks, List<String> separators) {
      this.chunks = chunks;
      this.separators = separators;
    }

    public String join() {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < chunks.size(); i++) {
        if (i > 0) {
          out.append(separators.get(i - 1));
        }
        out.append(chunks.get(i));
      }
      return out.toString();
    }
  }
}
