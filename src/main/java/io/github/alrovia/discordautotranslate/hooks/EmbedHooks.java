/*
 * When "embed.bind" is enabled, installs one interceptor on the configured embed render method,
 * and fails at install time if the target or its settings are missing. On each call it releases
 * earlier bindings for the host view unless a rerender is running. It then reads the embed binding
 * and registers its state keys with HookBridge. Finally it runs the original call inside an
 * InlineIconInjector scope and closes that scope afterwards. Binding errors are logged once and do
 * not stop the host render.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmbedHooks {
    private EmbedHooks() {}
    public static void install(XposedModule module, ClassLoader loader, HookConfiguration config,
                               Set<String> installed, List<XposedInterface.HookHandle> handles) {
        // A disabled hook returns without adding anything to installed.
        if (!config.isEnabled("embed.bind")) return;
        Method renderer = config.findMethod("embed.bind", loader);
        JSONObject hook = config.hook("embed.bind");
        if (renderer == null || hook == null) {
            throw new IllegalStateException("Configured Embed binding target unavailable");
        }
        ProjectLog.infoOnce("embed.bind.target",
                "embed.bind target=" + renderer.toGenericString());
        handles.add(module.hook(renderer).setId("dat.embedBind")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // If enter returns null, the original runs without any binding work.
                    // try-with-resources closes the lease on every path, including exceptions from
                    // proceed.
                    try (HookRuntime.Lease lease = HookRuntime.enter()) {
                        if (lease == null) return chain.proceed();
                        // hostView runs outside the inner try, so a misconfigured host throws out
                        // of the interceptor instead of being logged as a bind failure.
                        View view = hostView(chain.getThisObject(), hook);
                        List<String> keys = Collections.emptyList();
                        String card = null;
                        EmbedBinding binding = null;
                        try {
                            // Unbinding is skipped while RenderDispatcher reports a rerender,
                            // which leaves the view's existing registrations in place.
                            if (!RenderDispatcher.isRerendering() && view != null) {
                                RerenderRegistry.unregister(view);
                                HookBridge.get().unbindView(view);
                            }
                            binding = EmbedBinding.read(chain.getArgs(), hook);
                            if (binding != null && view != null) {
                                keys = HookBridge.get().embedStateKeys(
                                        binding.messageId, binding.texts);
                                card = HookBridge.get().registerEmbed(binding,
                                        keys, view, chain.getThisObject(), renderer,
                                        chain.getArgs().toArray());
                            }
                        } catch (Throwable error) {
                            ProjectLog.warnOnce("embed.bind.failed",
                                    "embed binding failed error="
                                            + error.getClass().getSimpleName());
                        }
                        // Without a binding a plain host scope is entered; otherwise the card
                        // scope receives the card identity, the texts and the keys.
                        InlineIconInjector.HostScope scope = binding == null
                                ? InlineIconInjector.enterHost(view, null)
                                : InlineIconInjector.enterCardHost(
                                view, card, binding.texts, keys);
                        Object result;
                        try {
                            result = chain.proceed();
                        } catch (Throwable error) {
                            if (scope != null) {
                                try {
                                    scope.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }
                            throw error;
                        }
                        // On the normal path, an exception from close propagates to the host.
                        if (scope != null) scope.close();
                        return result;
                    }
                }));
        // Recorded only after the hook is added, so a failed install leaves "embed.bind" out of
        // installed.
        installed.add("embed.bind");
    }
    /**
     * "this" uses the hooked instance and "field" reads the named field through Reflect; any other
     * source throws. The instanceof check also rejects null, so the returned view is never null.
     */
    private static View hostView(Object instance, JSONObject hook) throws JSONException {
        JSONObject host = hook.getJSONObject("host");
        String source = host.getString("source");
        Object value = "this".equals(source) ? instance
                : "field".equals(source) ? Reflect.getField(instance, host.getString("field")) : null;
        if (!"this".equals(source) && !"field".equals(source)) {
            throw new IllegalArgumentException("Unsupported Embed host source");
        }
        if (!(value instanceof View)) {
            throw new IllegalStateException("Configured Embed host unavailable");
        }
        return (View) value;
    }
}
