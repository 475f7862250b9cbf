/*
 * Appends a translation status icon and its click span to a rendered message's
 * SpannableStringBuilder. Callers open a HostScope for each render host with enterHost or
 * enterCardHost, and scopes are chained per thread through a thread-local. inject reads the
 * current scope, resolves the message id through HookBridge, takes the state from StateStore or
 * CardState, and appends only when every check passes. Each rejection returns the rendered object
 * unchanged and logs once, and closing a scope restores the previous one.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;

import io.github.alrovia.discordautotranslate.core.ModuleResources;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.StateStore;
import io.github.alrovia.discordautotranslate.core.TextExtractor;

import java.util.List;

/** Injects the inline status icon into rendered message text. */
public final class InlineIconInjector {
    /**
     * The no-break space carries the icon span; the zero-width no-break space appended before it
     * widens the tap area by one character.
     */
    private static final String PLACEHOLDER = "\u00A0";
    private static final String CLICK_LEAD = "\uFEFF";
    /**
     * Per-thread, so renders on different threads never see each other's host; each scope links to
     * the one it replaced.
     */
    private static final ThreadLocal<HostScope> CURRENT_HOST = new ThreadLocal<>();

    private InlineIconInjector() {
    }

    static HostScope enterHost(View host, String iconKey) {
        if (host != null) InlineIconSpan.stopForHost(host);
        HostScope scope = new HostScope(host, iconKey, CURRENT_HOST.get());
        CURRENT_HOST.set(scope);
        return scope;
    }

    static HostScope enterCardHost(View host, String iconKey,
            List<?> contents, List<String> messageIds) {
        // Contents and ids are matched by index, so the two lists must be the same length.
        if (contents.size() != messageIds.size()) throw new IllegalArgumentException("Invalid card binding");
        if (host != null) InlineIconSpan.stopForHost(host);
        HostScope scope = new HostScope(host, iconKey, CURRENT_HOST.get(), contents, messageIds);
        CURRENT_HOST.set(scope);
        return scope;
    }

    static HostScope currentHost() {
        return CURRENT_HOST.get();
    }

