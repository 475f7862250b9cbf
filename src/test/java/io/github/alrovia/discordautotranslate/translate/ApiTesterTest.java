package io.github.alrovia.discordautotranslate.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.MemoryPrefs;
import io.github.alrovia.discordautotranslate.core.TranslationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LocalLlmServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTesterTest {
    private LocalLlmServer server;

    @Before
    public void start() throws Exception {
        server = new LocalLlmServer();
    }

    @After
    public void stop() {
        server.close();
    }

    private Config.Snapshot config(String protocol, boolean streaming, String key, String headers) {
        MemoryPrefs prefs = new MemoryPrefs();
        prefs.put(Config.KEY_API_URL, server.url());
        prefs.put(Config.KEY_API_KEY, key);
        prefs.put(Config.KEY_MODEL, LocalLlmServer.MODEL);
        prefs.put(Config.KEY_PROTOCOL, protocol);
        prefs.put(Config.KEY_STREAMING, streaming);
        prefs.put(Config.KEY_EXTRA_HEADERS, headers);
        return Config.read(prefs);
    }

    @Test
    public void translationTestPassesForEveryProtocolStreamedAndNot() {
        for (String protocol : new String[] {Config.PROTOCOL_OPENAI_COMPATIBLE,
                Config.PROTOCOL_OPENAI_RESPONSES, Config.PROTOCOL_ANTHROPIC_MESSAGES}) {
            for (boolean streaming : new boolean[] {false, true}) {
                ApiTester.Result result = ApiTester.newCall(config(protocol, streaming,
                        LocalLlmServer.KEY, "X-Trace: 1"), ApiTester.TestKind.TRANSLATION,
                        "Hello world, good morning").call();
                assertTrue(protocol + streaming, result.ok);
                assertEquals("你好 世界, 好 早上", result.translated);
            }
        }
    }

    @Test
    public void rejectedKeyKeepsStatusAndUpstreamBody() {
        ApiTester.Result result = ApiTester.newCall(config(Config.PROTOCOL_ANTHROPIC_MESSAGES, true,
                "sk-wrong", ""), ApiTester.TestKind.CONNECTION, null).call();
        assertFalse(result.ok);
        assertEquals(TranslationException.Kind.HTTP, result.failure.kind);
        assertEquals(401, result.failure.httpStatus);
        assertTrue(result.failure.upstreamErrorBody, result.failure.upstreamErrorBody.contains("invalid x-api-key"));
    }

    @Test
    public void unreachableServerIsANetworkFailure() {
        Config.Snapshot cfg = config(Config.PROTOCOL_OPENAI_COMPATIBLE, false, LocalLlmServer.KEY, "");
        server.close();
        ApiTester.Result result = ApiTester.newCall(cfg, ApiTester.TestKind.CONNECTION, null).call();
        assertEquals(TranslationException.Kind.NETWORK, result.failure.kind);
    }

    @Test
    public void badHeaderLineFailsTheConfigurationCheck() {
        ApiTester.Result result = ApiTester.selfCheck(config(Config.PROTOCOL_OPENAI_COMPATIBLE, false,
                LocalLlmServer.KEY, "X-Good: 1\nnot a header"));
        assertEquals(TranslationException.Kind.CONFIG, result.failure.kind);
        assertEquals(0, server.requests.get());
    }
}
