/*
 * Hosts the settings screen for the translation module. It builds the whole form in code, loads
 * the stored configuration through SettingsPersistence, and turns the form into a validated
 * Config.Snapshot. That snapshot is committed to local preferences and, while the Xposed service
 * is connected, to its remote "settings" preferences. Saves and syncs run on one background
 * executor under a lock on PreferenceCommit.class, and their results are posted back for the main
 * thread. There, generation counters (service, sync job, form, test) drop results that have gone
 * stale. Flags such as configurationLoaded, saveInProgress, syncInProgress and
 * persistedConfigInvalid decide which controls are enabled, and an invalid stored configuration
 * clears and locks the form until it is reset.
 */
package io.github.alrovia.discordautotranslate.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.service.XposedService;
import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.ConfigurationSync;
import io.github.alrovia.discordautotranslate.core.MemoryPrefs;
import io.github.alrovia.discordautotranslate.core.PreferenceCommit;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Protocols;
import io.github.alrovia.discordautotranslate.core.TranslationScope;
import io.github.alrovia.discordautotranslate.translate.ApiTester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Receives onServiceConnected and onServiceDied from XposedServiceConnectionHolder only while
 * bound, which is from onStart to onStop.
 */
public class SettingsActivity extends Activity implements XposedServiceConnectionHolder.Listener {
    /** Local preferences used before the module service is connected. */
    private static final String PREFS_NAME = "settings_before_activation";
    /**
     * Key of the bundle holding unsaved form values: written by onSaveInstanceState only when the
     * form is dirty, and read back by restoreDraft. STATE_SCOPE_EDITOR holds the open scope
     * dialog's own state instead.
     */
    private static final String STATE_DRAFT = "configuration_draft";
    private static final String STATE_SCOPE_EDITOR = "scope_editor";

    /** Stored target language values; the label arrays are for display only. */
    private static final String[] TARGET_LANGUAGE_VALUES = {
            "\u7b80\u4f53\u4e2d\u6587", "\u7e41\u9ad4\u4e2d\u6587", "English", "\u65e5\u672c\u8a9e",
            "\ud55c\uad6d\uc5b4", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439",
            "\u0423\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "Espa\u00f1ol", "Fran\u00e7ais",
            "Deutsch", "Portugu\u00eas",
            "Italiano", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "\u0641\u0627\u0631\u0633\u06cc",
            "\u0939\u093f\u0928\u094d\u0926\u0940", "\u09ac\u09be\u0982\u09b2\u09be", "\u0e44\u0e17\u0e22",
            "\u05e2\u05d1\u05e8\u05d9\u05ea", "\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
            "Ti\u1ebfng Vi\u1ec7t", "T\u00fcrk\u00e7e", "Bahasa Indonesia"
    };

    /**
     * Index-aligned with TARGET_LANGUAGE_VALUES and TARGET_LANGUAGE_LABELS_ZH, each of 22 entries:
     * the spinner shows the label at a position and selectedTargetLanguage reads the value at the
     * same position. A new language must be added to all three arrays at the same index.
     */
    private static final String[] TARGET_LANGUAGE_LABELS_EN = {
            "Simplified Chinese", "Traditional Chinese", "English", "Japanese",
            "Korean", "Russian", "Ukrainian", "Spanish", "French",
            "German", "Portuguese", "Italian", "Arabic", "Persian",
            "Hindi", "Bengali", "Thai", "Hebrew", "Greek", "Vietnamese",
            "Turkish", "Indonesian"
    };

    /**
     * Used instead of the English labels when isChineseSystemLanguage reports a "zh" first locale.
     */
    private static final String[] TARGET_LANGUAGE_LABELS_ZH = {
            "简体中文", "繁體中文", "英语", "日语", "韩语", "俄语",
            "乌克兰语", "西班牙语", "法语", "德语", "葡萄牙语",
            "意大利语", "阿拉伯语", "波斯语", "印地语", "孟加拉语",
            "泰语", "希伯来语", "希腊语", "越南语", "土耳其语", "印尼语"
    };

    /** Spinner positions match protocolAt() and positionOf(). */
    private static final String[] PROTOCOL_ENTRIES = {
            "OpenAI-Responses",
            "OpenAI-Compatible",
            "Anthropic-Messages"
    };

    /**
     * Fallback prompt: promptOrDefault substitutes it for a blank field, and setTextOrPlaceholder
     * shows an empty field when the stored prompt equals it. The field itself shows the
     * hint_system_prompt resource, not this text.
     */
    private static final String DEFAULT_SYSTEM_PROMPT = Config.DEF_SYSTEM_PROMPT;

    /**
     * Carries test results to the main thread and is handed to SettingsPersistence. onDestroy
     * clears its queue so no posted callback runs after destruction.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Single-threaded so saves and syncs run in submission order. */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /** Persistence results are delivered on the main thread. */
    private final SettingsPersistence persistence =
            new SettingsPersistence(saveExecutor, mainHandler::post);

    /**
     * Chosen once in onCreate; selects the label array and the language of the rollback prefix in
     * save failure messages.
     */
    private boolean chineseUi;
    /**
     * Local store. Posted callbacks compare their captured copy against it and drop their result
     * if it no longer matches.
     */
    private SharedPreferences prefs;
    /**
     * Set by onServiceConnected and cleared by onServiceDied. While remotePrefs is null, a save
     * commits locally only and the status reports that sync is pending.
     */
    private XposedService service;
    private SharedPreferences remotePrefs;

    private Switch enabledInput;
    private Button scopeButton;
    private TextView scopeSummary;
    private Switch loggingInput;
    private Switch streamingInput;
    private Spinner protocolSpinner;
    private EditText urlInput;
    private EditText keyInput;
    private EditText modelInput;
    private Spinner targetLanguageSpinner;
    private ArrayAdapter<String> targetLanguageAdapter;
    /**
     * Values parallel to targetLanguageAdapter's labels. Both lists start from the static arrays
     * and can only grow through ensureTargetLanguageAvailable.
     */
    private final List<String> targetLanguageValues = new ArrayList<>();
    private EditText headersInput;
    private EditText systemPromptInput;
    private EditText timeoutInput;
    private EditText concurrencyInput;
    private EditText testTextInput;
    private TextView resultText;
    private TextView statusText;

    private Button saveButton;
    private Button resetButton;
    private Button configCheckButton;
    private Button testConnectionButton;
    private Button testTranslationButton;
    private TextView enabledHint;
    private TextView loggingHint;
    private TextView streamingHint;

    /** Initial values for detecting unsaved protocol/language changes. */
    private String baselineProtocol;
    private String baselineLang;
    /**
     * Original hints in configurationFields order, captured once the fields are built.
     * applySnapshot restores them after showInvalidSavedConfig has set every hint to null.
     */
    private CharSequence[] fieldHints;
    /**
     * Non-null while the scope editor is showing. That blocks service sync and a second editor,
     * and disables save and tests through the busy checks.
     */
    private Dialog scopeDialog;
    private TranslationScope scopeDraft = TranslationScope.ALL;

