/*
 * Tests three settings rules under Robolectric, which supplies the application Context and string
 * resources. SettingsPersistence holds posted work and load results until start, then runs them in
 * order, and drops anything posted after destroy. TranslationScope parsing rejects malformed or
 * duplicate input, and a channel rule overrides its server's rule, which overrides the default.
 * ApiTestResultFormatter's text for a failed connection test against a local server names the test
 * kind, the HTTP reason, the status and the server's answer.
 */
package io.github.alrovia.discordautotranslate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import io.github.alrovia.discordautotranslate.R;
import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.MemoryPrefs;
import io.github.alrovia.discordautotranslate.core.TranslationScope;
import io.github.alrovia.discordautotranslate.translate.ApiTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalLlmServer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @Test
    public void persistenceHoldsResultsWhileStoppedAndDropsThemAfterDestroy() {
        List<String> ran = new ArrayList<>();
        // Both executors run each task at once on the calling thread, so held work runs inside
        // start() and the order can be asserted.
        SettingsPersistence persistence = new SettingsPersistence(Runnable::run, Runnable::run);
        persistence.post(() -> ran.add("early"));
        MemoryPrefs prefs = new MemoryPrefs();
        prefs.put("api_url", "http://127.0.0.1:1/v1");
        persistence.load(prefs, () -> 1, () -> false,
                (state, apply) -> ran.add(state.snapshot.apiUrl + " " + apply));
        // Neither the early post nor the load callback has run, because the persistence has not
        // been started.
        assertTrue(ran.isEmpty());
        persistence.start();
        // Held work runs in the order it arrived: first the early post, then the load callback,
        // which gets the stored URL and apply as true.
        assertEquals(List.of("early", "http://127.0.0.1:1/v1 true"), ran);
        persistence.destroy();
        persistence.post(() -> ran.add("late"));
        // Work posted after destroy is dropped, so the list keeps its two entries.
        assertEquals(2, ran.size());
    }

    @Test
    public void scopeParsingIsStrictAndChannelRulesWin() {
        TranslationScope scope = TranslationScope.parse("{\"defaultTranslate\":false,"
                + "\"servers\":[{\"id\":\"11\",\"label\":\"Home\",\"translate\":true}],"
                + "\"channels\":[{\"id\":\"22\",\"label\":\"\",\"translate\":false}]}");
        // Server 11 allows translation, and channel 33 has no rule of its own.
        assertTrue(scope.allows("11", "33"));
        // Channel 22's false rule overrides server 11's true rule.
        assertFalse(scope.allows("11", "22"));
        // Neither id has a rule, so defaultTranslate (false) decides.
        assertFalse(scope.allows("44", "33"));
        // Serialising and parsing again gives an equal scope.
        assertEquals(scope, TranslationScope.parse(scope.toJson()));
        // Each input must be rejected: a string in place of a boolean, trailing data after the
        // object, a missing channels array, and a repeated server id.
        for (String bad : new String[] {"{\"defaultTranslate\":\"true\",\"servers\":[],\"channels\":[]}",
                scope.toJson() + "{}", "{\"defaultTranslate\":true,\"servers\":[]}",
                "{\"defaultTranslate\":true,\"servers\":[{\"id\":\"1\",\"label\":\"\",\"translate\":true},"
                        + "{\"id\":\"1\",\"label\":\"\",\"translate\":true}],\"channels\":[]}"}) {
            try {
                TranslationScope.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void formatterNamesTheHttpReasonStatusAndServerAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalLlmServer server = new LocalLlmServer()) {
            MemoryPrefs prefs = new MemoryPrefs();
            prefs.put(Config.KEY_API_URL, server.url());
            prefs.put(Config.KEY_API_KEY, LocalLlmServer.KEY);
            // The unknown model name should make the local server answer 404, and the asserts
            // below check for that answer.
            prefs.put(Config.KEY_MODEL, "no-such-model");
            // The formatter resolves resource ids through context::getString, so its text can be
            // compared with the app's own strings.
            String text = ApiTestResultFormatter.format(ApiTester.newCall(Config.read(prefs),
                    ApiTester.TestKind.CONNECTION, null).call(), context::getString);
            assertTrue(text, text.startsWith(context.getString(R.string.result_kind_connection)));
            assertTrue(text, text.contains(context.getString(R.string.result_reason_http_not_found)));
            assertTrue(text, text.contains("HTTP status: 404"));
            assertTrue(text, text.contains("Server answer: "));
        }
    }
}
