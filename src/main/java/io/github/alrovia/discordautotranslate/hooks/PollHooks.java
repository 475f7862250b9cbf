/*
 * Rewrites the text that a poll card passes to its views, so translated wording can replace the
 * original. Each bind hook wraps a row-binding method. It clears state left on a recycled view,
 * resolves a PollBinding for the question or an answer, derives a state key, and then runs the
 * original method inside a thread-local Scope. The setter hooks fire on text or accessibility
 * setters called during that binding. They swap the argument for projected display text only when
 * the receiver and the value match the scoped binding. During a rerender, the bind hook replays
 * only rows that the card state permits.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.StateStore;
import io.github.alrovia.discordautotranslate.core.TextExtractor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class PollHooks {
    /**
     * Innermost active bind scope on the current thread. Setters read it to learn which binding,
     * snapshot and key apply, and the Scope constructor and close keep it as a stack.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private PollHooks() {
    }

    /**
     * Each id is skipped entirely when disabled in the configuration. The answer bind uses the
     * true flag, so it builds its binding with PollBinding.answer instead of question.
     */
    public static void install(XposedModule module, ClassLoader loader, HookConfiguration config,
                               Set<String> required, List<XposedInterface.HookHandle> handles) {
        installSetter(module, loader, config, "poll.textSet", false, handles, required);
        installSetter(module, loader, config, "poll.accessibilitySet", true, handles, required);
        installBind(module, loader, config, "poll.bind", false, handles, required);
        installBind(module, loader, config, "poll.answerBind", true, handles, required);
    }

    /**
     * Installation fails loudly here instead of silently skipping an enabled hook whose method
     * cannot be resolved.
     */
    private static Method target(HookConfiguration config, String id, ClassLoader loader) {
        Method method = config.findMethod(id, loader);
        if (method == null) {
            throw new IllegalStateException("Configured Poll target unavailable");
        }
        return method;
    }

    private static void installBind(XposedModule module, ClassLoader loader, HookConfiguration config,
                                    String id, boolean accessibility, List<XposedInterface.HookHandle> handles,
                                    Set<String> required) {
        if (!config.isEnabled(id)) {
            return;
        }
        Method method = target(config, id, loader);
        JSONObject hook = config.hook(id);
        // The id joins required only after its hook has been added to handles.
        handles.add(module.hook(method)
                .setId("dat." + id)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // A null lease means the hook runtime refuses entry, so the original method
                    // runs untouched.
                    try (HookRuntime.Lease lease = HookRuntime.enter()) {
                        if (lease == null) {
                            return chain.proceed();
                        }
                        HookBridge bridge = HookBridge.get();
                        PollBinding binding;
                        Object snapshot;
                        String key;
                        try {
                            // Teardown of the previous occupant runs only on a normal bind,
                            // because a rerender reuses the same view and must keep its
                            // registrations.
                            if (!RenderDispatcher.isRerendering()) {
                                Object old = PollBinding.receiver(chain.getThisObject(), chain.getArgs(), hook, accessibility);
                                if (!(old instanceof View)) {
                                    throw new IllegalStateException("Configured Poll receiver unavailable");
                                }
                                // The view may be recycled from another row, so its icon
                                // animation, rerender registration, key binding and touch listener
                                // are cleared before new ones are attached.
                                InlineIconSpan.stopForHost((View) old);
                                RerenderRegistry.unregister((View) old);
                                bridge.unbindView((View) old);
                                if (old instanceof TextView) {
                                    PollIconTouch.detach((TextView) old);
                                }
                                // Question rows also drop the card state of their message, so that
                                // registerCard below rebuilds it.
                                if (!accessibility) {
                                    String message = PollBinding.questionRow(chain.getArgs(), hook);
                                    if (HookBridge.looksLikeSnowflake(message)) {
                                        CardState.invalidate(message);
                                    }
                                }
                            }

                            binding = accessibility
                                    ? PollBinding.answer(chain.getThisObject(), chain.getArgs(), hook)
                                    : PollBinding.question(chain.getThisObject(), chain.getArgs(), hook);
                            if (!(binding.host instanceof View) || !(binding.receiver instanceof View)) {
                                throw new IllegalStateException("Configured Poll views unavailable");
                            }
                            View receiver = (View) binding.receiver;
                            // Null text gives a null snapshot and therefore a null key. Non-null
                            // text that fails to convert is treated as an error.
                            snapshot = binding.text == null ? null : StructurableTextFactory.primitive(binding.text);
                            if (binding.text != null && snapshot == null) {
                                throw new IllegalStateException("Poll structured input construction failed");
                            }
                            // Without a key the row still binds normally, but the setter hook
                            // leaves its text alone because it requires scope.key.
                            key = snapshot != null && HookBridge.looksLikeSnowflake(binding.messageId)
                                    ? bridge.pollStateKey(binding.messageId, binding.slot, snapshot) : null;
                            // During a rerender, returning null skips the original bind entirely
                            // unless CardState allows replaying this key for the message the
                            // receiver currently shows.
                            if (RenderDispatcher.isRerendering()) {
                                if (!CardState.canReplay(key, bridge.directMessageIdOf(receiver))) {
                                    return null;
                                }
                            } else {
                                if (key != null) {
                                    bridge.bindView(receiver, key);
                                    // Stores the hooked method and a copy of the arguments so the
                                    // row can be re-invoked later.
                                    RerenderRegistry.register(key, receiver, chain.getThisObject(), method,
                                            chain.getArgs().toArray());
                                }
                                // Only the question bind registers the whole card. It reads the
                                // answer options with the answer hook's field paths.
                                if (!accessibility) {
                                    registerCard(binding.messageId, key, snapshot, chain.getArgs(), hook,
                                            config.hook("poll.answerBind"));
                                }
                            }
                            if (key != null) {
                                bridge.rememberContent(key, snapshot);
                            }
                        } catch (Throwable throwable) {
                            ProjectLog.warnOnce("poll.bind.failed." + accessibility,
                                    "poll binding failed error=" + throwable.getClass().getSimpleName());
                            if (RenderDispatcher.isRerendering()) {
                                return null;
                            }
                            try (Scope ignored = new Scope(null, null, null)) {
                                return chain.proceed();
                            }
                        }
                        // Setter calls made by the original method during this proceed see this
                        // Scope through CURRENT, and close restores the previous one afterwards.
                        try (Scope ignored = new Scope(binding, snapshot, key)) {
                            return chain.proceed();
                        }
                    }
                }));
        required.add(id);
        ProjectLog.infoOnce(id + ".target", id + " target=" + method.toGenericString());
    }

    /**
     * Collects the question key first, then one key per non-blank option. It binds them all to the
     * card, and only then remembers content and announces each key, in the same order. If an
     * option's message id differs from the question's, optionSlot throws, which aborts the whole
     * registration and drops into the bind hook's failure path. For example, a question with key Q
     * and options "Yes", "  " and "No" yields three keys: Q and one for each of the two non-blank
     * options.
     */
    private static void registerCard(String message, String questionKey, Object questionSnapshot,
                                     List<?> arguments, JSONObject question, JSONObject answerHook)
            throws Exception {
        if (!HookBridge.looksLikeSnowflake(message)) return;
        HookBridge bridge = HookBridge.get();
        List<String> keys = new ArrayList<>();
        List<Object> snapshots = new ArrayList<>();
        if (questionKey != null) {
            keys.add(questionKey);
            snapshots.add(questionSnapshot);
        }
        for (Object answer : PollBinding.options(arguments, question)) {
            String optionSlot = PollBinding.optionSlot(answer, message, answerHook);
            String text = PollBinding.optionText(answer, answerHook);
            // Blank options get no key and no remembered content.
            if (text == null || text.trim().isEmpty()) continue;
            Object snapshot = StructurableTextFactory.primitive(text);
            if (snapshot == null) throw new IllegalStateException("Poll option input construction failed");
            keys.add(bridge.pollStateKey(message, optionSlot, snapshot));
            snapshots.add(snapshot);
        }
        CardState.bind(message, questionKey, keys);
        for (int i = 0; i < keys.size(); i++) {
            bridge.rememberContent(keys.get(i), snapshots.get(i));
            bridge.onMessageBound(keys.get(i), snapshots.get(i));
        }
    }

    private static void installSetter(XposedModule module, ClassLoader loader, HookConfiguration config,
                                      String id, boolean accessibility, List<XposedInterface.HookHandle> handles,
                                      Set<String> required) {
        if (!config.isEnabled(id)) {
            return;
        }
        Method method = target(config, id, loader);
        // A missing contentArgument yields -1, which sends every call through unchanged.
        int index = config.hook(id).optInt("contentArgument", -1);
        handles.add(module.hook(method)
                .setId("dat." + id)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    try (HookRuntime.Lease lease = HookRuntime.enter()) {
                        if (lease == null) {
                            return chain.proceed();
                        }
                        Scope scope = CURRENT.get();
                        // The order of these checks matters: scope.key is tested before
                        // scope.binding, which is null in the empty scope set up on bind failure.
                        // matches also demands the same receiver object, the same flag and a value
                        // equal to the bound text, so unrelated setter calls proceed untouched.
                        if (scope == null || scope.key == null || index < 0 || index >= chain.getArgs().size()
                                || !scope.binding.matches(chain.getThisObject(), chain.getArg(index), accessibility)) {
                            return chain.proceed();
                        }
                        // Question text set through the text setter enters an icon host scope for
                        // its receiver and key. Other rows use a null resource, which
                        // try-with-resources simply does not close.
                        try (InlineIconInjector.HostScope ignored = !accessibility && "question".equals(scope.binding.slot)
                                ? InlineIconInjector.enterHost((View) scope.binding.receiver, scope.key) : null) {
                            Object[] args = chain.getArgs().toArray();
                            CharSequence display;
                            try {
                                // The translation is shown only when display is allowed for the
                                // key and the stored state is translated. Otherwise the setter
                                // gets the original bound text.
                                TextExtractor.Result parts = TextExtractor.extract(scope.original);
                                StateStore.Entry state = HookBridge.get().matchingState(scope.key, parts);
                                boolean displayAllowed = HookBridge.get().scopeAllowsDisplay(scope.key);
                                display = displayAllowed ? PollTextProjection.display(scope.binding.text, state,
                                        CardState.forKey(scope.key)) : scope.binding.text;
                                // Question text is copied into a spannable builder so that inline
                                // icons can be injected from the original snapshot's extracted
                                // parts.
                                if (!accessibility && "question".equals(scope.binding.slot)) {
                                    SpannableStringBuilder builder = new SpannableStringBuilder(display);
                                    InlineIconInjector.inject(scope.original, builder,
                                            ((View) scope.binding.receiver).getContext(), loader, parts);
                                    display = builder;
                                }
                                args[index] = display;
                            } catch (Throwable throwable) {
                                ProjectLog.warnOnce("poll.text.failed",
                                        "poll text projection failed error=" + throwable.getClass().getSimpleName());
                                // Any projection error falls back to calling the setter with its
                                // original arguments.
                                return chain.proceed();
                            }
                            Object result = chain.proceed(args);
                            // The touch listener is attached only after the setter has run with
                            // the spannable text. A failure here is logged and does not change the
                            // returned result.
                            if (!accessibility && "question".equals(scope.binding.slot)) {
                                try {
                                    PollIconTouch.attach((TextView) scope.binding.receiver, (Spanned) display);
                                } catch (Throwable throwable) {
                                    ProjectLog.warnOnce("poll.icon.touch.failed",
                                            "poll icon touch installation failed error="
                                                    + throwable.getClass().getSimpleName());
                                }
                            }
                            return result;
                        }
                    }
                }));
        required.add(id);
    }

    /**
     * Nested bind calls on one thread form a stack through previous. Scopes must close in reverse
     * order of creation, which the enclosing try-with-resources blocks ensure.
     */
    private static final class Scope implements AutoCloseable {
        final PollBinding binding;
        final Object original;
        final String key;
        final Scope previous;

        Scope(PollBinding binding, Object original, String key) {
            this.binding = binding;
            this.original = original;
            this.key = key;
            previous = CURRENT.get();
            CURRENT.set(this);
        }

        @Override
        public void close() {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