    private boolean hasUnsavedChanges;
    /**
     * True while code fills the form, so text watchers, toggle listeners and markSpinnerDirty do
     * not count programmatic changes as edits.
     */
    private boolean loadingUi;
    private boolean started;
    /**
     * Volatile because the save worker reads it off the main thread before touching the stores.
     */
    private volatile boolean destroyed;
    /**
     * Becomes true on the first applyLocalState, even for an invalid configuration. Until then
     * edits are not tracked and save, reset, tests and the scope editor stay disabled.
     */
    private boolean configurationLoaded;
    /**
     * True when the stored configuration failed validation. The form is then emptied and disabled,
     * and only reset is allowed.
     */
    private boolean persistedConfigInvalid;
    private boolean saveInProgress;
    private boolean syncInProgress;
    /**
     * The holder's connection generation captured when the current service arrived. onStart
     * compares it with the holder to detect a reconnect that happened while the activity was
     * stopped.
     */
    private long subscribedConnectionGeneration = -1;
    /**
     * Bumped on every connect and death. Workers capture it and treat any later change as
     * cancellation; it is volatile because the sync worker reads it inside the lock.
     */
    private volatile long serviceGeneration;
    /**
     * serviceGeneration for which a sync was last scheduled, so each connection triggers at most
     * one automatic sync.
     */
    private long syncAttemptGeneration = -1;
    /**
     * Identifies the newest sync job. Only the job whose number still matches may clear
     * syncInProgress and report a status.
     */
    private long syncJobGeneration;
    /**
     * Incremented by every counted edit and by restoreDraft. Save and sync capture it, and when
     * their result returns a changed value means the user edited meanwhile, so the form is not
     * overwritten.
     */
    private long formGeneration;
    private final ExecutorService testExecutor = Executors.newSingleThreadExecutor();
    private Future<?> testFuture;
    private ApiTester.Call testCall;
    /**
     * Incremented when a test starts or is cancelled; finishTest ignores results carrying an older
     * number.
     */
    private long testGeneration;
    /**
     * Scope editor state saved in onStop or onSaveInstanceState, waiting to be reshown. While set,
     * it blocks service sync so the restored dialog is not raced by a form refresh.
     */
    private Bundle pendingScopeEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chineseUi = isChineseSystemLanguage();
        setTitle(R.string.module_name);
        // The views must exist before dirty tracking, draft restore and loading, since all three
        // touch the fields.
        setContentView(buildContentView());
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        installDirtyTracking();
        // At this point persistedConfigInvalid is still false and configurationLoaded false, so a
        // dirty draft is applied to the form before any stored state arrives.
        restoreDraft(savedInstanceState);
        pendingScopeEditor = savedInstanceState == null
                ? null : savedInstanceState.getBundle(STATE_SCOPE_EDITOR);
        // The callback's applyToForm flag, computed by persistence from the form generation and
        // dirty flag it is given, decides whether the loaded values replace a restored draft.
        loadIntoUi();
        updateSaveButtonState();
        if (!persistedConfigInvalid) {
            updateStatus(getString(R.string.status_local_ready));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must be set before bind below, because onServiceConnected ignores callbacks while
        // started is false.
        started = true;
        if (configurationLoaded) {
            // Reload only when no edits or operations are pending.
            if (!saveInProgress && !syncInProgress && !hasUnsavedChanges) loadIntoUi();
        }
        if (service != null
                && (XposedServiceConnectionHolder.currentService() == null
                || subscribedConnectionGeneration != XposedServiceConnectionHolder.connectionGeneration())) {
            // The holder's connection changed while stopped; drop the stale service before rebinding.
            onServiceDied(service);
        }
        XposedServiceConnectionHolder.bind(this);
        // Resumes delivery of persistence results, which is paused in onStop.
        persistence.start();
        // A dialog saved in onStop is reopened only once the configuration is loaded; otherwise
        // the load callback reopens it.
        if (pendingScopeEditor != null && configurationLoaded && !persistence.isLoading()) {
            openScopeEditor();
        }
        updateSaveButtonState();
    }

    @Override
    protected void onStop() {
        // Cleared first so that the dialog's dismiss listener and any result posted after this
        // point skip their work.
        started = false;
        persistence.stop();
        if (scopeDialog != null) {
            // The dialog's state moves into pendingScopeEditor, so onStart or the next load can
            // reopen it with the user's in-progress changes.
            pendingScopeEditor = TranslationScopeEditor.saveState(scopeDialog);
            scopeDialog.dismiss();
            scopeDialog = null;
        }
        XposedServiceConnectionHolder.unbind(this);
        // Bumps testGeneration and cancels the running call, so a test finishing after the stop
        // reports nothing.
        cancelPendingTest();
        updateSaveButtonState();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before the executors shut down, so a queued sync worker sees it and cancels, and no
        // posted callback touches the views.
        destroyed = true;
        persistence.destroy();
        mainHandler.removeCallbacksAndMessages(null);
        cancelPendingTest();
        testExecutor.shutdownNow();
        // shutdownNow drops queued save or sync jobs and interrupts a running one.
        saveExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (scopeDialog != null) {
            outState.putBundle(STATE_SCOPE_EDITOR, TranslationScopeEditor.saveState(scopeDialog));
        } else if (pendingScopeEditor != null) {
            // The open dialog was already saved in onStop.
            outState.putBundle(STATE_SCOPE_EDITOR, pendingScopeEditor);
        }
        // A clean form saves no draft, so a recreated activity simply reloads the stored
        // configuration.
        if (persistedConfigInvalid || !hasUnsavedChanges) return;
        Bundle draft = new Bundle();
        EditText[] fields = configurationFields();
        // Stored under "field_" plus the index in configurationFields order; restoreDraft reads
        // them back by the same index.
        for (int i = 0; i < fields.length; ++i) {
            draft.putString("field_" + i, fields[i].getText().toString());
        }
        draft.putBoolean("enabled", enabledInput.isChecked());
        draft.putString("scope", scopeDraft.toJson());
        draft.putBoolean("logging", loggingInput.isChecked());
        draft.putBoolean("streaming", streamingInput.isChecked());
        // Protocol is stored as a spinner position, which is fixed by PROTOCOL_ENTRIES. Language
        // is stored as its value because positions beyond the built-in list depend on which legacy
        // values were added.
        draft.putInt("protocol", protocolSpinner.getSelectedItemPosition());
        draft.putString("language", selectedTargetLanguage());
        // Baselines travel with the draft so markSpinnerDirty keeps comparing against the stored
        // configuration rather than the draft's own selection.
        draft.putString("baseline_protocol", baselineProtocol);
        draft.putString("baseline_language", baselineLang);
        draft.putBoolean("dirty", hasUnsavedChanges);
        outState.putBundle(STATE_DRAFT, draft);
    }

