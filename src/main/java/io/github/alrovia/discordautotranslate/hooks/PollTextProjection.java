/*
 * Chooses the poll text to show: the stored translation only when the card is not showing
 * originals and the state is translated with text, otherwise the original.
 */
package io.github.alrovia.discordautotranslate.hooks;

import io.github.alrovia.discordautotranslate.core.StateStore;

final class PollTextProjection {
    private PollTextProjection() {
    }

    static String display(String original, StateStore.Entry state, CardState.Card card) {
        return card == null || card.showingOriginal() || state == null
                || state.status != StateStore.Status.TRANSLATED || state.translatedText == null
                ? original : state.translatedText;
    }
}
