/*
 * Forces a chat message row to re-render by driving the host app's RecyclerView internals through
 * reflection. Every class, field and method name is resolved by semantic name from the active
 * HookConfiguration. postInvalidateRow drops duplicate requests per key, posts the work through
 * RenderDispatcher, and on the posted run checks the epoch and that the view still shows the same
 * message before calling invalidateRow. invalidateRow finds the inner content recycler and holder
 * and the outer message row holder, clears the content bind cache, notifies both adapters, flushes
 * pending updates when allowed, and requests layout up the ancestor chain. reset bumps the epoch
 * so earlier posts do nothing.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.view.View;
import android.view.ViewParent;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RowRefresher {
    /**
     * Incremented only by reset; each posted refresh captures it and runs only if it is still
     * unchanged, and volatile makes the latest value visible to the posted runnable.
     */
    private static volatile long epoch;
    /**
     * Keys of refreshes that have been posted but have not yet run; a request whose key is already
     * here is dropped because the pending run will cover it.
     */
    private static final Set<String> PENDING_ROW_REFRESH = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private RowRefresher() {}

    /**
     * Stale runnables return at the epoch check without removing their keys, so the clear here is
     * what frees those keys for new requests.
     */
    static void reset() {
        epoch++;
        PENDING_ROW_REFRESH.clear();
    }

    static void postInvalidateRow(BoundIdLookup lookup, String boundId, View view) {
        if (view == null) return;
        // Without a bound id the key is the view's identity hash in hex, e.g. a hash of 255 gives
        // "ff", so unbound requests are deduplicated per view instance rather than per message.
        final String key = boundId != null ? boundId : Integer.toHexString(System.identityHashCode(view));
        if (!PENDING_ROW_REFRESH.add(key)) return;
        // Captured before posting so that a reset between scheduling and running can be detected.
        final long scheduledEpoch = epoch;
        // If post reports failure the runnable will not run, so the key is removed here; otherwise
        // it would stay pending and block every later request with the same key.
        if (!RenderDispatcher.post(() -> {
            // Drop refreshes scheduled before the last reset.
            if (scheduledEpoch != epoch) return;
            // Rechecked at run time because the view can be bound to another message between
            // posting and running; in that case the key is cleared and nothing is refreshed.
            String current = lookup.boundIdOf(view);
            if (boundId != null && !RerenderRegistry.stillBound(boundId, current)) {
                PENDING_ROW_REFRESH.remove(key);
                return;
            }
            // The key is removed before refreshing so a request arriving during or after this
            // refresh is posted again instead of being dropped.
            PENDING_ROW_REFRESH.remove(key);
            invalidateRow(lookup, boundId, view);
        })) {
            PENDING_ROW_REFRESH.remove(key);
        }
    }

    /**
     * Returns true only when the outer row adapter was notified; each lookup failure is logged by
     * reason and returns false, and postInvalidateRow ignores the result.
     */
    private static boolean invalidateRow(BoundIdLookup lookup, String boundId, View view) {
        if (view == null) return false;
        String current = lookup.boundIdOf(view);
        if (boundId != null && !RerenderRegistry.stillBound(boundId, current)) {
            reportRowRefreshFailure("boundMessageMismatch");
            return false;
        }
        try {
            // The nearest RecyclerView ancestor is taken as the content recycler, and the holder
            // found in it must have the view inside its itemView.
            ViewParent contentRv = findRecyclerView(view);
            if (contentRv == null) { reportRowRefreshFailure("contentRecycler"); return false; }
            Object contentHolder = findContainingViewHolder(contentRv, view);
            if (contentHolder == null) { reportRowRefreshFailure("contentHolder"); return false; }
            if (!ownsContentView(contentHolder, view)) {
                reportRowRefreshFailure("contentOwnership");
                return false;
            }
            // Names are read from the active configuration on every call; a null name makes the
            // value that depends on it null, which then fails the checks below.
            String rvGetAdapter = configuredAccessor("RecyclerView", "getAdapter");
            String holderGetBindingPosition = configuredAccessor("RecyclerViewViewHolder", "getBindingAdapterPosition");
            String holderGetAbsolutePosition = configuredAccessor("RecyclerViewViewHolder", "getAbsoluteAdapterPosition");
            String holderRecyclerViewField = configuredField("RecyclerViewViewHolder", "recyclerView");
            String holderBindingAdapterField = configuredField("RecyclerViewViewHolder", "bindingAdapter");
            Object contentAdapter = rvGetAdapter == null ? null : Reflect.call(findInheritedMethod(contentRv.getClass(), rvGetAdapter, 0), contentRv);
            String messageType = configuredType("MessageView");
            // The MessageView ancestor is the outer row's item view: its holder is read from its
            // layout params, and that holder's recyclerView field gives the outer recycler.
            View messageView = findAncestorView(view, messageType);
            Object rowHolder = messageView == null ? null : holderFromItemView(messageView);
            Object rowRv = holderRecyclerViewField == null ? null : Reflect.getField(rowHolder, holderRecyclerViewField);
            if (contentAdapter == null || rowHolder == null || !(rowRv instanceof ViewParent)) {
                // The reason is chosen in order: a missing content adapter first, then a missing
                // row holder, otherwise a row recycler that is not a ViewParent.
                reportRowRefreshFailure(contentAdapter == null ? "contentAdapter" : rowHolder == null ? "messageRowHolder" : "rowRecycler");
                return false;
            }
            Object rowAdapter;
            try {
                rowAdapter = rvGetAdapter == null ? null
                        : Reflect.call(findInheritedMethod(rowRv.getClass(), rvGetAdapter, 0), rowRv);
            } catch (Throwable e) {
                return false;
            }
            String holderItemViewField = configuredField("RecyclerViewViewHolder", "itemView");
            Object rowItemView = holderItemViewField == null ? null : Reflect.getField(rowHolder, holderItemViewField);
            // The holder's itemView must be exactly messageView, so a holder taken from layout
            // params that now belongs to a different item is rejected.
            if (rowAdapter == null || rowItemView != messageView) {
                reportRowRefreshFailure(rowAdapter == null ? "rowAdapter" : "messageViewItem");
                return false;
            }

            Object bindingPosition = holderGetBindingPosition == null ? null
                    : Reflect.call(findInheritedMethod(rowHolder.getClass(), holderGetBindingPosition, 0), rowHolder);
            Object absolutePosition = holderGetAbsolutePosition == null ? null
                    : Reflect.call(findInheritedMethod(rowHolder.getClass(), holderGetAbsolutePosition, 0), rowHolder);
            Object holderAdapter = holderBindingAdapterField == null ? null : Reflect.getField(rowHolder, holderBindingAdapterField);
            // Each position defaults to -1 when its accessor name is missing or the call does not
            // return an Integer.
            int rowPosition = bindingPosition instanceof Integer ? (Integer) bindingPosition : -1;
            int stablePosition = absolutePosition instanceof Integer ? (Integer) absolutePosition : -1;
            // A non-negative absolute position wins. Otherwise the binding position is kept only
            // if the holder's bindingAdapter field is the same object as the outer recycler's
            // adapter. E.g. absolute -1 with binding 4 gives 4 when the adapters match, and -1
            // (invalidRowPosition) when they differ.
            if (stablePosition >= 0) {
                rowPosition = stablePosition;
            } else if (holderAdapter != rowAdapter) {
                rowPosition = -1;
            }
            if (rowPosition < 0) { reportRowRefreshFailure("invalidRowPosition"); return false; }

            // Nulls the content holder's configured bindCache field before the notifications; a
            // false result is only logged and does not stop the refresh.
            boolean contentBindCacheCleared = invalidateMessageContentBindCache(contentHolder);
            ProjectLog.info("row refresh content bind cache cleared=" + contentBindCacheCleared
                    + " holderClass=" + contentHolder.getClass().getName());

            Object contentBindingPosition = holderGetBindingPosition == null ? null
                    : Reflect.call(findInheritedMethod(contentHolder.getClass(), holderGetBindingPosition, 0), contentHolder);
            int contentPosition = contentBindingPosition instanceof Integer ? (Integer) contentBindingPosition : -1;
            // The content adapter is notified only for a valid position and its failure is only
            // logged; the row notification below alone decides success.
            boolean contentNotified = contentPosition >= 0 && notifyAdapterItemChanged(contentAdapter, contentPosition);
            if (contentPosition >= 0 && !contentNotified) reportRowRefreshFailure("notifyContentItemChanged");
            boolean notified = notifyAdapterItemChanged(rowAdapter, rowPosition);
            if (!notified) { reportRowRefreshFailure("notifyRowItemChanged"); return false; }
            ProjectLog.info("row refresh adapters notified content=" + contentNotified + " row=" + notified);
            // The content recycler is flushed only if it was notified, while the outer recycler is
            // always tried; either flush may be deferred without changing the return value.
            boolean contentUpdatesConsumed = contentNotified && consumeRecyclerPendingUpdates(contentRv);
            boolean chatUpdatesConsumed = consumeRecyclerPendingUpdates((ViewParent) rowRv);
            ProjectLog.info("row refresh RecyclerView updates consumed content=" + contentUpdatesConsumed
                    + " outer=" + chatUpdatesConsumed);
            ProjectLog.infoOnce("rowRefresh.outerAdapterNotified", "outer chat adapter notified; recyclerClass=" + rowRv.getClass().getName());
            // Marks the message view and up to 32 ancestors for layout so the rebound content is
            // measured and laid out again.
            requestLayoutChain(messageView);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Supplies the id of the message a view is currently bound to; the result is compared with the
     * requested id through RerenderRegistry.stillBound.
     */
    interface BoundIdLookup {
        String boundIdOf(View view);
    }

    /**
     * True when the view is the holder's itemView or lies inside it; false when the itemView field
     * name is missing or its value is not a View.
     */
    private static boolean ownsContentView(Object holder, View view) {
        String holderItemViewField = configuredField("RecyclerViewViewHolder", "itemView");
        Object itemView = holderItemViewField == null ? null : Reflect.getField(holder, holderItemViewField);
        return itemView instanceof View && isDescendantOrSelf(view, (View) itemView);
    }

    /**
     * Calls the adapter observable's configured three-argument method with (position, 1, null),
     * marking one item at that position as changed with no payload. The method must take exactly
     * int, int, Object and is searched from the observable's class upward. Returns false when the
     * field, the name or the method is missing, or when the call throws.
     */
    private static boolean notifyAdapterItemChanged(Object adapter, int position) {
        String adapterObservableField = configuredField("RecyclerViewAdapter", "observable");
        String itemChangedAccessor = configuredAccessor("RecyclerViewAdapterObservable", "notifyItemChanged");
        Object observable = adapterObservableField == null ? null : Reflect.getField(adapter, adapterObservableField);
        if (observable == null || itemChangedAccessor == null) return false;
        Method notify = findInheritedMethod(observable.getClass(), itemChangedAccessor, 3, int.class, int.class, Object.class);
        if (notify == null) return false;
        try {
            notify.invoke(observable, position, 1, null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The holder is read from the item view's layout params and is accepted only if its itemView
     * field points back to that same view; otherwise the result is null.
     */
    private static Object holderFromItemView(View itemView) {
        if (itemView == null) return null;
        String layoutParamsHolderField = configuredField("RecyclerViewLayoutParams", "viewHolder");
        String holderItemViewField = configuredField("RecyclerViewViewHolder", "itemView");
        Object layoutParams = itemView.getLayoutParams();
        Object holder = layoutParamsHolderField == null ? null : Reflect.getField(layoutParams, layoutParamsHolderField);
        if (holder != null && holderItemViewField != null && Reflect.getField(holder, holderItemViewField) == itemView) {
            return holder;
        }
        return null;
    }

    /**
     * Acts only when the configuration maps the holder's class to the semantic name
     * MessageContentViewHolder. getDeclaredField is tried on each class from the holder's class
     * upward, since a parent class may declare the field and it may not be public. The first match
     * is set to null and the method returns true; NoSuchFieldException moves to the superclass,
     * and any other error returns false.
     */
    private static boolean invalidateMessageContentBindCache(Object holder) {
        HookConfiguration cfg = HookConfiguration.activeConfiguration();
        if (cfg == null
                || !"MessageContentViewHolder".equals(HookConfiguration.semanticTypeName(holder.getClass()))) {
            return false;
        }
        String bindCacheField = cfg.fieldName("MessageContentViewHolder", "bindCache");
        if (bindCacheField == null || bindCacheField.isEmpty()) {
            return false;
        }
        Class<?> cursor = holder.getClass();
        while (cursor != null) {
            try {
                Field f = cursor.getDeclaredField(bindCacheField);
                f.setAccessible(true);
                f.set(holder, null);
                return true;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first match found walking from type up through its superclasses, or null once
     * the chain ends.
     */
    private static Method findInheritedMethod(Class<?> type, String name, int argCount, Class<?>... parameterTypes) {
        Class<?> cursor = type;
        while (cursor != null) {
            Method method = Reflect.findMethodExact(cursor, name, argCount, parameterTypes);
            if (method != null) return method;
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    private static HookConfiguration configuration() {
        return HookConfiguration.activeConfiguration();
    }

    private static String configuredType(String semanticName) {
        HookConfiguration cfg = configuration();
        return cfg == null ? null : cfg.typeClass(semanticName);
    }

    private static String configuredField(String semanticType, String semanticField) {
        HookConfiguration cfg = configuration();
        return cfg == null ? null : cfg.fieldName(semanticType, semanticField);
    }

    private static String configuredAccessor(String semanticType, String semanticAccessor) {
        HookConfiguration cfg = configuration();
        return cfg == null ? null : cfg.accessorName(semanticType, semanticAccessor);
    }

    /**
     * Uses getMethod, which only finds public methods, inherited ones included; returns null when
     * the configured name is missing or the lookup throws.
     */
    private static Method recyclerAccessor(ViewParent recycler, String semanticAccessor, Class<?>... parameterTypes) {
        String methodName = configuredAccessor("RecyclerView", semanticAccessor);
        if (methodName == null) return null;
        return findRecyclerApiMethod(recycler.getClass(), methodName, parameterTypes);
    }

    /**
     * Starts at the parent rather than the view itself and checks at most 32 ancestors.
     */
    private static ViewParent findRecyclerView(View view) {
        String recyclerType = configuredType("RecyclerView");
        if (recyclerType == null) return null;
        ViewParent current = view.getParent();
        for (int i = 0; i < RELAYOUT_MAX_DEPTH && current != null; i++, current = current.getParent()) {
            if (Reflect.isInstanceOfName(current, recyclerType)) return current;
        }
        return null;
    }

    private static Method findRecyclerApiMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans the recycler's direct children for the one that contains child and returns its holder,
     * which can still be null if holderFromItemView rejects it. It logs contentChildren when the
     * child count or getChildAt is unavailable, and contentItemView when no child contains the
     * view.
     */
    private static Object findContainingViewHolder(ViewParent recycler, View child) {
        Method getChildCount = recyclerAccessor(recycler, "getChildCount");
        Method getChildAt = recyclerAccessor(recycler, "getChildAt", int.class);
        Object count = Reflect.call(getChildCount, recycler);
        if (!(count instanceof Integer) || getChildAt == null) { reportRowRefreshFailure("contentChildren"); return null; }
        int childCount = (Integer) count;
        for (int i = 0; i < childCount; i++) {
            Object value = Reflect.call(getChildAt, recycler, i);
            if (!(value instanceof View)) continue;
            View itemView = (View) value;
            if (isDescendantOrSelf(child, itemView)) {
                return holderFromItemView(itemView);
            }
        }
        reportRowRefreshFailure("contentItemView");
        return null;
    }

    /**
     * Walks up from child through View parents and stops at the first parent that is not a View.
     */
    private static boolean isDescendantOrSelf(View child, View target) {
        View current = child;
        while (current != null) {
            if (current == target) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The log key includes the reason, so failures of the same kind share a single key.
     */
    private static void reportRowRefreshFailure(String reason) {
        ProjectLog.infoOnce("rowRefresh.failure." + reason, "row adapter refresh lookup failed at " + reason);
    }

    /**
     * Tests the view itself first, then up to 31 ancestors; returns null for a null view or a null
     * or empty type name.
     */
    private static View findAncestorView(View view, String typeName) {
        if (view == null || typeName == null || typeName.isEmpty()) return null;
        View current = view;
        for (int i = 0; i < RELAYOUT_MAX_DEPTH && current != null; i++) {
            if (Reflect.isInstanceOfName(current, typeName)) return current;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Flushes only when the suppressed field reads false, the intercept depth is the Integer 0 and
     * isComputingLayout returns false. A missing or null value defers the flush, since
     * Boolean.FALSE.equals(null) is false. E.g. an intercept depth of 1 or a missing field logs
     * the values and returns false.
     */
    private static boolean consumeRecyclerPendingUpdates(ViewParent recycler) {
        String recyclerType = configuredType("RecyclerView");
        if (recycler == null || recyclerType == null || !Reflect.isInstanceOfName(recycler, recyclerType)) return false;
        try {
            String suppressedField = configuredField("RecyclerView", "layoutSuppressed");
            String interceptDepthField = configuredField("RecyclerView", "interceptRequestLayoutDepth");
            Object suppressed = suppressedField == null ? null : Reflect.getField(recycler, suppressedField);
            Object interceptDepth = interceptDepthField == null ? null : Reflect.getField(recycler, interceptDepthField);
            Method isComputing = recyclerAccessor(recycler, "isComputingLayout");
            Object computing = isComputing == null ? null : Reflect.call(isComputing, recycler);
            if (!Boolean.FALSE.equals(suppressed)
                    || !(interceptDepth instanceof Integer) || (Integer) interceptDepth != 0
                    || !Boolean.FALSE.equals(computing)) {
                ProjectLog.info("RecyclerView pending updates deferred suppressed=" + suppressed
                        + " interceptDepth=" + interceptDepth + " computing=" + computing);
                return false;
            }
            Method consume = recyclerAccessor(recycler, "consumePendingUpdates");
            if (consume == null) {
                ProjectLog.info("RecyclerView consume pending updates target missing");
                return false;
            }
            consume.invoke(recycler);
            return true;
        } catch (Throwable e) {
            ProjectLog.info("RecyclerView consume pending updates failed error=" + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * forceLayout marks each view so the next layout pass re-lays it even if its size is
     * unchanged, and requestLayout schedules that pass; up to 32 View parents are marked.
     */
    private static void requestLayoutChain(View view) {
        if (view == null) return;
        try {
            view.forceLayout();
            view.requestLayout();
            ViewParent parent = view.getParent();
            for (int i = 0; i < RELAYOUT_MAX_DEPTH && parent instanceof View; i++, parent = parent.getParent()) {
                View p = (View) parent;
                p.forceLayout();
                p.requestLayout();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Shared bound for the ancestor walks in findRecyclerView, findAncestorView and
     * requestLayoutChain.
     */
    private static final int RELAYOUT_MAX_DEPTH = 32;
}
