package io.github.alrovia.discordautotranslate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.SettingsExample.settle;
import static standin.SettingsExample.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.Config;
import io.github.libxposed.service.XposedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.LocalLlmServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private LocalLlmServer server;
    private SharedPreferences remote;
    private SettingsActivity screen;

    @Before
    public void start() throws Exception {
        server = new LocalLlmServer();
        remote = XposedService.INSTANCE.getRemotePreferences("settings");
        remote.edit().clear().commit();
    }

    @After
    public void stop() {
        server.close();
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(() -> text("statusText").startsWith("Connected")
                || ((Button) view(screen, "resetButton")).getVisibility() == View.VISIBLE);
    }

    private String text(String view) {
        return ((TextView) view(screen, view)).getText().toString();
    }

    private void type(String field, String value) {
        ((EditText) view(screen, field)).setText(value);
    }

    private void tap(String button) throws InterruptedException {
        ((Button) view(screen, button)).performClick();
        settle(() -> ((Button) view(screen, "testTranslationButton")).isEnabled()
                && !text("statusText").endsWith("…"));
    }

    private void pointAtServer() {
        type("urlInput", server.url());
        type("keyInput", LocalLlmServer.KEY);
        type("modelInput", LocalLlmServer.MODEL);
    }

    @Test
    public void savedFormIsWhatTheModuleReads() throws Exception {
        open();
        pointAtServer();
        ((Spinner) view(screen, "protocolSpinner")).setSelection(2);
        ((Switch) view(screen, "streamingInput")).performClick();
        ((Switch) view(screen, "enabledInput")).performClick();
        assertEquals("Translation: Off", ((Switch) view(screen, "enabledInput")).getText().toString());
        ((Spinner) view(screen, "targetLanguageSpinner")).setSelection(2);
        type("headersInput", "X-Trace: 1");
        type("timeoutInput", "5000");
        tap("saveButton");
        assertEquals(screen.getString(R.string.status_saved_restart), text("statusText"));

        Config.Snapshot module = Config.read(remote);
        assertNull(module.configError);
        assertEquals(server.url(), module.apiUrl);
        assertEquals(LocalLlmServer.MODEL, module.model);
        assertEquals(Config.PROTOCOL_ANTHROPIC_MESSAGES, module.protocol);
        assertFalse(module.streaming);
        assertFalse(module.enabled);
        assertEquals("X-Trace: 1", module.extraHeaders);
        assertEquals(5000, module.timeoutMs);
        assertEquals(((java.util.List<?>) view(screen, "targetLanguageValues")).get(2), module.targetLang);
    }

    @Test
    public void invalidFormSavesNothing() throws Exception {
        open();
        type("timeoutInput", "0");
        tap("saveButton");
        assertEquals(screen.getString(R.string.status_invalid_config), text("statusText"));
        assertTrue(remote.getAll().toString(), !remote.contains("timeout_ms"));
    }

    @Test
    public void scopeRulesAreAddedAndRemovedInTheEditor() throws Exception {
        open();
        ((Button) view(screen, "scopeButton")).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        click(editor, screen.getString(R.string.scope_add));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        EditText id = find(form.getWindow().getDecorView(), EditText.class);
        id.setText("12x");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.scope_error_id), id.getError().toString());
        id.setText("123456789");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(editor, screen.getString(R.string.scope_apply));
        assertTrue(text("scopeSummary"), text("scopeSummary").contains("1 server rules"));
        tap("saveButton");
        assertEquals("123456789", Config.read(remote).translationScope.servers.get(0).id);

        ((Button) view(screen, "scopeButton")).performClick();
        editor = ShadowDialog.getLatestDialog();
        click(editor, screen.getString(R.string.scope_rule_id, "123456789"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(editor, screen.getString(R.string.scope_apply));
        assertTrue(text("scopeSummary"), text("scopeSummary").contains("0 server rules"));
    }

    @Test
    public void invalidStoredSettingsLockTheFormUntilReset() throws Exception {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings_before_activation", Context.MODE_PRIVATE).edit()
                .putBoolean("settings_initialized", true).putInt("timeout_ms", 0).commit();
        open();
        assertEquals(screen.getString(R.string.status_invalid_saved_config), text("statusText"));
        Button reset = view(screen, "resetButton");
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertFalse(((Button) view(screen, "testTranslationButton")).isEnabled());
        reset.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> text("resultText").startsWith("Settings reset"));
        assertEquals(screen.getString(R.string.status_reset_saved_restart), text("statusText"));
        assertNull(Config.read(remote).configError);
        assertTrue(((Button) view(screen, "testTranslationButton")).isEnabled());
    }

    @Test
    public void configCheckNamesABadHeaderLine() throws Exception {
        open();
        pointAtServer();
        tap("configCheckButton");
        assertTrue(text("resultText"), text("resultText").startsWith("Configuration OK"));
        type("headersInput", "X-Good: 1\nnot a header");
        tap("configCheckButton");
        assertTrue(text("resultText"), text("resultText").contains(screen.getString(R.string.result_category_config)));
        assertEquals(screen.getString(R.string.status_test_failed), text("statusText"));
    }

    @Test
    public void connectionAndTranslationTestsRunAgainstTheServer() throws Exception {
        open();
        pointAtServer();
        tap("testTranslationButton");
        assertEquals(screen.getString(R.string.status_enter_test_text), text("resultText"));
        tap("testConnectionButton");
        assertTrue(text("resultText"), text("resultText").startsWith("Connection OK"));
        type("testTextInput", "good morning everyone");
        tap("testTranslationButton");
        assertTrue(text("resultText"), text("resultText").endsWith("好 早上 大家"));
        assertEquals(screen.getString(R.string.status_test_passed), text("statusText"));
    }

    @Test
    public void failedConnectionShowsTheNetworkReason() throws Exception {
        open();
        pointAtServer();
        server.close();
        tap("testConnectionButton");
        assertTrue(text("resultText"), text("resultText").contains(screen.getString(R.string.result_reason_network_failure)));
        type("urlInput", "not a url");
        tap("configCheckButton");
        assertTrue(text("resultText"), text("resultText").contains(screen.getString(R.string.result_category_config)));
    }

    private static void click(Dialog dialog, String label) {
        View root = dialog.getWindow().getDecorView();
        View target = findText(root, label);
        while (!target.hasOnClickListeners()) target = (View) target.getParent();
        target.performClick();
    }

    private static View findText(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
