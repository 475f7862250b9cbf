/*
 * Tracks embed cards in a process-wide map keyed by card identity and capped at 512 entries. bind
 * replaces a card on each render but keeps its showingOriginal choice. forKey resolves a key
 * through HookBridge's card identity to an active card that owns that key. toggle flips the view,
 * but only through the title key. Every map access is synchronized on the class.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.StateStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Embed cards keyed by card identity, each with one title-keyed toggle and a shared status. */
final class CardState {
    /**
     * The final true orders entries by access, so removeEldestEntry drops the least recently used
     * card when a 513th is added.
     */
    private static final Map<String, Card> CARDS = new LinkedHashMap<String, Card>(
            16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Card> eldest) {
            return size() > 512;
        }
    };

    static final class Card {
        final String titleKey;
        final List<String> keys;
        /**
         * Volatile so that showingOriginal() can be read without the class lock; writes happen
         * inside synchronized methods.
         */
        private volatile boolean showingOriginal;
        private boolean active = true;

        Card(String titleKey, List<String> keys, boolean showingOriginal) {
            this.titleKey = titleKey;
            // LinkedHashSet drops duplicate keys while keeping their first-seen order.
            this.keys = Collections.unmodifiableList(new ArrayList<>(new LinkedHashSet<>(keys)));
            this.showingOriginal = showingOriginal;
        }
        boolean showingOriginal() { return showingOriginal; }
        /**
         * Any TRANSLATING key returns at once. Otherwise FAILED outranks TRANSLATED, which
         * outranks IDLE, and keys with no entry are skipped. Keys in states TRANSLATED and FAILED
         * yield FAILED.
         */
        StateStore.Status status() {
            boolean translated = false;
            boolean failed = false;
            for (String key : keys) {
                StateStore.Entry entry = StateStore.get().peek(key);
                if (entry == null) continue;
                if (entry.status == StateStore.Status.TRANSLATING) return StateStore.Status.TRANSLATING;
                failed |= entry.status == StateStore.Status.FAILED;
                translated |= entry.status == StateStore.Status.TRANSLATED;
            }
            return failed ? StateStore.Status.FAILED
                    : translated ? StateStore.Status.TRANSLATED : StateStore.Status.IDLE;
        }
    }
    private CardState() {}

    static synchronized Card bind(String cardIdentity, String titleKey, List<String> keys) {
        Card previous = CARDS.get(cardIdentity);
        // Always replaces the previous card, so a rebind makes an invalidated identity active
        // again.
        Card current = new Card(titleKey, keys,
                previous != null && previous.showingOriginal);
        CARDS.put(cardIdentity, current);
        return current;
    }

    static synchronized Card forKey(String key) {
        if (!HookBridge.isCardKey(key)) return null;
        Card card = CARDS.get(HookBridge.cardIdentityOf(key));
        return card != null && card.active && card.keys.contains(key) ? card : null;
    }

    static synchronized boolean canReplay(String key, String cardIdentity) {
        return key != null && key.equals(cardIdentity) && forKey(key) != null;
    }

    /**
     * Keeps the entry in place, so a later bind still inherits its showingOriginal value.
     */
    static synchronized void invalidate(String cardIdentity) {
        Card card = CARDS.get(cardIdentity);
        if (card != null) card.active = false;
    }

    static synchronized Card toggle(String key) {
        Card card = forKey(key);
        // Non-title keys of an active card return null and leave the view unchanged.
        if (card == null || !key.equals(card.titleKey)) return null;
        card.showingOriginal = !card.showingOriginal;
        return card;
    }

    static synchronized void clear() { CARDS.clear(); }
}
