package io.github.alrovia.discordautotranslate.hooks;

import android.view.View;
import android.view.ViewParent;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.EnglishDetector;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Scheduler;
import io.github.alrovia.discordautotranslate.core.StateStore;
import io.github.alrovia.discordautotranslate.core.TextExtractor;
import io.github.alrovia.discordautotranslate.core.TranslationCache;
import io.github.alrovia.discordautotranslate.core.TranslationException;
import io.github.alrovia.discordautotranslate.core.TranslationTaskId;
import io.github.alrovia.discordautotranslate.translate.JsonApiEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Bridges hooks to the translation pipeline: tracks which views and content
 * objects belong to which message, and drives translation, toggling and retry.
 */
public final class HookBridge {

    private static final HookBridge INSTANCE = new HookBridge();

    public static HookBridge get() {
        return INSTANCE;
    }

    private HookBridge() {
    }

    // Current config and the engine built from it; replaced together in updateConfig.
    private volatile Config.Snapshot config = Config.read(null);
    private volatile Scheduler.Engine engine = new JsonApiEngine(config);

    // View -> message id (traversal cache). Bounded access-order LRU.
    private final Map<View, String> viewToMessageId = boundedMap(512);

    // message id -> guild/channel location.
    private final Map<String, MessageLocation> messageLocations = boundedMap(512);

    // message id -> last known edited timestamp.
    private final Map<String, MessageRevision> messageRevisions = boundedMap(512);

    // Content object -> message id.
    private final IdentityMessageMap contentIdentityToMessageId = new IdentityMessageMap();

    void rememberMessageLocation(String messageId, MessageLocation location) {
        messageLocations.put(messageId, location);
    }

    void forgetMessageLocation(String messageId) {
        messageLocations.remove(messageId);
    }

    boolean translationAllowed(String messageId, Config.Snapshot generation) {
        if (!generation.enabled || generation.configError != null) return false;
        MessageLocation location = messageLocations.get(cardRowOf(messageId));
        return location != null && generation.translationScope
                .allows(location.guildId, location.channelId);
    }

    void rememberMessageRevision(String messageId, String editedTimestamp) {
        if (messageId != null) {
            messageRevisions.put(messageId, new MessageRevision(editedTimestamp));
        }
    }

    void rememberCanonicalContent(String messageId, Object content) {
        MessageRevision revision = messageRevisions.get(messageId);
        StateStore.get().rememberSource(messageId, new StateStore.Source(
                content, revision != null,
                revision == null ? null : revision.editedTimestamp));
    }

    /**
     * A referenced message whose exact edit and retained source are known. The
     * revision must be known on both sides.
     */
    ReferencedTranslation referencedTranslation(String messageId, String editedTimestamp) {
        if (messageId == null) return null;
        StateStore.Source source = StateStore.get().source(messageId);
        MessageRevision revision = messageRevisions.get(messageId);
        if (source == null || !source.revisionKnown || revision == null
                || !Objects.equals(source.editedTimestamp, editedTimestamp)
                || !Objects.equals(revision.editedTimestamp, editedTimestamp)) {
            return null;
        }
        return currentTranslation(messageId, source.content);
    }

    /**
     * Activates a new config. A changed version or scope matching policy clears
     * translation state and caches.
     */
    public void updateConfig(Config.Snapshot generation) {
        if (generation == null) return;
        Config.Snapshot previous = config;
        config = generation;
        Scheduler.get().setMaxConcurrency(generation.maxConcurrency);
        if (previous == null || !previous.version().equals(generation.version())
                || !previous.translationScope.sameMatchingPolicy(generation.translationScope)) {
            StateStore.get().onNewGeneration();
            TranslationCache.get().clear();
            CardState.clear();
        }
        engine = new JsonApiEngine(generation);
    }

    // ------- Traversal cache -------

    /**
     * Records that {@code view} shows message {@code messageId}. The cache is
     * keyed by view identity.
     */
    public void bindView(View view, String messageId) {
        if (view == null || messageId == null) return;
        viewToMessageId.put(view, messageId);
    }