    private void restoreDraft(Bundle savedInstanceState) {
        Bundle draft = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_DRAFT);
        // Only a dirty draft is restored; without one the form waits for loadIntoUi.
        if (draft == null || !draft.getBoolean("dirty") || persistedConfigInvalid) return;
        loadingUi = true;
        try {
            EditText[] fields = configurationFields();
            for (int i = 0; i < fields.length; ++i) {
                fields[i].setText(draft.getString("field_" + i));
            }
            enabledInput.setChecked(draft.getBoolean("enabled"));
            scopeDraft = TranslationScope.parse(draft.getString("scope"));
            updateScopeSummary();
            loggingInput.setChecked(draft.getBoolean("logging", false));
            protocolSpinner.setSelection(draft.getInt("protocol"));
            streamingInput.setChecked(draft.getBoolean("streaming"));
            String draftLanguage = draft.getString("language");
            // A legacy language from the draft must be appended first; otherwise
            // targetLanguagePosition returns -1 and nothing is selected.
            ensureTargetLanguageAvailable(draftLanguage);
            targetLanguageSpinner.setSelection(
                    targetLanguagePosition(draftLanguage));
            baselineProtocol = draft.getString("baseline_protocol");
            baselineLang = draft.getString("baseline_language");
            hasUnsavedChanges = draft.getBoolean("dirty");
            // Invalidates form generations captured before the restore, so an earlier load or sync
            // result cannot overwrite these edits.
            formGeneration++;
            updateStreamingAvailability();
        } finally {
            loadingUi = false;
        }
    }

    @Override
    public void onServiceConnected(XposedService svc) {
        // Connections arriving while stopped, after destruction, or before prefs exists are
        // ignored; onStart binds again later.
        if (!started || destroyed || prefs == null) return;
        // A repeated delivery of the same service must not bump generations, which would cancel a
        // sync already in flight.
        if (service == svc) return;
        service = svc;
        subscribedConnectionGeneration = XposedServiceConnectionHolder.connectionGeneration();
        // The new generation makes any sync or save still running for a previous service treat its
        // result as stale. syncInProgress is cleared so the sync below is not blocked by that old
        // job.
        serviceGeneration++;
        syncJobGeneration++;
        syncInProgress = false;
        try {
            // If the remote store cannot be opened, no sync runs for this connection. Saves then
            // commit locally only and report sync pending.
            remotePrefs = svc.getRemotePreferences("settings");
        } catch (Throwable t) {
            remotePrefs = null;
            ProjectLog.warn("settings sync access status=FAILED exception="
                    + t.getClass().getSimpleName());
            updateStatus(getString(R.string.status_sync_pending));
            updateSaveButtonState();
            return;
        }
        startServiceSync();
    }

    private void startServiceSync() {
        // Any busy or unready state skips the sync without recording an attempt. The load
        // callback, the scope dialog's dismiss listener and a finished save call this again later.
        if (!started || destroyed || service == null || remotePrefs == null
                || !configurationLoaded || persistence.isLoading()
                || saveInProgress || syncInProgress || scopeDialog != null
                || pendingScopeEditor != null) return;
        // Sync at most once per service generation.
        if (syncAttemptGeneration == serviceGeneration) return;
        // Recorded before scheduling, so a sync that fails to start is not retried until the next
        // connection.
        syncAttemptGeneration = serviceGeneration;

        final long serviceGen = serviceGeneration;
        final long formGen = formGeneration;
        final long syncGen = ++syncJobGeneration;
        // Capture the service and stores; onServiceDied may clear the fields before the worker runs.
        final XposedService boundService = service;
        final SharedPreferences localPrefs = prefs;
        final SharedPreferences remoteSnapshot = remotePrefs;
        syncInProgress = true;
        updateSaveButtonState();
        updateStatus(getString(R.string.status_syncing));
        ProjectLog.info("settings sync start");

        try {
            saveExecutor.execute(() -> {
                final ConfigurationSync.LocalState state;
                final ConfigurationSync.Result result;
                // The same lock guards commitConfiguration's writes, so a sync and a save never
                // interleave on the two stores.
                synchronized (PreferenceCommit.class) {
                    // Rechecked inside the lock because the service may have died or been replaced
                    // while this job waited in the queue.
                    if (destroyed || serviceGen != serviceGeneration) {
                        ProjectLog.info("settings sync end status=CANCELLED");
                        return;
                    }
                    result = ConfigurationSync.synchronize(localPrefs, remoteSnapshot);
                    // Local state is re-read after synchronizing so the form can show exactly what
                    // is now stored.
                    state = ConfigurationSync.loadLocal(localPrefs);
                    recordConfigurationResult("sync", result, state.snapshot);
                }

                persistence.post(() -> {
                    if (!started || destroyed || localPrefs != prefs) return;
                    // The form is refreshed only when the sync moved data and the user has not
                    // edited since the job was queued. For example, formGen 5 captured and
                    // formGeneration now 6 means an edit happened, so the stored state is not
                    // applied.
                    if (result.imported() || result.direction == ConfigurationSync.Direction.EXPORT) {
                        if (saveInProgress || hasUnsavedChanges || formGen != formGeneration) {
                            // Keep the user's edits.
                        } else applyLocalState(state, true);
                    }
                    // State refresh above runs even for a superseded job; only the current job may
                    // clear syncInProgress and set the status.
                    if (serviceGen != serviceGeneration || syncGen != syncJobGeneration
                            || remoteSnapshot != remotePrefs) return;
                    syncInProgress = false;
                    if (state.poisoned) {
                        showInvalidSavedConfig();
                        showPersistenceFailure(true, getString(R.string.status_save_persist_failed));
                        return;
                    }
                    // The status always reports an invalid source, but for an IMPORT direction the
                    // form is not locked here.
                    if (result.status == ConfigurationSync.Status.INVALID_SOURCE) {
                        if (result.direction != ConfigurationSync.Direction.IMPORT) showInvalidSavedConfig();
                        updateSaveButtonState();
                        updateStatus(getString(R.string.status_invalid_saved_config));
                        return;
                    }
                    updateSaveButtonState();
                    // Version numbers come from the service captured at job start, which
                    // onServiceDied cannot null out.
                    updateStatus(result.succeeded()
                            ? getString(R.string.status_connected,
                            boundService.getFrameworkVersion(), boundService.getApiVersion())
                            : getString(R.string.status_sync_failed));
                });
            });
        } catch (Throwable t) {
            ProjectLog.warn("settings sync end status=FAILED exception="
                    + t.getClass().getSimpleName());
            syncInProgress = false;
            updateSaveButtonState();
            updateStatus(getString(R.string.status_sync_failed));
        }
    }

    @Override
    public void onServiceDied(XposedService svc) {
        // Deaths of a service other than the current one are stale and ignored.
        if (!started || destroyed || service != svc) return;
        service = null;
        remotePrefs = null;
        // New generations make the in-flight sync return before clearing syncInProgress, which is
        // why it is cleared here.
        serviceGeneration++;
        syncJobGeneration++;
        syncInProgress = false;
        updateSaveButtonState();
        updateStatus(getString(R.string.status_local_ready));
    }

    // region UI construction

    private View buildContentView() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        content.setPadding(padding, padding, padding, padding);

        statusText = new TextView(this);
        statusText.setTextSize(12);
        content.addView(statusText, matchWrap());

        enabledInput = new Switch(this);
        // Switches are followed by a helper TextView that updateToggleText keeps in step with the
        // switch state.
        enabledHint = addToggle(content, enabledInput, SettingsToggleText.Setting.TRANSLATION);

        scopeButton = new Button(this);
        scopeButton.setText(R.string.scope_title);
        scopeButton.setOnClickListener(v -> openScopeEditor());
        content.addView(scopeButton, matchWrap());
        scopeSummary = new TextView(this);
        scopeSummary.setTextSize(12);
        content.addView(scopeSummary, matchWrap());
        updateScopeSummary();

        loggingInput = new Switch(this);
        loggingHint = addToggle(content, loggingInput, SettingsToggleText.Setting.LOGGING);
        TextView privacy = new TextView(this);
        privacy.setTextSize(12);
        privacy.setText(R.string.hint_logging_privacy);
        content.addView(privacy, matchWrap());

        TextView protocolLabel = new TextView(this);
        protocolLabel.setText(R.string.label_protocol);
        protocolLabel.setPadding(0, dp(8), 0, 0);
        content.addView(protocolLabel, matchWrap());

        protocolSpinner = new Spinner(this);
        ArrayAdapter<String> protocolAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, PROTOCOL_ENTRIES);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(protocolAdapter);
        // Position 1 is the default before any configuration loads; applySnapshot replaces it.
        protocolSpinner.setSelection(
                positionOf("openai-compatible"));
        content.addView(protocolSpinner, matchWrap());
        // Both callbacks refresh the streaming switch, since its availability depends on the
        // protocol, and then check for a real change.
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateStreamingAvailability();
                markSpinnerDirty();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateStreamingAvailability();
                markSpinnerDirty();
            }
        });
        TextView protocolHint = new TextView(this);
        protocolHint.setTextSize(12);
        protocolHint.setText(R.string.hint_protocol);
        content.addView(protocolHint, matchWrap());

        streamingInput = new Switch(this);
        streamingHint = addToggle(content, streamingInput, SettingsToggleText.Setting.STREAMING);
        TextView draftNotice = new TextView(this);
        draftNotice.setTextSize(12);
        draftNotice.setText(R.string.hint_switch_draft);
        content.addView(draftNotice, matchWrap());

        urlInput = addField(content, getString(R.string.label_api_url),
                getString(R.string.hint_api_url), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        keyInput = addField(content, getString(R.string.label_api_key), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Hint equals the default applied by snapshotFromUi and setTextOrPlaceholder, so an empty
        // field shows the value that will be saved. Timeout and concurrency below follow the same
        // rule.
        modelInput = addField(content, getString(R.string.label_model), Config.DEF_MODEL, InputType.TYPE_CLASS_TEXT);

        TextView languageLabel = new TextView(this);
        languageLabel.setText(R.string.label_target_language);
        languageLabel.setPadding(0, dp(8), 0, 0);
        content.addView(languageLabel, matchWrap());
        targetLanguageSpinner = new Spinner(this);
        // Cleared before filling so a rebuilt form starts from the built-in values only.
        targetLanguageValues.clear();
        targetLanguageValues.addAll(Arrays.asList(TARGET_LANGUAGE_VALUES));
        String[] labels = chineseUi ? TARGET_LANGUAGE_LABELS_ZH : TARGET_LANGUAGE_LABELS_EN;
        targetLanguageAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(labels)));
        targetLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetLanguageSpinner.setAdapter(targetLanguageAdapter);
        // Selects the first built-in value as the default before any configuration loads.
        targetLanguageSpinner.setSelection(targetLanguagePosition(Config.DEF_TARGET_LANG));
        targetLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                markSpinnerDirty();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                markSpinnerDirty();
            }
        });
        content.addView(targetLanguageSpinner, matchWrap());

        headersInput = addField(content, getString(R.string.label_headers), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        systemPromptInput = addField(content, getString(R.string.label_system_prompt),
                getString(R.string.hint_system_prompt),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        timeoutInput = addField(content, getString(R.string.label_timeout),
                String.valueOf(Config.DEF_TIMEOUT_MS),
                InputType.TYPE_CLASS_NUMBER);
        concurrencyInput = addField(content, getString(R.string.label_concurrency),
                String.valueOf(Config.DEF_MAX_CONCURRENCY),
                InputType.TYPE_CLASS_NUMBER);
        testTextInput = addField(content, getString(R.string.label_test_text),
                getString(R.string.hint_test_text),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Hints are captured only after every field exists and before anything can clear them.
        fieldHints = new CharSequence[configurationFields().length];
        EditText[] fields = configurationFields();
        for (int i = 0; i < fields.length; ++i) fieldHints[i] = fields[i].getHint();

        TextView privacyNotice = new TextView(this);
        privacyNotice.setTextSize(12);
        privacyNotice.setText(R.string.privacy_notice);
        content.addView(privacyNotice, matchWrap());

        saveButton = new Button(this);
        saveButton.setText(R.string.button_save);
        // Stays disabled until updateSaveButtonState runs after a load.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(v -> save());
        content.addView(saveButton, matchWrap());

        resetButton = new Button(this);
        resetButton.setText(R.string.button_reset_saved_settings);
        // Shown only while the stored configuration is invalid.
        resetButton.setVisibility(View.GONE);
        resetButton.setOnClickListener(v -> confirmResetSavedSettings());
        content.addView(resetButton, matchWrap());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        configCheckButton = new Button(this);
        configCheckButton.setText(R.string.button_config_check);
        configCheckButton.setOnClickListener(v -> runSelfCheck());
        // Zero width with weight 1 splits the row equally among the three buttons.
        buttons.addView(configCheckButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        testConnectionButton = new Button(this);
        testConnectionButton.setText(R.string.button_test_connection);
        testConnectionButton.setOnClickListener(v -> runTestTranslation(true));
        buttons.addView(testConnectionButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        testTranslationButton = new Button(this);
        testTranslationButton.setText(R.string.button_test_translation);
        testTranslationButton.setOnClickListener(v -> runTestTranslation(false));
        buttons.addView(testTranslationButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons, matchWrap());

        resultText = new TextView(this);
        resultText.setTextSize(12);
        resultText.setPadding(0, dp(8), 0, 0);
        content.addView(resultText, matchWrap());

        ScrollView scrollView = new ScrollView(this);
        // Pad the scroll view by the system window insets.
        scrollView.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            // Consuming the insets keeps children from padding for them a second time.
            return insets.consumeSystemWindowInsets();
        });
        scrollView.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    private TextView addToggle(LinearLayout parent, Switch toggle,
            SettingsToggleText.Setting setting) {
        toggle.setShowText(false);
        toggle.setTextSize(16);
        toggle.setMinimumHeight(dp(48));
        parent.addView(toggle, matchWrap());

        TextView helper = new TextView(this);
        helper.setTextSize(12);
        parent.addView(helper, matchWrap());
        // Programmatic setChecked also lands here; markDirty ignores those calls while loadingUi
        // is set or before loading.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            updateToggleText(toggle, helper, setting);
            markDirty();
        });
        updateToggleText(toggle, helper, setting);
        return helper;
    }

    private void updateToggleText(Switch toggle, TextView helper,
            SettingsToggleText.Setting setting) {
        SettingsToggleText text = SettingsToggleText.select(
                setting, toggle.isChecked(), configurationLoaded, persistedConfigInvalid,
                protocolSpinner == null ? null : protocolAt(protocolSpinner.getSelectedItemPosition()));
        toggle.setText(getString(R.string.switch_title_state,
                getString(setting.title), getString(text.state)));
        helper.setText(text.description);
    }

    private void updateScopeSummary() {
        // Summary combines the default mode with the number of listed servers and channels.
        scopeSummary.setText(getString(R.string.scope_summary,
                getString(scopeDraft.defaultTranslate
                        ? R.string.scope_default_translate
                        : R.string.scope_default_do_not_translate),
                scopeDraft.servers.size(), scopeDraft.channels.size()));
    }

    private boolean canOpenScopeEditor() {
        return started && !destroyed && configurationLoaded && !persistedConfigInvalid
                && !persistence.isLoading() && scopeDialog == null
                && !saveInProgress && !syncInProgress;
    }

    private void openScopeEditor() {
        if (!canOpenScopeEditor()) return;
        // Pending state is used once. A restored editor starts from its own saved scope rather
        // than scopeDraft, so edits made inside the dialog survive recreation.
        Bundle restoredEditor = pendingScopeEditor;
        pendingScopeEditor = null;
        scopeDialog = TranslationScopeEditor.show(this,
                restoredEditor == null ? scopeDraft
                        : TranslationScope.parse(restoredEditor.getString("scope")),
                scope -> {
            scopeDraft = scope;
            updateScopeSummary();
            markDirty();
        });
        if (restoredEditor != null) {
            TranslationScopeEditor.restoreState(scopeDialog, restoredEditor);
        }
        // Dismissal re-enables the blocked controls and retries the sync that was held back while
        // the dialog was open. That retry is skipped if onStop parked the dialog state for
        // reopening.
        scopeDialog.setOnDismissListener(dialog -> {
            scopeDialog = null;
            updateSaveButtonState();
            if (started && !destroyed && pendingScopeEditor == null) startServiceSync();
        });
        updateSaveButtonState();
    }

    private EditText addField(LinearLayout parent, String label, String hint, int inputType) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setPadding(0, dp(8), 0, 0);
        parent.addView(labelView, matchWrap());
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        parent.addView(editText, matchWrap());
        return editText;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * protocolAt and positionOf are inverses over positions 0 to 2. Any other position gives null,
     * and an unknown stored protocol gives INVALID_POSITION, leaving no selection.
     */
    private static String protocolAt(int position) {
        if (position == 0) return "openai-responses";
        if (position == 1) return "openai-compatible";
        if (position == 2) return "anthropic-messages";
        return null;
    }

    private static int positionOf(String value) {
        if ("openai-responses".equals(value)) return 0;
        if ("openai-compatible".equals(value)) return 1;
        if ("anthropic-messages".equals(value)) return 2;
        return AdapterView.INVALID_POSITION;
    }

    /** Marks the form dirty on any text edit. */
    private void installDirtyTracking() {
        // One watcher serves every text field. onTextChanged also fires for setText during loads,
        // which markDirty filters out.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                markDirty();
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
        urlInput.addTextChangedListener(watcher);
        keyInput.addTextChangedListener(watcher);
        modelInput.addTextChangedListener(watcher);
        headersInput.addTextChangedListener(watcher);
        systemPromptInput.addTextChangedListener(watcher);
        timeoutInput.addTextChangedListener(watcher);
        concurrencyInput.addTextChangedListener(watcher);
        testTextInput.addTextChangedListener(watcher);
    }

    private void markDirty() {
        // Edits count only once a valid configuration is loaded; typing into a locked form never
        // marks it dirty.
        if (!loadingUi && configurationLoaded && !persistedConfigInvalid) {
            formGeneration++;
            hasUnsavedChanges = true;
        }
    }

    /** Spinner callbacks also fire on programmatic selection; only a change from the baseline counts. */
    private void markSpinnerDirty() {
        if (loadingUi || !configurationLoaded || persistedConfigInvalid) return;
        String protocol = protocolAt(protocolSpinner.getSelectedItemPosition());
        String lang = selectedTargetLanguage();
        // If the baseline protocol sits at position 1, re-selecting position 1 leaves the form
        // clean, while choosing 0 marks it dirty. Switching back to 1 does not clear the flag.
        if (!sameValue(protocol, baselineProtocol) || !sameValue(lang, baselineLang)) {
            formGeneration++;
            hasUnsavedChanges = true;
        }
    }

    private static boolean sameValue(String left, String right) {
        // Null-safe equality: two nulls match, and null never equals a value.
        return left == null ? right == null : left.equals(right);
    }

    private void updateStreamingAvailability() {
        if (streamingInput == null || protocolSpinner == null) return;
        int position = protocolSpinner.getSelectedItemPosition();
        // After showInvalidSavedConfig the position is INVALID_POSITION (-1), which fails this
        // check and disables streaming.
        boolean validProtocol = position >= 0
                && position < PROTOCOL_ENTRIES.length;
        // Only the switch's enabled state changes; its checked value is kept and still saved.
        streamingInput.setEnabled(configurationLoaded && !persistedConfigInvalid
                && validProtocol
                && Protocols.supportsStreaming(protocolAt(position)));
        updateToggleText(streamingInput, streamingHint, SettingsToggleText.Setting.STREAMING);
    }

    private void ensureTargetLanguageAvailable(String value) {
        // Appends the value and a generic label together so both lists stay index-aligned. For
        // example, a stored value outside the 22 built-ins lands at index 22. Null and
        // already-known values change nothing.
        if (value == null || targetLanguageAdapter == null
                || targetLanguageValues.contains(value)) return;
        targetLanguageValues.add(value);
        // Unknown stored values are shown with a generic label.
        targetLanguageAdapter.add(getString(R.string.legacy_language));
    }

    private int targetLanguagePosition(String value) {
        // Returns -1 for an unknown value, which leaves the spinner without a valid selection.
        return targetLanguageValues.indexOf(value);
    }

    private String selectedTargetLanguage() {
        int position = targetLanguageSpinner.getSelectedItemPosition();
        // Returns null when nothing valid is selected, as after showInvalidSavedConfig.
        return position >= 0 && position < targetLanguageValues.size()
                ? targetLanguageValues.get(position) : null;
    }

    private boolean isChineseSystemLanguage() {
        // Only the first configured locale counts, and any "zh" region selects the Chinese labels.
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        return "zh".equalsIgnoreCase(locale.getLanguage());
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, density 2.75 turns dp(16) into 44.
        float scale = getResources().getDisplayMetrics().density;
        return Math.round(value * scale);
    }
    // endregion

    // region Data loading and saving

    private EditText[] configurationFields() {
        // Order matters: it defines the "field_" draft keys and the fieldHints indices. It
        // includes the test text field, which is never part of a snapshot.
        return new EditText[] {
                urlInput, keyInput, modelInput, headersInput,
                systemPromptInput, timeoutInput, concurrencyInput, testTextInput
        };
    }

    /** An invalid saved configuration locks the form; only reset is possible. */
    private void showInvalidSavedConfig() {
        // The scope editor is closed and any parked editor state dropped, because the scope can no
        // longer be edited.
        persistedConfigInvalid = true;
        pendingScopeEditor = null;
        if (scopeDialog != null) {
            scopeDialog.dismiss();
            scopeDialog = null;
        }
        // Restores the caller's loadingUi value instead of forcing false, since this can run while
        // a load is applying state.
        boolean previousLoadingUi = loadingUi;
        loadingUi = true;
        try {
            cancelPendingTest();
            // The form no longer represents the enforceable configuration.
            ProjectLog.configure(Config.invalidSnapshot());
            enabledInput.setChecked(false);
            scopeDraft = TranslationScope.ALL;
            scopeSummary.setText("");
            loggingInput.setChecked(false);
            streamingInput.setChecked(false);
            // Clearing both selections makes protocolAt and selectedTargetLanguage return null
            // while the form is locked.
            protocolSpinner.setSelection(AdapterView.INVALID_POSITION);
            targetLanguageSpinner.setSelection(AdapterView.INVALID_POSITION);
            for (EditText field : configurationFields()) {
                field.setText("");
                // Hints are removed too, so no default value appears as if it were configured.
                field.setHint(null);
            }
            baselineProtocol = null;
            baselineLang = null;
            hasUnsavedChanges = false;
            resultText.setText("");
        } finally {
            loadingUi = previousLoadingUi;
        }
        updateSaveButtonState();
        updateStatus(getString(R.string.status_invalid_saved_config));
    }

    private void loadIntoUi() {
        // prefs is captured so the callback can detect a replaced store and drop its result.
        SharedPreferences localSnapshot = prefs;
        // A load already in progress is not restarted; its callback will apply the state.
        if (localSnapshot == null || destroyed || persistence.isLoading()) return;
        try {
            persistence.load(localSnapshot, () -> formGeneration, () -> hasUnsavedChanges,
                    (state, applyToForm) -> {
                        if (destroyed || localSnapshot != prefs) return;
                        applyLocalState(state, applyToForm);
                        updateSaveButtonState();
                        // A parked scope editor is reopened first and sync waits for its
                        // dismissal; otherwise sync starts right away.
                        if (pendingScopeEditor != null && started && !persistedConfigInvalid) {
                            openScopeEditor();
                        } else {
                            startServiceSync();
                        }
                    });
        } catch (RuntimeException t) {
            ProjectLog.warn("settings load end status=FAILED exception="
                    + t.getClass().getSimpleName());
            updateStatus(getString(R.string.status_save_persist_failed));
        }
        updateSaveButtonState();
    }
    private void applyLocalState(ConfigurationSync.LocalState state, boolean applyToForm) {
        // Set even for an invalid configuration, so that the reset button becomes usable.
        configurationLoaded = true;
        if (state.snapshot.configError != null) {
            showInvalidSavedConfig();
            if (state.poisoned) showPersistenceFailure(true, getString(R.string.status_save_persist_failed));
        } else {
            persistedConfigInvalid = false;
            // Logging follows the stored configuration even when applyToForm is false and the
            // user's edits stay on screen.
            ProjectLog.configure(state.snapshot);
            if (applyToForm) applySnapshot(state.snapshot);
        }
    }

    private void applySnapshot(Config.Snapshot snapshot) {
        loadingUi = true;
        try {
            persistedConfigInvalid = false;
            // A valid source also needs the usual field-specific placeholders restored.
            EditText[] fields = configurationFields();
            for (int i = 0; i < fields.length; ++i) fields[i].setHint(fieldHints[i]);
            enabledInput.setChecked(snapshot.enabled);
            scopeDraft = snapshot.translationScope;
            updateScopeSummary();
            loggingInput.setChecked(snapshot.loggingEnabled);
            // An unknown stored protocol gives INVALID_POSITION here, so no protocol is selected.
            protocolSpinner.setSelection(positionOf(snapshot.protocol));
            streamingInput.setChecked(snapshot.streaming);
            // Streaming is checked before availability is updated, so a stored value survives even
            // when the protocol disables the switch.
            updateStreamingAvailability();
            setTextOrPlaceholder(urlInput, snapshot.apiUrl, Config.DEF_API_URL);
            setTextOrPlaceholder(keyInput, snapshot.apiKey, "");
            setTextOrPlaceholder(modelInput, snapshot.model, Config.DEF_MODEL);
            // Legacy values must be added before their position is looked up.
            ensureTargetLanguageAvailable(snapshot.targetLang);
            targetLanguageSpinner.setSelection(targetLanguagePosition(snapshot.targetLang));
            setTextOrPlaceholder(headersInput, snapshot.extraHeaders, "");
            setTextOrPlaceholder(systemPromptInput, snapshot.systemPrompt, DEFAULT_SYSTEM_PROMPT);
            // A stored timeout of 30000 equals the default, so the field is left empty and its
            // hint shows 30000.
            setTextOrPlaceholder(timeoutInput,
                    String.valueOf(snapshot.timeoutMs), String.valueOf(Config.DEF_TIMEOUT_MS));
            setTextOrPlaceholder(concurrencyInput,
                    String.valueOf(snapshot.maxConcurrency), String.valueOf(Config.DEF_MAX_CONCURRENCY));
            // Baselines become the stored values, so later spinner callbacks mark the form dirty
            // only on a real change.
            baselineProtocol = snapshot.protocol;
            baselineLang = snapshot.targetLang;
            hasUnsavedChanges = false;
        } finally {
            loadingUi = false;
            updateSaveButtonState();
        }
    }

    private void save() {
        if (persistedConfigInvalid) {
            updateStatus(getString(R.string.status_invalid_saved_config));
            return;
        }
        // Busy or unloaded states ignore the click, because the button is disabled then anyway.
        if (!configurationLoaded || persistence.isLoading() || saveInProgress || syncInProgress) return;
        if (!started || destroyed || prefs == null) {
            updateStatus(getString(R.string.status_save_persist_failed));
            return;
        }
        // Validation runs through the same Config.read path used for stored values; an invalid
        // form writes nothing.
        final Config.Snapshot snapshot = snapshotFromUi();
        if (snapshot.configError != null) {
            ProjectLog.warn("settings save end status=INVALID_SOURCE");
            updateStatus(getString(R.string.status_invalid_config));
            return;
        }
        commitConfiguration(snapshot);
    }

    private void confirmResetSavedSettings() {
        // Reset is offered only while the stored configuration is locked, and only after the user
        // confirms.
        if (!started || destroyed || !persistedConfigInvalid || persistence.isLoading()
                || saveInProgress || syncInProgress) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.button_reset_saved_settings)
                .setMessage(R.string.confirm_reset_saved_settings)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.button_reset_saved_settings,
                        (dialog, which) -> commitConfiguration(null))
                .show();
    }

    /** A null snapshot resets the saved configuration. */
    private void commitConfiguration(Config.Snapshot snapshot) {
        // A null snapshot means reset.
        final boolean reset = snapshot == null;
        final String action = reset ? "reset" : "save";
        // reset != persistedConfigInvalid lets a save run only on a valid configuration and a
        // reset only on a locked one.
        if (!configurationLoaded || persistence.isLoading() || saveInProgress
                || syncInProgress || reset != persistedConfigInvalid) return;
        if (!reset && snapshot.configError != null) {
            updateStatus(getString(R.string.status_invalid_config));
            return;
        }
        if (!started || destroyed || prefs == null) {
            showPersistenceFailure(reset, getString(R.string.status_save_persist_failed));
            return;
        }
        // Stores and generations are captured so the result can detect a replaced store, a
        // reconnect or new edits made while the job ran.
        final SharedPreferences localSnapshot = prefs;
        final SharedPreferences remoteSnapshot = remotePrefs;
        final long formGen = formGeneration;
        final long serviceGen = serviceGeneration;
        saveInProgress = true;
        updateSaveButtonState();
        updateStatus(getString(R.string.status_saving));
        if (reset) resultText.setText(R.string.status_resetting);
        ProjectLog.info("settings " + action + " start");

        try {
            saveExecutor.execute(() -> {
                final ConfigurationSync.Result result;
                final ConfigurationSync.LocalState state;
                synchronized (PreferenceCommit.class) {
                    // The remote store may be null, in which case only local storage is written.
                    result = ConfigurationSync.save(localSnapshot, remoteSnapshot, snapshot);
                    state = ConfigurationSync.loadLocal(localSnapshot);
                    recordConfigurationResult(action, result, state.snapshot);
                }
                final boolean committed = result.localCommitted;
                // Counts as synced only when a remote store existed and the whole operation
                // succeeded.
                final boolean synced = remoteSnapshot != null && result.succeeded();
                final Throwable failure = result.failure;
                final PreferenceCommit.Result commit = result.transaction;

                persistence.post(() -> {
                    if (!started || destroyed || localSnapshot != prefs) return;
                    saveInProgress = false;
                    updateSaveButtonState();
                    // Failure message carries the exception class name and, when a rollback also
                    // failed, a second line for that failure.
                    if (!committed) {
                        // A poisoned local state locks the form even though the save failed.
                        if (state.poisoned) showInvalidSavedConfig();
                        String message = failure == null
                                ? getString(R.string.status_save_persist_failed)
                                : getString(R.string.status_save_failed,
                                failure.getClass().getSimpleName());
                        if (commit != null && commit.rollbackFailed) {
                            message += "\n" + (chineseUi ? "回滚：" : "Rollback: ")
                                    + (commit.rollbackFailure == null
                                    ? getString(R.string.status_save_persist_failed)
                                    : getString(R.string.status_save_failed,
                                    commit.rollbackFailure.getClass().getSimpleName()));
                        }
                        showPersistenceFailure(reset || persistedConfigInvalid, message);
                    } else if (reset) {
                        // The form is overwritten only if nothing was edited since the reset
                        // started. The status then says a restart is needed if synced with the
                        // same service, sync pending without a remote store, and sync failed
                        // otherwise.
                        applyLocalState(state, !hasUnsavedChanges && formGen == formGeneration);
                        String status = getString(!synced || remotePrefs != remoteSnapshot
                                || serviceGen != serviceGeneration
                                ? (remoteSnapshot == null
                                ? R.string.status_reset_sync_pending
                                : R.string.status_reset_sync_failed)
                                : R.string.status_reset_saved_restart);
                        resultText.setText(status);
                        updateStatus(status);
                    } else {
                        // Baselines move only if the form is unchanged since the save began. If
                        // the user typed during the save, the form stays dirty and the toast still
                        // confirms the stored values.
                        if (formGen == formGeneration) {
                            baselineProtocol = snapshot.protocol;
                            baselineLang = snapshot.targetLang;
                            hasUnsavedChanges = false;
                        }
                        toast(getString(R.string.toast_saved));
                        updateStatus(synced && remotePrefs == remoteSnapshot
                                && serviceGen == serviceGeneration
                                ? getString(R.string.status_saved_restart)
                                : getString(R.string.status_sync_pending));
                    }
                    // A reconnect during the save skipped its sync because saveInProgress was set;
                    // retry now that the save is finished.
                    if (service != null && serviceGen != serviceGeneration) {
                        startServiceSync();
                    }
                });
            });
        } catch (Throwable t) {
            ProjectLog.warn("settings " + action + " end status=FAILED exception="
                    + t.getClass().getSimpleName());
            saveInProgress = false;
            updateSaveButtonState();
            showPersistenceFailure(reset, getString(R.string.status_save_failed,
                    t.getClass().getSimpleName()));
        }
    }

    private static void recordConfigurationResult(String action,
                                                  ConfigurationSync.Result result,
                                                  Config.Snapshot snapshot) {
        // Runs on the worker thread. Logging follows the stored snapshot only when the local
        // commit went through.
        if (result.localCommitted) ProjectLog.configure(snapshot);
        // Only status names and exception class names are logged, never configuration values or
        // messages.
        String line = "settings " + action + " end status=" + result.status.name()
                + " direction=" + (result.direction == null ? "NONE" : result.direction.name())
                + " localCommitted=" + result.localCommitted;
        if (result.failure != null) {
            line += " exception=" + result.failure.getClass().getSimpleName();
        }
        if (result.transaction != null && result.transaction.rollbackFailed) {
            line += " rollbackFailed=true";
            if (result.transaction.rollbackFailure != null) {
                line += " rollbackException="
                        + result.transaction.rollbackFailure.getClass().getSimpleName();
            }
        }
        if (result.succeeded()) ProjectLog.info(line);
        else ProjectLog.warn(line);
    }

    private void showPersistenceFailure(boolean reset, String message) {
        // A reset failure is also shown in the result area, where the reset progress message was
        // written.
        if (reset) {
            resultText.setText(getString(R.string.status_reset_failed, message));
        }
        updateStatus(message);
    }

    private void updateSaveButtonState() {
        // allowEdit governs save and reset, which must wait for loading, saving and syncing.
        // configurationEditable governs the fields, which stay editable during a save or sync.
        boolean allowEdit = started && !destroyed && prefs != null && configurationLoaded
                && !persistence.isLoading() && !saveInProgress && !syncInProgress;
        boolean configurationEditable = configurationLoaded
                && !persistedConfigInvalid;
        if (saveButton != null) saveButton.setEnabled(allowEdit && !persistedConfigInvalid);
        if (resetButton != null) {
            resetButton.setVisibility(persistedConfigInvalid ? View.VISIBLE : View.GONE);
            resetButton.setEnabled(allowEdit && persistedConfigInvalid);
        }
        enabledInput.setEnabled(configurationEditable);
        scopeButton.setEnabled(canOpenScopeEditor());
        // INVISIBLE rather than GONE keeps the form's layout unchanged.
        scopeSummary.setVisibility(persistedConfigInvalid ? View.INVISIBLE : View.VISIBLE);
        loggingInput.setEnabled(configurationEditable);
        updateToggleText(enabledInput, enabledHint, SettingsToggleText.Setting.TRANSLATION);
        updateToggleText(loggingInput, loggingHint, SettingsToggleText.Setting.LOGGING);
        protocolSpinner.setEnabled(configurationEditable);
        // INVISIBLE rather than GONE, for the same layout reason as the scope summary.
        protocolSpinner.setVisibility(persistedConfigInvalid
                ? View.INVISIBLE : View.VISIBLE);
        targetLanguageSpinner.setEnabled(configurationEditable);
        targetLanguageSpinner.setVisibility(persistedConfigInvalid
                ? View.INVISIBLE : View.VISIBLE);
        for (EditText field : configurationFields()) {
            field.setEnabled(configurationEditable);
        }
        updateStreamingAvailability();
        // Test buttons stay disabled while a test future is pending.
        setTestButtonsEnabled(testFuture == null);
    }

    private static Object parseIntInput(EditText input, int defaultValue) {
        // Results are Integer, the default, or the raw text: " 45 " gives 45, "" gives the
        // default, and "abc" or "99999999999" (beyond int range) is passed on as a String for
        // Config.read to judge.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return defaultValue; // Empty uses the default.
        try { return Integer.valueOf(text); }
        catch (NumberFormatException ignored) { return text; } // Non-numeric text is passed on unchanged.
    }

    private static String textOrDefault(EditText input, String defaultValue) {
        // Surrounding whitespace is dropped, and a blank field yields the default.
        String text = input.getText().toString().trim();
        return text.isEmpty() ? defaultValue : text;
    }

    /** A value equal to the default is shown as an empty field so the hint appears. */
    private static void setTextOrPlaceholder(EditText input, String value, String defaultValue) {
        input.setText(defaultValue.equals(value) ? "" : value);
    }

    /** The prompt is not trimmed; only a blank field falls back to the default. */
    private static String promptOrDefault(EditText input, String defaultValue) {
        String value = input.getText().toString();
        return value.trim().isEmpty() ? defaultValue : value;
    }

    private Config.Snapshot snapshotFromUi() {
        // A locked form yields the invalid snapshot instead of reading the empty fields.
        if (persistedConfigInvalid) return Config.invalidSnapshot();
        // Form values go into an in-memory preference map under the stored keys, so Config.read
        // applies the same validation as for saved preferences.
        MemoryPrefs values = new MemoryPrefs();
        values.put(Config.KEY_ENABLED, enabledInput.isChecked());
        values.put(Config.KEY_TRANSLATION_SCOPE, scopeDraft.toJson());
        values.put(Config.KEY_LOGGING_ENABLED, loggingInput.isChecked());
        values.put(Config.KEY_PROTOCOL,
                protocolAt(protocolSpinner.getSelectedItemPosition()));
        values.put(Config.KEY_STREAMING, streamingInput.isChecked());
        values.put(Config.KEY_API_URL, textOrDefault(urlInput, Config.DEF_API_URL));
        // The key is trimmed but has no default; headers below are stored exactly as typed.
        values.put(Config.KEY_API_KEY, keyInput.getText().toString().trim());
        values.put(Config.KEY_MODEL, textOrDefault(modelInput, Config.DEF_MODEL));
        // Null when no language is selected.
        values.put(Config.KEY_TARGET_LANG, selectedTargetLanguage());
        values.put(Config.KEY_EXTRA_HEADERS, headersInput.getText().toString());
        values.put(Config.KEY_SYSTEM_PROMPT,
                promptOrDefault(systemPromptInput, DEFAULT_SYSTEM_PROMPT));
        values.put(Config.KEY_TIMEOUT_MS, parseIntInput(timeoutInput, Config.DEF_TIMEOUT_MS));
        values.put(Config.KEY_MAX_CONCURRENCY,
                parseIntInput(concurrencyInput, Config.DEF_MAX_CONCURRENCY));
        return Config.read(values);
    }
    // endregion

    // region Diagnostics

    private void runSelfCheck() {
        if (persistedConfigInvalid) {
            updateStatus(getString(R.string.status_invalid_saved_config));
            return;
        }
        if (!started || destroyed || !configurationLoaded || persistence.isLoading()
                || saveInProgress || syncInProgress || testFuture != null) return;
        // Runs synchronously on the main thread, unlike the network tests.
        showResult(ApiTester.selfCheck(snapshotFromUi()));
    }

    private void runTestTranslation(boolean connectionTestOnly) {
        if (!started || destroyed || !configurationLoaded || persistence.isLoading()
                || persistedConfigInvalid
                || saveInProgress || syncInProgress || testFuture != null) return;
        Config.Snapshot config = snapshotFromUi();
        final String text = testTextInput.getText().toString();
        // Only the translation test needs text; the connection test sends whatever the field
        // holds.
        if (!connectionTestOnly && text.trim().isEmpty()) {
            resultText.setText(R.string.status_enter_test_text);
            return;
        }
        final long generation = ++testGeneration;
        resultText.setText(R.string.status_requesting);
        setTestButtonsEnabled(false);
        final ApiTester.Call call = ApiTester.newCall(config,
                connectionTestOnly ? ApiTester.TestKind.CONNECTION : ApiTester.TestKind.TRANSLATION,
                text);
        testCall = call;
        // done() runs on the executor thread or on whichever thread cancels the task, so results
        // are posted to the main thread together with this task's generation and identity.
        FutureTask<ApiTester.Result> future = new FutureTask<ApiTester.Result>(call) {
            @Override
            protected void done() {
                try {
                    // get() does not block here, because done() runs only after the task has
                    // finished.
                    final ApiTester.Result result = get();
                    mainHandler.post(() -> finishTest(generation, this, result, null));
                } catch (CancellationException ignored) {
                    // Cancelled tests report nothing.
                } catch (InterruptedException error) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                    recordUnexpectedTestFailure(error);
                    mainHandler.post(() -> finishTest(generation, this, null, error));
                } catch (ExecutionException error) {
                    // The cause is unwrapped so the report names the real exception class rather
                    // than ExecutionException.
                    final Throwable cause = error.getCause() == null ? error : error.getCause();
                    recordUnexpectedTestFailure(cause);
                    mainHandler.post(() -> finishTest(generation, this, null, cause));
                }
            }
        };
        // Stored before execute so that finishTest's identity check can match this task.
        testFuture = future;
        try {
            testExecutor.execute(future);
        } catch (Throwable error) {
            // Cancel both the call and the task before re-enabling the buttons.
            ProjectLog.warn("settings test submission end status=FAILED exception="
                    + error.getClass().getSimpleName());
            call.cancel();
            future.cancel(true);
            testCall = null;
            testFuture = null;
            setTestButtonsEnabled(true);
            resultText.setText(getString(R.string.status_test_not_started,
                    error.getClass().getSimpleName()));
        }
    }

    private void finishTest(
            long generation,
            Future<?> completed,
            ApiTester.Result result,
            Throwable uncaught) {
        // A result counts only if no cancel or newer test bumped testGeneration and this task is
        // still the current future.
        if (!started || destroyed
                || generation != testGeneration || testFuture != completed) {
            return;
        }
        testFuture = null;
        testCall = null;
        setTestButtonsEnabled(true);
        if (result != null) showResult(result);
        else {
            resultText.setText(getString(R.string.status_test_failed_detail,
                    uncaught == null
                            ? getString(R.string.unknown_error)
                            : uncaught.getClass().getSimpleName()));
            updateStatus(getString(R.string.status_test_failed));
        }
    }

    /** Logs only the exception class name. */
    private static void recordUnexpectedTestFailure(Throwable error) {
        ProjectLog.warn("settings test future end status=UNKNOWN_FAILURE exception="
                + error.getClass().getSimpleName());
    }

    private void cancelPendingTest() {
        // The generation is bumped first, so a result already posted is ignored even if
        // cancellation below throws.
        testGeneration++;
        Future<?> future = testFuture;
        ApiTester.Call call = testCall;
        testFuture = null;
        testCall = null;
        if (call != null) {
            try {
                // Cancelling the call aborts the request itself; future.cancel(true) then
                // interrupts the worker thread.
                call.cancel();
            } catch (Throwable error) {
                // Still cancel the task if the call cannot be aborted.
                if (future != null) future.cancel(true);
                throw error;
            }
        }
        if (future != null) future.cancel(true);
        setTestButtonsEnabled(true);
    }

    private void setTestButtonsEnabled(boolean enabled) {
        // The requested state is combined with every readiness and busy check, so buttons never
        // enable while loading, saving, syncing or locked.
        boolean canTest = enabled && started && !destroyed && configurationLoaded
                && !persistence.isLoading() && !persistedConfigInvalid
                && !saveInProgress && !syncInProgress;
        if (configCheckButton != null) configCheckButton.setEnabled(canTest);
        if (testConnectionButton != null) testConnectionButton.setEnabled(canTest);
        if (testTranslationButton != null) testTranslationButton.setEnabled(canTest);
    }

    private void showResult(ApiTester.Result result) {
        // The formatter receives getString so its result text follows the app's localized
        // resources.
        resultText.setText(ApiTestResultFormatter.format(result, this::getString));
        updateStatus(getString(result.ok ? R.string.status_test_passed : R.string.status_test_failed));
    }
    // endregion

    private void updateStatus(String text) {
        // While the configuration is locked, every status update shows the invalid-configuration
        // message in place of the given text.
        if (!destroyed && statusText != null) {
            statusText.setText(persistedConfigInvalid
                    ? getString(R.string.status_invalid_saved_config) : text);
        }
    }

    private void toast(String text) {
        // No toast is shown once the activity is destroyed.
        if (!destroyed) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
