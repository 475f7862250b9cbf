/*
 * Runs the callback on each item in a single pass, dropping items it removed from the list,
 * leaving items whose removal threw, and returning how many threw.
 */
package io.github.alrovia.discordautotranslate.core;

import java.util.Iterator;
import java.util.List;

/** Removes every item in one pass, keeping in the list the ones whose removal failed. */
public final class HookCleanup {
    private HookCleanup() {
    }

    public interface Removal<T> {
        void remove(T value) throws Throwable;
    }

    /** @return the number of resources whose removal failed */
    public static <T> int remove(List<T> values, Removal<T> removal) {
        int failures = 0;
        for (Iterator<T> iterator = values.iterator(); iterator.hasNext(); ) {
            T value = iterator.next();
            try {
                removal.remove(value);
            } catch (Throwable ignored) {
                failures++;
                continue;
            }
            // Reached only when the callback returned normally; any Throwable skips this line and
            // keeps the item.
            iterator.remove();
        }
        return failures;
    }
}
