/*
 * An ImageSpan that draws a tinted status icon inline in message text and, for a span created with
 * the TRANSLATING status, rotates it by invalidating the TextViews that show it once per animation
 * frame. Host views are bound to spans through a static weak map under a lock, so a host maps to
 * one span at a time, and binding a new span tears down the one it replaces. A self-reposting
 * ticker drives the rotation; it starts on bind or reattach and stops on detach or terminate.
 * finishBinding unregisters hosts whose icon has disappeared, and resetAll tears every binding
 * down on the main thread and verifies that no icon remains.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Scheduler;
import io.github.alrovia.discordautotranslate.core.StateStore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Inline status icon span that spins while a translation is in progress.
 */
public final class InlineIconSpan extends ImageSpan {

    /**
     * Sizes in dp, converted to pixels once in the constructor using the display density;
     * MIN_TAP_DP is passed with the leading gap and icon size to compute the trailing gap.
     */
    private static final int ICON_DP = 18;
    private static final int LEADING_GAP_DP = 3;
    private static final int MIN_TAP_DP = 32;
    /**
     * Tint colors picked by tintForState per status; the first two split the default case on
     * showingOriginal.
     */
    private static final int COLOR_ORIGINAL = 0xFF72767D;
    private static final int COLOR_TRANSLATED = 0xFF5865F2;
    private static final int COLOR_TRANSLATING = 0xFFB9BBBE;
    private static final int COLOR_FAILED = 0xFFED4245;
    /**
     * Length of one full turn; startSpin also uses it to turn a saved angle back into elapsed
     * time.
     */
    private static final long SPIN_DURATION_MS = 900L;
    /**
     * Limits on the tree walk in collectTextViews; passing any of them marks the target list
     * incomplete.
     */
    private static final int HOST_VIEW_MAX_COUNT = 2048;
    private static final int SPIN_TARGET_MAX_COUNT = 512;
    private static final int SPIN_TARGET_MAX_DEPTH = 16;

    /**
     * Host-to-span bindings with weak keys, so a host that is no longer referenced drops out;
     * every access holds BOUND_LOCK.
     */
    private static final Map<View, InlineIconSpan> BOUND = new WeakHashMap<>();
    private static final Object BOUND_LOCK = new Object();

    private final int iconPx;
    private final int leadingGapPx;
    private final int trailingGapPx;
    private final boolean spinning;
    /**
     * TextViews redrawn on each tick, held weakly: the host itself if it is a TextView, otherwise
     * its descendant TextViews.
     */
    private final List<WeakReference<TextView>> spinTargets = new ArrayList<>();

    /**
     * Set false when the walk hit a limit or the shadow getter failed; finishBinding then keeps
     * the binding, and resetAll preserves the host and requires completeness afterwards.
     */
    private boolean targetsComplete = true;
    private int visitedViews;
    private WeakReference<View> host;
    private WeakReference<TextView> shadowTarget;
    private WeakReference<Spannable> injectedText;
    private Object clickSpan;

    /**
     * active means spinning is wanted, running means a ticker is currently scheduled, and angle is
     * the rotation that draw reads.
     */
    private volatile boolean active;
    private volatile boolean running;
    private volatile float angle;
    private volatile long spinStartMs;
    private volatile Runnable ticker;
    /**
     * Detach only clears running; a queued tick then stops itself on the attach check, and
     * reattach builds a new ticker through startSpin.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            if (active) startSpin();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            running = false;
        }
    };

    /**
     * spinning is fixed from the status at creation, so a span never switches between static and
     * spinning.
     */
    private InlineIconSpan(Drawable drawable, float density, StateStore.Status status) {
        super(drawable);
        iconPx = InlineIconGeometry.dpToPx(ICON_DP, density);
        leadingGapPx = InlineIconGeometry.dpToPxAllowZero(LEADING_GAP_DP, density);
        trailingGapPx = InlineIconGeometry.trailingGapForTapTarget(
                leadingGapPx,
                iconPx,
                InlineIconGeometry.dpToPx(MIN_TAP_DP, density),
                InlineIconGeometry.dpToPxAllowZero(1, density));
        spinning = status == StateStore.Status.TRANSLATING;
    }

    /**
     * Returns null rather than throwing when the drawable or status is missing, so callers must
     * check the result.
     */
    static InlineIconSpan create(Drawable drawable, float density, StateStore.Status status) {
        return drawable == null || status == null
                ? null
                : new InlineIconSpan(drawable, density, status);
    }

