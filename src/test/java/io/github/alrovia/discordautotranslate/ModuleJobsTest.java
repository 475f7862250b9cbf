package io.github.alrovia.discordautotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.ModuleExample.message;
import static standin.ModuleExample.row;
import static standin.ModuleExample.shows;

import android.os.Bundle;

import com.discord.standin.ChatApp;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.LocalLlmServer;
import standin.ModuleExample;
import standin.SettingsExample;

/** Each job of the module, with the module loaded into the stand-in chat app as ModuleExample does. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    private static final String HELLO = "Hello everyone, good morning";
    private static final String HELLO_ZH = "你好 大家, 好 早上";
    private LocalLlmServer server;
    private ModuleEntry module;

    @Before
    public void setUp() throws Exception {
        server = new LocalLlmServer();
        ModuleExample.pointAt(server);
    }

    @After
    public void tearDown() {
        if (module != null) ModuleExample.stop(module);
        XposedInterface.HOOKS.clear();
        server.close();
    }

    private void set(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                XposedService.INSTANCE.getRemotePreferences(Config.GROUP).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    private ChatApp.MessageView translated(ChatApp.Message message, String expected) throws Exception {
        ChatApp.MessageView row = row(message);
        SettingsExample.settle(() -> shows(row).contains(expected));
        return row;
    }

    @Test
    public void streamedMessageIsTranslatedAndTheIconTogglesIt() throws Throwable {
        module = ModuleExample.start(300);
        ChatApp.MessageView row = translated(message("110000000000000001", HELLO), HELLO_ZH);
        assertEquals(HELLO_ZH + " [icon]", shows(row.body));
        assertTrue(server.lastRequest.getBoolean("stream"));
        ModuleExample.tap(row.body);
        assertEquals(HELLO + " [icon]", shows(row.body));
        ModuleExample.tap(row.body);
        assertEquals(HELLO_ZH + " [icon]", shows(row.body));
    }

    @Test
    public void unstreamedAnthropicMessageIsTranslated() throws Throwable {
        set(Config.KEY_STREAMING, false);
        set(Config.KEY_PROTOCOL, Config.PROTOCOL_ANTHROPIC_MESSAGES);
        module = ModuleExample.start(300);
        ChatApp.MessageView row = translated(message("110000000000000001", HELLO), HELLO_ZH);
        assertEquals(HELLO_ZH + " [icon]", shows(row.body));
        assertFalse(server.lastRequest.optBoolean("stream"));
    }

    @Test
    public void replyPreviewShowsTheTranslationOfTheMessageItQuotes() throws Throwable {
        module = ModuleExample.start(300);
        ChatApp.Message hello = message("110000000000000001", HELLO);
        translated(hello, HELLO_ZH);
        ChatApp.MessageView reply = row(ModuleExample.reply("110000000000000002", "Thanks", hello));
        SettingsExample.settle(() -> shows(reply.replyPreview.binding.text).equals(HELLO_ZH));
        assertEquals(HELLO_ZH, shows(reply.replyPreview.binding.text));
    }

    @Test
    public void embedTextsAreTranslatedWithOneIconOnTheCard() throws Throwable {
        module = ModuleExample.start(300);
        ChatApp.MessageView row = translated(ModuleExample.embed("110000000000000003"), "披萨 为 大家");
        assertEquals("  message: 看 这个 链接 [icon]\n  embed: 新 版本 说明\n  embed: 这 是 一个 测试 [icon]\n"
                + "  embed: 午饭\n  embed: 披萨 为 大家\n", shows(row));
    }

    @Test
    public void pollQuestionTextAnswerAndImageDescriptionAreTranslated() throws Throwable {
        module = ModuleExample.start(300);
        ChatApp.MessageView row = translated(ModuleExample.poll("110000000000000004"), "玉米饼 为 午饭\n");
        assertTrue(shows(row), shows(row).endsWith("  poll: 披萨 or 玉米饼 为 午饭? [icon]\n"
                + "  answer: 披萨 为 大家\n  answer: (image) 玉米饼 为 午饭\n"));
        ModuleExample.tap(row.poll.question);
        assertEquals("Tacos for lunch", row.poll.holders.get(1).itemView.getContentDescription().toString());
    }

    @Test
    public void aRepeatedTextIsServedFromTheCache() throws Throwable {
        module = ModuleExample.start(300);
        translated(message("110000000000000001", HELLO), HELLO_ZH);
        int requests = server.requests.get();
        ChatApp.MessageView again = translated(message("110000000000000005", HELLO), HELLO_ZH);
        assertEquals(HELLO_ZH + " [icon]", shows(again.body));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void textInTheTargetLanguageAndChannelsOutOfScopeAreLeftAlone() throws Throwable {
        set(Config.KEY_TRANSLATION_SCOPE, "{\"defaultTranslate\":true,\"servers\":[],\"channels\":[{\"id\":\""
                + 220000000000000002L + "\",\"label\":\"off-topic\",\"translate\":false}]}");
        module = ModuleExample.start(300);
        ChatApp.MessageView chinese = row(message("110000000000000006", "大家早上好，今天天气很好"));
        ChatApp.MessageView offTopic = row(new ChatApp.Message("110000000000000007", 220000000000000002L,
                ModuleExample.GUILD, new ChatApp.PlainText(HELLO)));
        SettingsExample.settle(() -> false);
        assertEquals("大家早上好，今天天气很好", shows(chinese.body));
        assertEquals(HELLO, shows(offTopic.body));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void aTargetNameOnlyHoldingAnotherLanguagesCodeLeavesThatScriptTranslated() throws Throwable {
        set(Config.KEY_TARGET_LANG, "Hungarian");
        module = ModuleExample.start(300);
        row(message("110000000000000008", "مرحبا بالجميع، صباح الخير"));
        SettingsExample.settle(() -> server.requests.get() > 0);
        assertTrue(server.requests.get() > 0);
    }

    @Test
    public void aFailedRequestKeepsTheOriginalAndTheIconRetries() throws Throwable {
        set(Config.KEY_API_KEY, "sk-wrong");
        module = ModuleExample.start(300);
        ChatApp.MessageView row = row(message("110000000000000001", HELLO));
        SettingsExample.settle(() -> server.requests.get() > 0);
        SettingsExample.settle(() -> false);
        assertEquals(HELLO + " [icon]", shows(row.body));
        int requests = server.requests.get();
        ModuleExample.tap(row.body);
        SettingsExample.settle(() -> server.requests.get() > requests);
        assertTrue(server.requests.get() > requests);
    }

    @Test
    public void hotReloadReinstallsTheHooksInAFreshModule() throws Throwable {
        ModuleEntry old = ModuleExample.start(300);
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        XposedInterface.HOOKS.values().forEach(handles::addAll);
        Bundle[] saved = new Bundle[1];
        assertTrue(old.onHotReloading(state -> saved[0] = state));
        module = new ModuleEntry();
        module.onHotReloaded(new XposedModule.HotReloadedParam() {
            @Override
            public List<XposedInterface.HookHandle> getOldHookHandles() {
                return handles;
            }

            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }
        });
        ChatApp.MessageView row = translated(message("110000000000000001", HELLO), HELLO_ZH);
        assertEquals(HELLO_ZH + " [icon]", shows(row.body));
    }

    @Test
    public void anUnknownVersionCodeLeavesTheAppUnhooked() throws Throwable {
        module = ModuleExample.start(301);
        ChatApp.MessageView row = row(message("110000000000000001", HELLO));
        SettingsExample.settle(() -> false);
        assertEquals(HELLO, shows(row.body));
        assertEquals(1, XposedInterface.HOOKS.values().stream().mapToInt(List::size).sum());
        assertEquals(0, server.requests.get());
    }
}
