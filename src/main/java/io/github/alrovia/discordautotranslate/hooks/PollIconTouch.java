/*
 * Makes inline icon spans in a poll question tappable through a touch listener on its TextView.
 * attach replaces any earlier listener and installs one only when the text contains an
 * InlineIconSpan. A weak map tracks the attached views so that detach and detachAll can remove
 * them. A press on DOWN is recorded only over an icon that has exactly one clickable span, and the
 * click fires on UP only if the finger is still over that same span.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class PollIconTouch implements View.OnTouchListener {
    /**
     * Weak keys let discarded views drop out without an explicit detach. Every access locks the
     * map itself.
     */
    private static final Map<TextView, PollIconTouch> ATTACHED = new WeakHashMap<>();
    private ClickableSpan pressed;

    static void attach(TextView view, Spanned text) {
        detach(view);
        if (text.getSpans(0, text.length(), InlineIconSpan.class).length == 0) return;
        PollIconTouch touch = new PollIconTouch();
        synchronized (ATTACHED) {
            ATTACHED.put(view, touch);
        }
        view.setOnTouchListener(touch);
    }

    static void detach(TextView view) {
        PollIconTouch touch;
        synchronized (ATTACHED) {
            touch = ATTACHED.remove(view);
        }
        if (touch != null) {
            touch.pressed = null;
            view.setOnTouchListener(null);
        }
    }

    static boolean hasAttachments() {
        synchronized (ATTACHED) {
            return !ATTACHED.isEmpty();
        }
    }

    static void detachAll() {
        List<TextView> views;
        synchronized (ATTACHED) {
            // Keys are copied under the lock and detached afterwards, because detach removes
            // entries and would otherwise modify the map during iteration.
            views = new ArrayList<>(ATTACHED.keySet());
        }
        for (TextView view : views) {
            if (view != null) {
                detach(view);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try (HookRuntime.Lease lease = HookRuntime.enter()) {
            if (lease == null) {
                return false;
            }
            TextView textView = (TextView) view;
            // DOWN is consumed only when it lands on an icon link. Otherwise the view handles the
            // gesture itself, and the events that follow pass through.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = hit(textView, event);
                return pressed != null;
            }
            if (pressed == null) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                ClickableSpan active = pressed;
                pressed = null;
                if (active == hit(textView, event)) active.onClick(view);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = null;
            return true;
        }
    }

    private static ClickableSpan hit(TextView view, MotionEvent event) {
        Layout layout = view.getLayout();
        CharSequence text = view.getText();
        if (layout == null || !(text instanceof Spanned)) return null;
        // Converts the touch to layout coordinates. For example, a touch at x=50 with 10 px of
        // left padding and no scroll lands at 40.
        float x = event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
        float y = event.getY() - view.getTotalPaddingTop() + view.getScrollY();
        if (y < 0 || y >= layout.getHeight()) return null;
        int line = layout.getLineForVertical((int) y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        Spanned spanned = (Spanned) text;
        for (InlineIconSpan icon : spanned.getSpans(layout.getLineStart(line), layout.getLineEnd(line),
                InlineIconSpan.class)) {
            int start = spanned.getSpanStart(icon);
            int end = spanned.getSpanEnd(icon);
            float left = layout.getPrimaryHorizontal(start);
            float right = layout.getPrimaryHorizontal(end);
            // min and max cover right-to-left lines, where the end offset lies left of the start.
            // The first icon covering x decides the result, and it yields a link only if exactly
            // one ClickableSpan overlaps it.
            if (x < Math.min(left, right) || x > Math.max(left, right)) continue;
            ClickableSpan[] links = spanned.getSpans(start, end, ClickableSpan.class);
            return links.length == 1 ? links[0] : null;
        }
        return null;
    }
}