    public static Object inject(Object message, Object rendered, Object renderer,
            ClassLoader classLoader, TextExtractor.Result extraction) {
        try {
            HostScope host = CURRENT_HOST.get();
            View view = host == null ? null : host.view;
            if (view == null) {
                ProjectLog.warnOnce("icon.noHost", "icon injection skipped: no active render host");
                return rendered;
            }
            // The renderer must itself be a Context, and the result must be a
            // SpannableStringBuilder because spans are added to it in place.
            Context context = renderer instanceof Context ? (Context) renderer : null;
            if (!(rendered instanceof SpannableStringBuilder) || context == null) {
                ProjectLog.warnOnce("icon.invalidResult", "icon injection skipped: invalid result/context renderedClass="
                        + (rendered == null ? "null" : rendered.getClass().getName())
                        + " contextValid=" + (context != null));
                return rendered;
            }
            String messageId = HookBridge.get().resolveMessageId(message);
            // allows rejects a null id and, in a card scope, any card key other than cardIconKey
            // or any key after the card's icon is already placed.
            if (!host.allows(messageId)
                    || !HookBridge.get().scopeAllowsDisplay(messageId)) {
                ProjectLog.warnOnce("icon.noMessageIdentity",
                        "icon injection skipped: message identity not resolved");
                return rendered;
            }
            StateStore.Entry entry = StateStore.get().peek(messageId);
            CardState.Card card = HookBridge.isCardKey(messageId)
                    ? CardState.forKey(messageId) : null;
            // A card key gets an icon only when it is the card's title key.
            if (HookBridge.isCardKey(messageId)
                    && (card == null || !messageId.equals(card.titleKey))) return rendered;
            // A plain message needs a StateStore entry; a card takes its state from CardState
            // instead.
            if (card == null && entry == null) {
                ProjectLog.warnOnce("icon.noState", "icon injection skipped: no translation state exists");
                return rendered;
            }
            StateStore.Status status;
            boolean original;
            if (card == null) {
                status = entry.status;
                original = entry.showingOriginal;
            } else {
                status = card.status();
                original = card.showingOriginal();
            }
            if (status == StateStore.Status.IDLE) {
                ProjectLog.infoOnce("icon.idle", "icon injection skipped: translation state is IDLE");
                return rendered;
            }
            if (extraction == null || extraction.textNodeCount == 0) {
                ProjectLog.infoOnce("icon.noTextNodes", "icon injection skipped: no extractable text nodes");
                return rendered;
            }
            SpannableStringBuilder builder = (SpannableStringBuilder) rendered;
            // Empty text or an existing InlineIconSpan returns unchanged, so rendering the same
            // builder again never adds a second icon.
            if (builder.length() == 0 || hasIcon(builder)) return rendered;
            Drawable icon = iconFor(context, status);
            icon = InlineIconSpan.tintForState(icon, status, original);
            InlineIconSpan span = InlineIconSpan.create(icon,
                    context.getResources().getDisplayMetrics().density, status);
            if (span == null) {
                ProjectLog.warnOnce("icon.spanCreation", "icon injection skipped: icon span creation failed");
                return rendered;
            }
            // Both the click span and a native binding for the view are required; without either
            // the text stays without an icon.
            Object clickSpan = IconClickSpanFactory.create(classLoader, messageId);
            if (clickSpan == null) {
                ProjectLog.warnOnce("icon.clickCreation",
                        "icon injection rejected: click span unavailable");
                return rendered;
            }
            if (!RerenderRegistry.hasNativeBinding(view)) {
                ProjectLog.warnOnce("icon.nativeBinding.missing",
                        "icon injection rejected: native binding unavailable");
                return rendered;
            }
            span.ownText(builder, clickSpan);
            // E.g. text of length 10: the lead sits at 10 and the placeholder at 11 to 12, and
            // clickRange gives 10 to 12 so tapping either character triggers the click.
            builder.append(CLICK_LEAD);
            int start = builder.length();
            builder.append(PLACEHOLDER);
            int end = start + PLACEHOLDER.length();
            builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int[] clickRange = InlineIconGeometry.clickRange(start, end);
            builder.setSpan(clickSpan, clickRange[0], clickRange[1],
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.bindHost(view);
            // For a card this marks the icon as placed, so later text of the same card is refused
            // by allows.
            host.recordInjection(messageId);
            ProjectLog.infoOnce("icon.injected", "translation icon injected successfully");
            return builder;
        } catch (Throwable ex) {
            ProjectLog.warnOnce("icon.exception", "icon injection failed with " + ex.getClass().getName());
            return rendered;
        }
    }

    private static boolean hasIcon(SpannableStringBuilder builder) {
        return builder.getSpans(0, builder.length(), InlineIconSpan.class).length > 0;
    }

    static Drawable iconFor(Context context, StateStore.Status status) {
        switch (status) {
            case TRANSLATING: return ModuleResources.progressIcon(context);
            case FAILED: return ModuleResources.errorIcon(context);
            default: return ModuleResources.translateIcon(context);
        }
    }

    /**
     * One render-host scope; the previous links form a per-thread stack that close unwinds.
     */
    static final class HostScope implements AutoCloseable {
        final View view;
        final String cardIconKey;
        private final HostScope previous;
        private final List<?> cardContents;
        private final List<String> cardKeys;
        private boolean cardIconInjected;

        HostScope(View view, String cardIconKey, HostScope previous) {
            this(view, cardIconKey, previous, null, null);
        }

        HostScope(View view, String cardIconKey, HostScope previous,
                List<?> cardContents, List<String> cardKeys) {
            this.view = view;
            this.cardIconKey = cardIconKey;
            this.previous = previous;
            this.cardContents = cardContents;
            this.cardKeys = cardKeys;
        }

        boolean ownsCardIdentity() { return cardContents != null; }

        /**
         * Only valid when ownsCardIdentity is true; matches content by identity and returns the id
         * at the same index, or null.
         */
        String messageIdOf(Object content) {
            for (int i = 0; i < cardContents.size(); i++) {
                if (cardContents.get(i) == content) return cardKeys.get(i);
            }
            return null;
        }

        boolean allows(String key) {
            if (key == null) return false;
            if (!HookBridge.isCardKey(key)) return true;
            // E.g. with cardIconKey K, allows(K) is true until recordInjection(K) runs, then
            // false.
            return !cardIconInjected && key.equals(cardIconKey);
        }

        void recordInjection(String key) {
            if (HookBridge.isCardKey(key)) {
                cardIconInjected = true;
            }
        }

        @Override public void close() {
            if (view != null) InlineIconSpan.finishBinding(view);
            // The outermost scope removes the thread-local entry so the thread keeps no reference
            // to the view.
            if (previous == null) CURRENT_HOST.remove();
            else CURRENT_HOST.set(previous);
        }
    }
}
