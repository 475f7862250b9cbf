/*
 * Installs up to three configuration-driven hooks on the host app's message pipeline: a bind hook,
 * a body render hook and a text conversion hook. Each is skipped unless its entry is enabled and
 * resolves to a method and a descriptor. The bind and render hooks tie host views to message ids
 * through HookBridge and record the call so RerenderRegistry can repeat it. The bind hook also
 * stores the referenced-message reply binding in a thread-local while the original call runs. A
 * text conversion on that thread reads the binding to tell reply preview text from body text, then
 * swaps in stored translated content when it should be shown.
 */
package io.github.alrovia.discordautotranslate.hooks;

import android.text.Editable;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Reflect;
import io.github.alrovia.discordautotranslate.core.StateStore;
import io.github.alrovia.discordautotranslate.core.TextExtractor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class MessageHooks {
    // Reply binding in effect on this thread while a message bind call is running.
    private static final ThreadLocal<ReplyBinding> REPLY_CONVERSION = new ThreadLocal<>();

    /**
     * Joins the current thread's stack frames whose class names start with the host app's package
     * as Class#method with " <- " between them, in getStackTrace order (innermost first), and
     * returns "none" when no frame matches.
     */
    private static String discordCallers() {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (!className.startsWith("com.discord.")) continue;
            if (builder.length() > 0) builder.append(" <- ");
            builder.append(className).append('#').append(element.getMethodName());
            // The length is checked after appending, so the result can pass 700: at 690 characters
            // the builder still takes " <- " and a 40-character frame, reaching 734, before the
            // loop stops.
            if (builder.length() >= 700) break;
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    private MessageHooks() {}
    /**
     * Runs the three installers in a fixed order; each adds its handle to hooks and its key to
     * installedHooks only when it gets as far as hooking. An exception from one installer, such as
     * the render hook's identity source check, propagates and leaves the later ones unrun.
     */
    public static void install(XposedModule module, ClassLoader classLoader, HookConfiguration configuration,
                               Set<String> installedHooks, List<XposedInterface.HookHandle> hooks) {
        installBindHook(module, classLoader, configuration, hooks, installedHooks);
        installBodyRenderHook(module, classLoader, configuration, hooks, installedHooks);
        installTextConversionHook(module, classLoader, configuration, hooks, installedHooks);
    }

    private static void installBindHook(XposedModule module, ClassLoader classLoader, HookConfiguration configuration,
                                        List<XposedInterface.HookHandle> hooks, Set<String> installedHooks) {
        // Installation needs the entry enabled, its method found and its JSON descriptor present;
        // otherwise nothing is hooked and "message.bind" is not recorded in installedHooks.
        if (!configuration.isEnabled("message.bind")) return;
        Method method = configuration.findMethod("message.bind", classLoader);
        JSONObject hook = configuration.hook("message.bind");
        if (method == null || hook == null) return;
        // The reader is built from the declared type of the model parameter, so modelArgument must
        // index a real parameter at install time; Reader.create throws IllegalStateException when
        // the configured location accessors do not fit that type.
        MessageLocation.Reader locationReader = MessageLocation.Reader.create(
                configuration,
                method.getParameterTypes()[hook.optInt("modelArgument", -1)]);
        ProjectLog.infoOnce("message.bind.target", "message.bind target=" + method.toGenericString());
        hooks.add(module.hook(method)
                .setId("dat.bind")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                        // The lease is closed when the interceptor returns; with no lease the
                        // original call runs with none of the processing below.
                        try (HookRuntime.Lease lease = HookRuntime.enter()) {
                            if (lease == null) return chain.proceed();
                            // The reply preview text view, reached through three configured
                            // fields, loses any message id and rerender entry from an earlier
                            // bind; bindPost binds it again only if the new model still shows a
                            // visible reply preview.
                            View host = replyPreviewTextView(asView(chain.getThisObject()), hook);
                            RerenderRegistry.unregister(host);
                            HookBridge.get().unbindView(host);
                            // Pre-processing failures are logged and swallowed so the original
                            // bind still proceeds.
                            try {
                                bindPre(chain, hook, locationReader);
                            } catch (Throwable throwable) {
                                ProjectLog.warnOnce("message.bind.exception",
                                        "message.bind processing failed with " + throwable.getClass().getName());
                            }
                        // Arguments are copied before proceeding so a later rerender replays the
                        // call with the values it was first given.
                        Object[] originalArguments = chain.getArgs().toArray();
                        // The outer binding is saved for the finally block; a model with no
                        // readable reply binding clears the slot so an outer binding does not leak
                        // into this call.
                        ReplyBinding previousBinding = REPLY_CONVERSION.get();
                        try {
                            Object model = safeArg(chain, hook.optInt("modelArgument", -1));
                            ReplyBinding binding = model == null ? null
                                    : ReplyBinding.read(model, hook.optJSONObject("referencedMessage"));
                            if (binding == null) REPLY_CONVERSION.remove();
                            else REPLY_CONVERSION.set(binding);
                        } catch (Throwable throwable) {
                            // With the slot cleared, conversions inside this call treat all
                            // content as body text and resolve ids through HookBridge.
                            REPLY_CONVERSION.remove();
                            ProjectLog.warnOnce("message.bind.replyScope",
                                    "reply conversion scope unavailable errorClass=" + throwable.getClass().getSimpleName());
                        }
                        Object result;
                        try {
                            // Restoring in finally keeps the thread-local balanced even if the
                            // original bind throws; in that case bindPost is skipped and the
                            // exception leaves the interceptor.
                            result = chain.proceed();
                        } finally {
                            if (previousBinding == null) REPLY_CONVERSION.remove();
                            else REPLY_CONVERSION.set(previousBinding);
                        }
                            try {
                                // Runs after the original bind, so bindPost sees the preview
                                // visibility that bind left behind.
                                bindPost(chain, method, hook, originalArguments);
                            } catch (Throwable throwable) {
                                ProjectLog.warnOnce("message.bind.postException",
                                        "message.bind post-processing failed with " + throwable.getClass().getName());
                            }
                            return result;
                        }
                }));
        installedHooks.add("message.bind");
    }

    /**
     * Records what the model reveals. First comes the referenced reply content. Then, only when
     * both getters are configured and the id passes the snowflake check, the message's location,
     * edit revision and content are stored. Last, the hosting view is bound to that id.
     */
    private static void bindPre(XposedInterface.Chain chain, JSONObject descriptor,
                                MessageLocation.Reader locationReader) {
        int argument = descriptor.optInt("modelArgument", -1);
        // An unset (-1) or out-of-range modelArgument means there is nothing to record.
        if (argument < 0 || argument >= chain.getArgs().size()) return;
        Object model = chain.getArg(argument);
        if (model == null) return;
        // Done before the getter check, so referenced content is remembered even for descriptors
        // without messageIdGetter or contentGetter.
        rememberReplyBinding(model, descriptor.optJSONObject("referencedMessage"));
        String idGetter = descriptor.optString("messageIdGetter", null);
        String contentGetter = descriptor.optString("contentGetter", null);
        if (idGetter == null || contentGetter == null) return;
        String messageId = Reflect.callString(model, idGetter);
        Method accessor = Reflect.findMethodExact(model.getClass(), contentGetter, 0);
        Object content = Reflect.call(accessor, model);
        // An id that fails the snowflake check ends processing after the log line, leaving no
        // location, revision, content or view binding for it.
        boolean valid = messageId != null && HookBridge.looksLikeSnowflake(messageId);
        ProjectLog.infoOnce("message.bind", "message.bind invoked idValid=" + valid
                + " contentClass=" + (content == null ? "null" : content.getClass().getName()));
        if (!valid) return;
        // The old location is dropped before the new one is read, so if locationReader.read
        // throws, the id keeps no stale location; the exception reaches the interceptor's catch.
        HookBridge.get().forgetMessageLocation(messageId);
        MessageLocation location = locationReader.read(model);
        HookBridge.get().rememberMessageLocation(messageId, location);
        String timestampGetter = descriptor.optString("editedTimestampGetter", null);
        // A revision is recorded only when editedTimestampGetter is configured.
        if (timestampGetter != null) {
            HookBridge.get().rememberMessageRevision(messageId,
                    ReplyBinding.readEditedTimestamp(model, timestampGetter));
        }
        HookBridge.get().rememberContent(messageId, content);
        // Only a View receiver is bound; any other receiver is skipped.
        View host = asView(chain.getThisObject());
        if (host != null) HookBridge.get().bindView(host, messageId);
    }

    private static void rememberReplyBinding(Object model, JSONObject descriptor) {
        ReplyBinding binding = ReplyBinding.read(model, descriptor);
        if (binding == null) return;
        // Content is stored only under an id that passes the snowflake check; system content is
        // stored first, then message content, under the same id.
        boolean messageIdValid = HookBridge.looksLikeSnowflake(binding.messageId);
        if (messageIdValid) {
            HookBridge.get().rememberContent(binding.messageId, binding.systemContent);
            HookBridge.get().rememberContent(binding.messageId, binding.messageContent);
        }
        // The three flags go into the log key, giving each of the eight combinations its own key,
        // e.g. "message.bind.replyMapping.true.false.true".
        String event = "message.bind.replyMapping." + messageIdValid + "."
                + (binding.systemContent != null) + "."
                + (binding.messageContent != null);
        ProjectLog.infoOnce(event,
                "message.bind referenced preview identity idValid=" + messageIdValid
                        + " systemContentPresent=" + (binding.systemContent != null)
                        + " messageContentPresent=" + (binding.messageContent != null));
    }

    /**
     * Decides whether the reply preview text view follows the referenced message. It binds the
     * view to the binding's id only when the preview container is visible and that id passes the
     * snowflake check. In that case it also registers the bind call for rerendering; a hidden
     * preview or a missing or invalid binding unbinds the view instead.
     */
    private static void bindPost(XposedInterface.Chain chain, Method method, JSONObject descriptor,
                                 Object[] originalArguments) {
        int argument = descriptor.optInt("modelArgument", -1);
        if (argument < 0 || argument >= chain.getArgs().size()) return;
        Object model = chain.getArg(argument);
        View adapter = asView(chain.getThisObject());
        if (model == null || adapter == null) return;
        View textView = replyPreviewTextView(adapter, descriptor);
        if (textView == null) return;
        ReplyBinding binding = ReplyBinding.read(model, descriptor.optJSONObject("referencedMessage"));
        // The container named by replyPreviewField decides visibility; a value that is not a View
        // counts as hidden.
        View preview = asView(Reflect.getField(adapter, descriptor.optString("replyPreviewField", null)));
        boolean previewVisible = preview != null && preview.getVisibility() == View.VISIBLE;
        // Dropped on both paths so the text view does not stay registered under an earlier id.
        RerenderRegistry.unregister(textView);
        if (!previewVisible || binding == null
                || !HookBridge.looksLikeSnowflake(binding.messageId)) {
            HookBridge.get().unbindView(textView);
            return;
        }
        HookBridge.get().bindView(textView, binding.messageId);
        // The registration keeps the adapter, the bind method and the pre-call arguments, all
        // needed to repeat this bind later.
        RerenderRegistry.register(binding.messageId, textView, adapter, method, originalArguments);
    }

    /**
     * Walks adapter, preview field, view-binding field, then text field; returns null unless all
     * three names are configured and the last value is a View.
     */
    private static View replyPreviewTextView(View adapter, JSONObject descriptor) {
        String previewField = descriptor.optString("replyPreviewField", null);
        String bindingField = descriptor.optString("replyPreviewBindingField", null);
        String textField = descriptor.optString("replyPreviewTextField", null);
        if (previewField == null || bindingField == null || textField == null) return null;
        Object preview = Reflect.getField(adapter, previewField);
        Object viewBinding = Reflect.getField(preview, bindingField);
        return asView(Reflect.getField(viewBinding, textField));
    }

    private static void installBodyRenderHook(XposedModule module, ClassLoader classLoader,
                                              HookConfiguration configuration,
                                              List<XposedInterface.HookHandle> hooks,
                                              Set<String> installedHooks) {
        if (!configuration.isEnabled("message.render")) return;
        Method method = configuration.findMethod("message.render", classLoader);
        JSONObject hook = configuration.hook("message.render");
        if (method == null || hook == null) return;
        ProjectLog.infoOnce("message.render.target", "message.render target=" + method.toGenericString());
        // A static render method has no receiver, so the rerender registry gets null in place of
        // this.
        boolean staticMethod = Modifier.isStatic(method.getModifiers());
        String identitySource = hook.optString("identitySource", "");
        // Any other identitySource, including the empty default, throws during installation and no
        // render hook is added.
        if (!"argument".equals(identitySource)) {
            throw new IllegalArgumentException("Unsupported message render identity source");
        }
        int viewArgument = hook.optInt("viewArgument", -1);
        int contentArgument = hook.optInt("contentArgument", -1);
        int messageIdArgument = hook.optInt("messageIdArgument", -1);
        hooks.add(module.hook(method)
                .setId("dat.messageRender")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                        try (HookRuntime.Lease lease = HookRuntime.enter()) {
                            if (lease == null) return chain.proceed();
                            // viewArgument -1 makes the receiver the host view; in either case a
                            // value that is not a View gives null.
                            View host = asView(viewArgument >= 0
                                    ? safeArg(chain, viewArgument) : chain.getThisObject());
                            Object content = safeArg(chain, contentArgument);
                            // The host scope is entered before any processing and closed only
                            // after the original render returns, so it covers the whole original
                            // call.
                            InlineIconInjector.HostScope scope =
                                    InlineIconInjector.enterHost(host, null);
                            try {
                                // While a rerender is in progress the view's binding and registry
                                // entry are left untouched; only a fresh render with a View host
                                // resets and rebuilds them.
                                if (!RenderDispatcher.isRerendering() && host != null) {
                                    RerenderRegistry.unregister(host);
                                    HookBridge.get().unbindView(host);
                                    Object[] originalArguments = chain.getArgs().toArray();
                                    // Only a String argument passing the snowflake check counts as
                                    // an id; a Long argument, for instance, leaves the view
                                    // unbound and unregistered.
                                    Object idObject = safeArg(chain, messageIdArgument);
                                    String messageId = idObject instanceof String
                                            && HookBridge.looksLikeSnowflake((String) idObject)
                                            ? (String) idObject : null;
                                    ProjectLog.infoOnce("message.render",
                                            "message.render invoked host=" + (host != null)
                                                    + " idResolved=" + (messageId != null)
                                                    + " idSource=" + identitySource
                                                    + " contentClass=" + (content == null ? "null"
                                                    : content.getClass().getName()));
                                    if (messageId != null) {
                                        HookBridge.get().bindView(host, messageId);
                                        RerenderRegistry.register(messageId, host,
                                                staticMethod ? null : chain.getThisObject(), method,
                                                originalArguments);
                                        // Content is stored and announced to HookBridge only when
                                        // present, but the view is bound and registered either
                                        // way.
                                        if (content != null) {
                                            HookBridge.get().rememberContent(messageId, content);
                                            HookBridge.get().onMessageBound(messageId, content);
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                ProjectLog.warnOnce("message.render.exception",
                                        "message.render processing failed with "
                                                + throwable.getClass().getName());
                            }
                            // Errors above are logged and swallowed; the original render still
                            // runs, and the scope is closed even if it throws.
                            try {
                                return chain.proceed();
                            } finally {
                                scope.close();
                            }
                        }
                }));
        installedHooks.add("message.render");
    }

    /**
     * Intercepts the content conversion call. When a shown translation exists for the resolved
     * message, it passes a translated content object in place of the original. It then
     * post-processes the result for reply previews or icon injection.
     */
    private static void installTextConversionHook(XposedModule module, ClassLoader classLoader,
                                                  HookConfiguration configuration,
                                                  List<XposedInterface.HookHandle> hooks,
                                                  Set<String> installedHooks) {
        if (!configuration.isEnabled("message.textConversion")) return;
        Method method = configuration.findMethod("message.textConversion", classLoader);
        JSONObject hook = configuration.hook("message.textConversion");
        if (method == null || hook == null) return;
        ProjectLog.infoOnce("message.textConversion.target",
                "message.textConversion target=" + method.toGenericString());
        int contentArgument = hook.optInt("contentArgument", -1);
        int contextArgument = hook.optInt("contextArgument", -1);
        int messageIdArgument = hook.optInt("messageIdArgument", -1);
        hooks.add(module.hook(method)
                .setId("dat.textConversion")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                        try (HookRuntime.Lease lease = HookRuntime.enter()) {
                            if (lease == null) return chain.proceed();
                            Object newContent = safeArg(chain, contentArgument);
                            Object[] arguments = chain.getArgs().toArray();
                            boolean replyScope = false;
                            TextExtractor.Result extracted = null;
                            ReplyBinding binding = REPLY_CONVERSION.get();
                            Object messageSnowflake = safeArg(chain, messageIdArgument);
                            // A reply source is content the current bind's reply binding claims.
                            // Its id comes from the binding, and only when the conversion also
                            // matches it; any other content is resolved to an id by HookBridge.
                            boolean replySource = binding != null && binding.ownsSource(newContent);
                            // A separate decision: a reply source that is not translating keeps
                            // its original text but still skips icon injection.
                            boolean translatingReplySource = binding != null
                                    && binding.translatesConversion(newContent, messageSnowflake);
                            String messageId = replySource
                                    ? (binding.matchesConversion(newContent, messageSnowflake)
                                    ? binding.messageId : null)
                                    : HookBridge.get().resolveMessageId(newContent);
                            String idEvent = "message.textConversion.idResolved." + (messageId != null);
                            ProjectLog.infoOnce(idEvent,
                                    "message.textConversion identity resolved=" + (messageId != null)
                                            + " sourceClass=" + (newContent == null ? "null"
                                            : newContent.getClass().getName()));
                            ProjectLog.infoOnce("message.textConversion.callers",
                                    "message.textConversion Discord callers=" + discordCallers());
                            if (messageId != null) {
                                try {
                                    HookBridge.get().rememberContent(messageId, newContent);
                                    // Reply sources look up the referenced translation keyed by
                                    // the binding's edit timestamp, while body content looks up
                                    // the current translation for this content. A null result
                                    // means nothing is replaced.
                                    HookBridge.ReferencedTranslation referenced =
                                            replySource
                                            ? (translatingReplySource
                                            ? HookBridge.get().referencedTranslation(messageId,
                                                    binding.editedTimestamp) : null)
                                            : HookBridge.get().currentTranslation(messageId, newContent);
                                    StateStore.Entry state = referenced == null ? null : referenced.state;
                                    Object sourceContent = referenced == null ? newContent
                                            : referenced.originalContent;
                                    extracted = referenced == null ? null : referenced.extracted;
                                    // Text is substituted only for TRANSLATED state when
                                    // showingOriginal is false for this message; any other status
                                    // leaves shown null.
                                    String shown = state != null
                                            && state.status == StateStore.Status.TRANSLATED
                                            && !HookBridge.get().showingOriginal(messageId, state)
                                            ? state.translatedText : null;
                                    if (shown != null) {
                                        // shown is non-null only when referenced is, so
                                        // sourceContent here is always the translation's stored
                                        // original content, not the current argument.
                                        Object replacement = StructurableTextFactory.forPlannedTranslation(
                                                sourceContent, shown, extracted);
                                        if (replacement != null) {
                                            ProjectLog.info("message translation replacement applied"
                                                    + " route=" + (replySource ? "reply-canonical" : "body")
                                                    + " sourceClass=" + sourceContent.getClass().getName()
                                                    + " replacementClass=" + replacement.getClass().getName());
                                            arguments[contentArgument] = replacement;
                                            // Line-break flattening is marked only for reply
                                            // sources whose replacement actually went in.
                                            replyScope = replySource;
                                        } else {
                                            ProjectLog.info("message translation replacement rejected sourceClass="
                                                    + newContent.getClass().getName());
                                            // A rejected plan leaves the original argument in
                                            // place and reports the unrenderable text to
                                            // HookBridge.
                                            HookBridge.get().onTranslationRenderRejected(messageId, shown);
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    ProjectLog.warnOnce("message.textConversion.exception",
                                            "message.textConversion processing failed with "
                                                    + throwable.getClass().getName());
                                    // On failure the content argument is reset to the original,
                                    // undoing a replacement already written.
                                    arguments[contentArgument] = newContent;
                                }
                            }
                            // When nothing was replaced the array still holds the original
                            // arguments.
                            Object converted = chain.proceed(arguments);
                            if (replyScope) {
                                // A replaced reply preview must come back as an Editable; each
                                // position passed to the callback has its one character replaced
                                // by a space, keeping the preview on one line.
                                Editable editable = (Editable) converted;
                                ReplyTextProjection.flattenLineBreaks(editable,
                                        point -> editable.replace(point, point + 1, " "));
                            }
                            // Reply sources return the converted text as is. Other content goes
                            // through the icon injector with the conversion context and the
                            // extraction result, which is null unless a translation lookup
                            // supplied it.
                            return replySource ? converted : InlineIconInjector.inject(
                                    newContent, converted, safeArg(chain, contextArgument),
                                    classLoader, extracted);
                        }
                }));
        installedHooks.add("message.textConversion");
    }

    private static Object safeArg(XposedInterface.Chain chain, int index) {
        // Index -1, the optInt default for an unset key, and any out-of-range index both give null
        // instead of an exception.
        return index < 0 || index >= chain.getArgs().size() ? null : chain.getArg(index);
    }

    private static View asView(Object value) {
        return value instanceof View ? (View) value : null;
    }
}