    /** Removes the cached message id for {@code view}. */
    public void unbindView(View view) {
        if (view == null) return;
        viewToMessageId.remove(view);
    }

    /** The binding recorded on exactly this view, without any parent walk. */
    public String directMessageIdOf(View view) {
        if (view == null) return null;
        return viewToMessageId.get(view);
    }

    /**
     * Walks from {@code view} upward through its parent chain and returns
     * the first message id found in the view cache, or {@code null} if no
     * ancestor has been bound.
     */
    public String messageIdOf(View view) {
        View current = view;
        while (current != null) {
            String messageId = viewToMessageId.get(current);
            if (messageId != null) return messageId;
            ViewParent parent = current.getParent();
            current = (parent instanceof View) ? (View) parent : null;
        }
        return null;
    }

    public void reset() {
        viewToMessageId.clear();
        messageRevisions.clear();
        messageLocations.clear();
        contentIdentityToMessageId.clear();
        CardState.clear();
    }

    private static <K, V> Map<K, V> boundedMap(int maxEntries) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        });
    }

    /** Remembers which message owns this content object. */
    public void rememberContent(String messageId, Object content) {
        if (messageId == null || content == null) return;
        contentIdentityToMessageId.put(content, messageId);
    }

    /**
     * Resolves the message owning {@code content}. A current host that owns card
     * identities answers first; otherwise the remembered content mapping is used.
     */
    public String resolveMessageId(Object content) {
        if (content == null) return null;
        InlineIconInjector.HostScope host = InlineIconInjector.currentHost();
        if (host != null && host.ownsCardIdentity()) return host.messageIdOf(content);
        return contentIdentityToMessageId.get(content);
    }

    // Registers each Embed leaf for rerendering, binds the card and starts
    // translation of every leaf that has a key. Returns the first key.
    String registerEmbed(EmbedBinding binding, List<String> keys, View child,
                         Object adapter, Method method, Object[] args) {
        String primary = null;
        for (int i = 0; i < binding.texts.size(); i++) {
            String key = keys.get(i);
            // A null key marks a leaf without text; it stays untranslated.
            if (key == null) continue;
            if (primary == null) primary = key;
            rememberContent(key, binding.texts.get(i));
            if (!RenderDispatcher.isRerendering()) {        // rerender must not mutate its registry
                bindView(child, key);                       // per-segment targeting
                RerenderRegistry.register(key, child, adapter, method, args);
            }
        }
        if (!RenderDispatcher.isRerendering()) {
            if (primary != null) {
                List<String> ownerKeys = new ArrayList<>();
                for (String key : keys) if (key != null) ownerKeys.add(key);
                CardState.bind(cardIdentityOf(primary), primary, ownerKeys);
            }
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i) != null) onMessageBound(keys.get(i), binding.texts.get(i));
            }
        }
        return primary;
    }

    // One key per leaf, in leaf order; leaves without text get null.
    List<String> embedStateKeys(String messageId, List<?> leaves) {
        if (!looksLikeSnowflake(messageId)) {
            throw new IllegalArgumentException("Invalid Embed row identity");
        }
        List<String> hashes = new ArrayList<>(leaves.size());
        StringBuilder manifest = new StringBuilder();
        for (Object leaf : leaves) {
            TextExtractor.Result result = TextExtractor.extract(leaf);
            String hash = result == null || result.text.trim().isEmpty()
                    ? null : contentHashOf(result, config);
            hashes.add(hash);
            manifest.append(hash == null ? "EMPTY" : hash).append('\0');
        }
        String card = Scheduler.contentHash(manifest.toString(), "embed-card");
        List<String> keys = new ArrayList<>(hashes.size());
        for (String hash : hashes) {
            keys.add(hash == null ? null : stateKey(messageId, EMBED_KEY_PREFIX + card + "\0",
                    hash));
        }
        return keys;
    }

    /** The state matching {@code content}, if its scope allows display. */
    ReferencedTranslation currentTranslation(String messageId, Object content) {
        if (!scopeAllowsDisplay(messageId)) return null;
        TextExtractor.Result result = TextExtractor.extract(content);
        StateStore.Entry state = matchingState(messageId, result);
        return state == null ? null : new ReferencedTranslation(state, content, result);
    }

    StateStore.Entry matchingState(String messageId, TextExtractor.Result result) {
        StateStore.Entry state = StateStore.get().peek(messageId);
        return state == null || result == null
                || !contentHashOf(result, config).equals(state.contentHash) ? null : state;
    }

    /**
     * State key owned by one Poll subtree. The version key separates multiple
     * question/answer nodes.
     */
    String pollStateKey(String messageId, String versionKey, Object content) {
        if (!looksLikeSnowflake(messageId) || versionKey == null || versionKey.isEmpty()
                || versionKey.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid Poll state identity");
        }
        TextExtractor.Result result = TextExtractor.extract(content);
        String hash = result == null || result.text.trim().isEmpty()
                ? null : contentHashOf(result, config);
        return hash == null ? null : stateKey(messageId, POLL_KEY_PREFIX + versionKey + "\0", hash);
    }

    static boolean isPollKey(String key) {
        return key != null && key.contains(POLL_KEY_PREFIX);
    }

    public static boolean isCardKey(String key) {
        return key != null && (key.contains(EMBED_KEY_PREFIX) || key.contains(POLL_KEY_PREFIX));
    }

    /** The row part of a card key; other keys are returned unchanged. */
    public static String cardRowOf(String key) {
        if (key == null) return null;
        int separator = isCardKey(key) ? key.indexOf('\0') : -1;
        return separator < 0 ? key : key.substring(0, separator);
    }

    static String cardIdentityOf(String key) {
        return isPollKey(key) ? cardRowOf(key) : key.substring(0, key.lastIndexOf('\0'));
    }

    boolean scopeAllowsDisplay(String messageId) {
        Config.Snapshot generation = config;
        // No translated presentation while the config is invalid.
        if (generation.configError != null) return false;
        MessageLocation location = messageLocations.get(cardRowOf(messageId));
        return location != null
                && generation.translationScope.allows(location.guildId, location.channelId);
    }

    boolean showingOriginal(String key, StateStore.Entry state) {
        if (!scopeAllowsDisplay(key)) return true;
        CardState.Card card = isCardKey(key) ? CardState.forKey(key) : null;
        return isCardKey(key) ? card == null || card.showingOriginal()
                : state.showingOriginal;
    }

    static final class ReferencedTranslation {
        final StateStore.Entry state;
        final Object originalContent;
        final TextExtractor.Result extracted;
        ReferencedTranslation(StateStore.Entry state, Object originalContent,
                              TextExtractor.Result extracted) {
            this.state = state;
            this.originalContent = originalContent;
            this.extracted = extracted;
        }
    }

    private static String stateKey(String owner, String embedSuffix, String hash) {
        return owner + embedSuffix + hash;
    }

    /** Hash of the extracted text, bound to the config version. */
    private static String contentHashOf(TextExtractor.Result result, Config.Snapshot generation) {
        return Scheduler.contentHash(
                result.segmentCount >= 2 ? (result.text + SEGMENT_CACHE_SUFFIX) : result.text,
                generation.version());
    }

    // ------- Lifecycle events -------

    /**
     * Bind-time hook for content owned by a hooked factory (Embed / Poll).
     * Linear flow: extract -> cache lookup -> scheduler -> render.
     */
    public void onMessageBound(String messageId, Object content) {
        try (HookRuntime.Lease lease = HookRuntime.enter()) {
            if (lease == null || messageId == null || content == null) return;
            produceTranslation(messageId, content);
        }
    }

    private void produceTranslation(String messageId, Object content) {
        TextExtractor.Result result = TextExtractor.extract(content);
        String nodeTypes = TextExtractor.typeSummary(content, result);
        ProjectLog.infoOnce("translation.nodeTypes." + nodeTypes,
                "translation content node types=" + nodeTypes);
        if (result == null || result.text.trim().isEmpty()) {
            ProjectLog.warnOnce("translation.noText",
                    "translation skipped: extracted text is empty structurableClass="
                            + content.getClass().getName());
            return;
        }
        // One config snapshot for this request.
        final Config.Snapshot generation = config;
        if (!generation.enabled) {
            ProjectLog.warnOnce("translation.disabled",
                    "translation skipped: auto-translate is disabled");
            return;
        }
        if (!translationAllowed(messageId, generation)) {
            ProjectLog.infoOnce("translation.scopeDenied",
                    "translation skipped: translation scope denied");
            return;
        }
        String contentHash = contentHashOf(result, generation);

        StateStore.Entry state = StateStore.get().obtain(messageId, contentHash);
        rememberCanonicalContent(messageId, content);
        if (state.status == StateStore.Status.TRANSLATING
                || state.status == StateStore.Status.TRANSLATED
                || state.status == StateStore.Status.FAILED) {
            return;
        }

        String cached = TranslationCache.get().get(contentHash);
        if (cached != null) {
            if (StateStore.get().useCached(state, cached)) refreshTranslation(messageId);
            return;
        }

        // Skip text the language detector says needs no translation.
        EnglishDetector.Verdict verdict = EnglishDetector.evaluate(
                result.text, result.textNodeCount, generation.targetLang);
        if (!verdict.shouldTranslate) {
            ProjectLog.infoOnce("translation.languageSkip." + verdict.reason.name(),
                    "translation skipped by language detector reason="
                            + verdict.reason.name()
                            + " textNodes=" + result.textNodeCount
                            + " opaqueNodes=" + result.opaqueNodeCount);
            return;
        }

        ProjectLog.infoOnce("translation.started",
                "translation request started textNodes=" + result.textNodeCount
                        + " segments=" + result.segmentCount);
        final TranslationTaskId task = StateStore.get().begin(state);
        if (task == null) return;

        refreshTranslation(messageId);

        Scheduler.get().submit(
                task,
                result.text,
                engine,
                // Runtime liveness first, then scope and task ownership.
                t -> HookRuntime.isActive()
                        && translationAllowed(t.messageId, config)
                        && StateStore.get().owns(t),
                (t, accepted, translated, err) -> {
                    // Completions run outside the binder entry point, so take a lease again.
                    try (HookRuntime.Lease callbackLease = HookRuntime.enter()) {
                        if (callbackLease != null) onTranslateResult(t, accepted, translated, err);
                    }
                }
        );
    }

    void onTranslateResult(TranslationTaskId task, boolean accepted, String translated, Throwable err) {
        // Logs class names only, never messages.
        ProjectLog.info("translation result received accepted=" + accepted
                + " translatedPresent=" + (translated != null && !translated.isEmpty())
                + " errorClass=" + (err == null ? "none" : err.getClass().getSimpleName())
                + " errorKind=" + (err instanceof TranslationException
                        ? ((TranslationException) err).kind().name() : "none")
                + " causeClass=" + (err == null || err.getCause() == null ? "none"
                        : err.getCause().getClass().getSimpleName()));
        // Commit only if still accepted and in scope.
        boolean committable = accepted && translationAllowed(task.messageId, config);
        boolean cacheable = committable && err == null
                && translated != null && !translated.isEmpty();

        if (!StateStore.get().complete(task, committable, translated, committable && !cacheable
                ? describe(err) : null)) return;
        if (cacheable) TranslationCache.get().put(task.contentHash, translated);

        refreshTranslation(task.messageId);
    }

    private static void refreshTranslation(String messageId) {
        RerenderRegistry.rerender(messageId);
        CardState.Card card = CardState.forKey(messageId);
        if (card != null && card.titleKey != null && !messageId.equals(card.titleKey)) {
            RerenderRegistry.rerender(card.titleKey);
        }
    }

    private static String describe(Throwable err) {
        if (err == null) return "";
        if (err instanceof TranslationException) {
            return ((TranslationException) err).userMessage();
        }
        return err.getClass().getSimpleName();
    }

    // ------- User actions -------

    /**
     * A translated text that could not be rendered. The exact rendered value
     * must match the current translation before the state is discarded.
     */
    public void onTranslationRenderRejected(String messageId, String renderedText) {
        StateStore.Entry state = StateStore.get().peek(messageId);
        if (state == null || state.status != StateStore.Status.TRANSLATED
                || !renderedText.equals(state.translatedText)) {
            return;
        }
        // The cached translation is suspect; drop it.
        TranslationCache.get().remove(state.contentHash);
        if (StateStore.get().rejectRender(messageId, renderedText)) {
            ProjectLog.info("translation render rejected: native structure reconstruction failed");
            refreshTranslation(messageId);
        }
    }

    /** Toggle translated <-> original. Forces a UI redraw. */
    public void toggleShowingOriginal(String key) {
        if (isCardKey(key)) {
            CardState.Card card = CardState.toggle(key);
            if (card != null) {
                for (String cardKey : card.keys) RerenderRegistry.rerender(cardKey);
            }
            return;
        }
        if (StateStore.get().toggle(key)) RerenderRegistry.rerender(key);
    }

    /**
     * Called when the user clicks the injected icon on this message id.
     *
     * <ul>
     *   <li>{@code TRANSLATED} -> toggle between translated and original.</li>
     *   <li>{@code FAILED} -> retry the translation.</li>
     *   <li>other states -> no-op.</li>
     * </ul>
     *
     * For cards only the title key toggles; failed leaves are retried when the
     * card switches to the translation.
     */
    public void onIconClicked(String key) {
        if (key == null) return;
        if (isCardKey(key)) {
            CardState.Card card = CardState.forKey(key);
            if (card == null || !key.equals(card.titleKey)) return;
            toggleShowingOriginal(key);
            if (!card.showingOriginal()) {
                for (String childKey : card.keys) {
                    StateStore.Entry child = StateStore.get().peek(childKey);
                    if (child != null && child.status == StateStore.Status.FAILED) {
                        retry(childKey);
                    }
                }
            }
            return;
        }
        StateStore.Entry state = StateStore.get().peek(key);
        if (state == null) return;
        switch (state.status) {
            case TRANSLATED:
                if (state.translatedText != null) toggleShowingOriginal(key);
                break;
            case FAILED:
                retry(key);
                break;
            default:
                break;
        }
    }

    /** Re-issues translation for a message from its retained source. */
    public void retry(String messageId) {
        if (!HookRuntime.isActive() || !translationAllowed(messageId, config)) return;
        StateStore.Entry state = StateStore.get().peek(messageId);
        if (state == null) return;
        // Only retry while the retained source still matches the row's revision and state.
        StateStore.Source source = StateStore.get().source(messageId);
        MessageRevision rowRevision = messageRevisions.get(messageId);
        if (source == null || (source.revisionKnown
                ? rowRevision == null
                        || !Objects.equals(source.editedTimestamp, rowRevision.editedTimestamp)
                : rowRevision != null)
                || matchingState(messageId, TextExtractor.extract(source.content)) != state) return;
        Object content = source.content;
        if (!StateStore.get().prepareRetry(state)) return;
        refreshTranslation(messageId);
        onMessageBound(messageId, content);
    }

    private static final class MessageRevision {
        final String editedTimestamp;

        MessageRevision(String editedTimestamp) {
            this.editedTimestamp = editedTimestamp;
        }
    }

    private static final String EMBED_KEY_PREFIX = "\0embed:";
    private static final String POLL_KEY_PREFIX = "\0poll:";
    private static final int SNOWFLAKE_MIN = 15;
    private static final int SNOWFLAKE_MAX = 21;

    // Appended to multi-segment text before hashing.
    private static final String SEGMENT_CACHE_SUFFIX = "";

    public static boolean looksLikeSnowflake(String id) {
        if (id == null) return false;
        int len = id.length();
        if (len < SNOWFLAKE_MIN || len > SNOWFLAKE_MAX) return false;
        for (int i = 0; i < len; i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