    /**
     * Returns a tinted copy, or null after logging once per failure kind if the source cannot be
     * duplicated or tinted.
     */
    static Drawable tintForState(Drawable source, StateStore.Status status, boolean showingOriginal) {
        if (source == null) return null;
        final Drawable drawable;
        try {
            Drawable.ConstantState state = source.getConstantState();
            if (state == null) {
                ProjectLog.warnOnce("icon.constantState.missing",
                        "icon duplication rejected: ConstantState missing");
                return null;
            }
            // mutate keeps the tint on this copy instead of the constant state shared with the
            // source drawable.
            drawable = state.newDrawable().mutate();
        } catch (Throwable throwable) {
            ProjectLog.warnOnce("icon.copy.failed",
                    "icon duplication failed error=" + throwable.getClass().getSimpleName());
            return null;
        }
        final int color;
        // status must not be null here, since switching on a null enum throws.
        switch (status) {
            case TRANSLATING: color = COLOR_TRANSLATING; break;
            case FAILED: color = COLOR_FAILED; break;
            // For example, TRANSLATED with showingOriginal true gets COLOR_ORIGINAL, with false
            // COLOR_TRANSLATED.
            default: color = showingOriginal ? COLOR_ORIGINAL : COLOR_TRANSLATED; break;
        }
        try {
            drawable.setTint(color);
            return drawable;
        } catch (Throwable throwable) {
            ProjectLog.warnOnce("icon.tint.failed",
                    "icon tint failed error=" + throwable.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Registers first, then tears down any span this host was bound to before, then collects
     * targets; only a spinning span goes on to listen for attach changes and start the ticker.
     */
    void bindHost(View hostView) {
        if (hostView == null) return;
        InlineIconSpan replacedSpan;
        synchronized (BOUND_LOCK) {
            replacedSpan = BOUND.put(hostView, this);
        }
        // The identity check keeps a rebind of the same span to the same host from terminating
        // itself.
        if (replacedSpan != null && replacedSpan != this) {
            replacedSpan.terminate();
            replacedSpan.clearShadowSpans();
        }
        host = new WeakReference<>(hostView);
        collectSpinTargets(hostView);
        // Static spans stay registered, so stopForHost and resetAll can still clean them up, but
        // they never schedule a ticker.
        if (!spinning) return;
        active = true;
        // A rebind to the same host must not register the listener a second time.
        hostView.removeOnAttachStateChangeListener(attachListener);
        hostView.addOnAttachStateChangeListener(attachListener);
        startSpin();
    }

    /**
     * Records the buffer and its companion click span so clearInjectedBuffer can later remove
     * both; the weak reference does not keep the text alive.
     */
    void ownText(Spannable text, Object clickSpan) {
        this.clickSpan = clickSpan;
        injectedText = new WeakReference<>(text);
    }

    static boolean ownsHost(View hostView) {
        synchronized (BOUND_LOCK) {
            return BOUND.containsKey(hostView);
        }
    }

    /**
     * Clears all collection state before each walk; finishBinding and resetAll call this again to
     * refresh the targets.
     */
    private void collectSpinTargets(View hostView) {
        spinTargets.clear();
        targetsComplete = true;
        visitedViews = 0;
        shadowTarget = null;
        // A TextView host is walked no further; its only extra target is the optional shadow view.
        if (hostView instanceof TextView) {
            spinTargets.add(new WeakReference<>((TextView) hostView));
            collectShadow(hostView);
            return;
        }
        collectTextViews(hostView, 0);
    }

    /**
     * Only when the host's class name equals target.class in the "message.render" hook does it
     * call the no-argument getter named by shadowViewGetter; any failure, including a non-TextView
     * result, marks targets incomplete instead of aborting the bind.
     */
    private void collectShadow(View hostView) {
        HookConfiguration configuration = HookConfiguration.activeConfiguration();
        JSONObject hook = configuration == null ? null : configuration.hook("message.render");
        JSONObject target = hook == null ? null : hook.optJSONObject("target");
        if (target == null) return;
        if (!hostView.getClass().getName().equals(target.optString("class"))) return;
        try {
            // getString throws when the key is absent, which the catch below turns into an
            // incomplete target list.
            String method = hook.getString("shadowViewGetter");
            Method shadowGetter = hostView.getClass().getDeclaredMethod(method);
            shadowGetter.setAccessible(true);
            Object value = shadowGetter.invoke(hostView);
            if (!(value instanceof TextView)) {
                throw new IllegalStateException("Native shadow text owner unavailable");
            }
            shadowTarget = new WeakReference<>((TextView) value);
            spinTargets.add(shadowTarget);
        } catch (Exception exception) {
            targetsComplete = false;
            ProjectLog.warnOnce("icon.shadow.failed",
                    "native shadow capture failed error=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Removes this span's own injected spans, then every InlineIconSpan and its click span found
     * in the shadow view's text; throws if that text holds icons but is not Spannable.
     */
    private void clearShadowSpans() {
        clearInjectedBuffer();
        TextView shadow = shadowTarget == null ? null : shadowTarget.get();
        if (shadow == null || !(shadow.getText() instanceof Spanned)) return;
        Spanned spanned = (Spanned) shadow.getText();
        InlineIconSpan[] spans = spanned.getSpans(0, spanned.length(), InlineIconSpan.class);
        if (spans.length == 0) return;
        if (!(shadow.getText() instanceof Spannable)) {
            throw new IllegalStateException("Native shadow spans are immutable");
        }
        Spannable text = (Spannable) shadow.getText();
        for (InlineIconSpan span : spans) {
            span.clearInjectedBuffer();
            if (span.clickSpan != null) text.removeSpan(span.clickSpan);
            text.removeSpan(span);
        }
    }

    /**
     * Does nothing once the buffer recorded by ownText has been collected.
     */
    private void clearInjectedBuffer() {
        Spannable text = injectedText == null ? null : injectedText.get();
        if (text == null) return;
        if (clickSpan != null) text.removeSpan(clickSpan);
        text.removeSpan(this);
    }

    /**
     * Depth-first walk from the host at depth 0, counting each call as one visited view; with a
     * limit of 16, reaching a view at depth 17 ends the walk as incomplete, and every later call
     * returns at once.
     */
    private void collectTextViews(View view, int depth) {
        if (!targetsComplete) return;
        if (depth > SPIN_TARGET_MAX_DEPTH
                || ++visitedViews > HOST_VIEW_MAX_COUNT
                || spinTargets.size() >= SPIN_TARGET_MAX_COUNT) {
            targetsComplete = false;
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            // TextViews are added and still recursed into, which counts them toward the visit
            // limit.
            if (child instanceof TextView) {
                spinTargets.add(new WeakReference<>((TextView) child));
            }
            collectTextViews(child, depth + 1);
        }
    }

    /**
     * Also prunes cleared references, so the list shrinks as target views are collected.
     */
    private void invalidateSpinTargets() {
        for (Iterator<WeakReference<TextView>> iterator = spinTargets.iterator(); iterator.hasNext();) {
            TextView target = iterator.next().get();
            if (target == null) {
                iterator.remove();
            } else {
                target.invalidate();
            }
        }
    }

    /**
     * A second call while running or inactive does nothing, and a detached host defers the start
     * to the attach listener.
     */
    private void startSpin() {
        if (running || !active) return;
        View hostView = host == null ? null : host.get();
        if (hostView == null || !hostView.isAttachedToWindow()) return;
        running = true;
        // Resume from the current angle instead of restarting at zero
        long elapsed = (long) (angle / 360f * SPIN_DURATION_MS);
        spinStartMs = SystemClock.uptimeMillis() - elapsed;
        // A fresh Runnable per start gives onTick an identity to check, so a tick left over from
        // an earlier start ends itself.
        ticker = new Runnable() {
            @Override
            public void run() {
                onTick(this);
            }
        };
        hostView.postOnAnimation(ticker);
    }

    /**
     * Each frame recomputes the angle from time since spinStartMs, redraws the targets and reposts
     * itself; it clears running and stops when inactive, when the host is gone or when it is
     * detached.
     */
    private void onTick(Runnable task) {
        if (ticker != task) return;
        View hostView = host == null ? null : host.get();
        if (!active || hostView == null) {
            running = false;
            return;
        }
        if (!hostView.isAttachedToWindow()) {
            running = false;
            return;
        }
        angle = InlineIconGeometry.angleForElapsed(SystemClock.uptimeMillis() - spinStartMs, SPIN_DURATION_MS);
        invalidateSpinTargets();
        hostView.postOnAnimation(task);
    }

    /**
     * Clears the flags and ticker before touching the view, so any tick already queued sees the
     * mismatch; dropping host keeps startSpin from resuming, while the map entry stays for the
     * caller to remove.
     */
    private void terminate() {
        active = false;
        running = false;
        Runnable task = ticker;
        ticker = null;
        View hostView = host == null ? null : host.get();
        host = null;
        if (hostView == null) return;
        if (task != null) {
            hostView.removeCallbacks(task);
        }
        hostView.removeOnAttachStateChangeListener(attachListener);
    }

    /**
     * Stops and strips the icon but leaves the map entry, so ownsHost still reports true
     * afterwards.
     */
    public static void stopForHost(View hostView) {
        InlineIconSpan span;
        synchronized (BOUND_LOCK) {
            span = BOUND.get(hostView);
        }
        if (span == null) return;
        span.terminate();
        span.clearShadowSpans();
    }

    /**
     * Keeps the binding while the walk is incomplete or any target still shows an InlineIconSpan;
     * otherwise stops the span and unregisters it.
     */
    static void finishBinding(View hostView) {
        InlineIconSpan span;
        synchronized (BOUND_LOCK) {
            span = BOUND.get(hostView);
        }
        if (span == null) return;
        span.collectSpinTargets(hostView);
        if (!span.targetsComplete || span.hasLiveIcon()) return;
        span.terminate();
        synchronized (BOUND_LOCK) {
            // The two-argument remove only drops the entry if it still maps to this span, so a
            // newer binding made meanwhile survives.
            BOUND.remove(hostView, span);
        }
    }

    /**
     * Matches any InlineIconSpan in a target's text, not only this instance.
     */
    private boolean hasLiveIcon() {
        for (WeakReference<TextView> reference : spinTargets) {
            TextView candidate = reference.get();
            if (candidate == null) continue;
            CharSequence text = candidate.getText();
            if (text instanceof Spanned
                    && ((Spanned) text).getSpans(0, text.length(), InlineIconSpan.class).length != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at once when nothing is bound or attached; otherwise returns the result of
     * running cleanup on the main thread within timeoutMs.
     */
    public static boolean resetAll(long timeoutMs) {
        synchronized (BOUND_LOCK) {
            if (BOUND.isEmpty() && !PollIconTouch.hasAttachments()) return true;
        }
        return Scheduler.MainThread.runAndAwait(() -> {
            final Map<View, InlineIconSpan> snapshot;
            synchronized (BOUND_LOCK) {
                // Copied under the lock so terminate and span removal run without holding
                // BOUND_LOCK.
                snapshot = new IdentityHashMap<>(BOUND);
            }
            Set<View> preservedHosts = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Map.Entry<View, InlineIconSpan> entry : snapshot.entrySet()) {
                InlineIconSpan span = entry.getValue();
                span.terminate();
                // Checked after terminate but before clearing shadow spans, so hosts still showing
                // an icon are handed to restoreNativeHosts as preserved.
                if (!span.targetsComplete || span.hasLiveIcon()) preservedHosts.add(entry.getKey());
                span.clearShadowSpans();
            }
            PollIconTouch.detachAll();
            RerenderRegistry.restoreNativeHosts(preservedHosts);
            // Re-walks each host after restoration and throws if any icon remains or a walk is
            // incomplete; BOUND is cleared only when every host passes.
            for (Map.Entry<View, InlineIconSpan> entry : snapshot.entrySet()) {
                InlineIconSpan span = entry.getValue();
                span.collectSpinTargets(entry.getKey());
                if (span.targetsComplete && !span.hasLiveIcon()) continue;
                throw new IllegalStateException("Native icon cleanup incomplete");
            }
            synchronized (BOUND_LOCK) {
                BOUND.clear();
            }
        }, timeoutMs);
    }

    /**
     * The width depends only on the precomputed gaps and icon size; metrics are left unchanged, so
     * line height comes from the surrounding text.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
        return InlineIconGeometry.spanWidth(leadingGapPx, iconPx, trailingGapPx);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Centers the icon on the text's ascent and descent around baseline y rather than on the
        // line's top and bottom.
        int centerY = InlineIconGeometry.verticalCenter(y, metrics.ascent, metrics.descent);
        int left = InlineIconGeometry.iconLeft(Math.round(x), leadingGapPx);
        int iconTop = InlineIconGeometry.iconTop(centerY, iconPx);

        drawable.setBounds(left, iconTop, left + iconPx, iconTop + iconPx);
        // Rotates about the icon's center; at angle 0 or for a static span the save and restore
        // are skipped.
        boolean rotate = spinning && angle != 0f;
        if (rotate) {
            canvas.save();
            canvas.rotate(angle, left + iconPx / 2f, iconTop + iconPx / 2f);
        }
        drawable.draw(canvas);
        if (rotate)
            canvas.restore();
    }
}
