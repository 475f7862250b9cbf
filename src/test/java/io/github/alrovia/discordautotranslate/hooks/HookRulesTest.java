package io.github.alrovia.discordautotranslate.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.discord.standin.ChatApp;

import io.github.alrovia.discordautotranslate.core.HookConfiguration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The rules the module's jobs rest on: the shipped hook profile and the state keys of cards. */
@RunWith(RobolectricTestRunner.class)
public class HookRulesTest {
    private static String profile() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/hook-config/300.json")),
                StandardCharsets.UTF_8);
    }

    @After
    public void tearDown() {
        HookConfiguration.activate(null);
    }

    @Test
    public void theShippedProfileResolvesEveryRequiredTargetAndIsRefusedWhenItsRulesBreak() throws Exception {
        HookConfiguration configuration = HookConfiguration.parse(profile(), 300);
        assertTrue(configuration.hasAllRequiredTargets(ChatApp.class.getClassLoader()));
        assertNotNull(configuration.bindingClassLoader(ChatApp.MessageView.class));
        assertThrows(JSONException.class, () -> HookConfiguration.parse(profile(), 301));

        JSONObject deprecated = new JSONObject(profile());
        deprecated.getJSONObject("hooks").getJSONObject("message.bind").getJSONObject("target")
                .put("namePrefix", "bi");
        assertThrows(JSONException.class, () -> HookConfiguration.parse(deprecated.toString(), 300));

        JSONObject pollDefault = new JSONObject(profile());
        pollDefault.getJSONObject("hooks").getJSONObject("poll.textSet").remove("enabled");
        assertThrows(JSONException.class, () -> HookConfiguration.parse(pollDefault.toString(), 300));

        JSONObject sameArgument = new JSONObject(profile());
        sameArgument.getJSONObject("hooks").getJSONObject("poll.answerBind").put("positionArgument", 0);
        assertThrows(JSONException.class, () -> HookConfiguration.parse(sameArgument.toString(), 300));
    }

    @Test
    public void onlyEmbedAndPollKeysAreCardKeysAndEachLeadsBackToItsRow() throws Exception {
        HookConfiguration.activate(HookConfiguration.parse(profile(), 300));
        String row = "110000000000000003";
        assertFalse(HookBridge.isCardKey(row));
        assertEquals(row, HookBridge.cardRowOf(row));
        assertTrue(HookBridge.looksLikeSnowflake(row));
        assertFalse(HookBridge.looksLikeSnowflake("11000000000000"));

        List<String> embed = HookBridge.get().embedStateKeys(row, Arrays.asList(
                new ChatApp.PlainText("New release notes"), new ChatApp.PlainText(" "),
                new ChatApp.PlainText("This is a test")));
        assertEquals(null, embed.get(1));
        assertTrue(HookBridge.isCardKey(embed.get(0)));
        assertFalse(HookBridge.isPollKey(embed.get(0)));
        assertEquals(row, HookBridge.cardRowOf(embed.get(2)));
        assertEquals(HookBridge.cardIdentityOf(embed.get(0)), HookBridge.cardIdentityOf(embed.get(2)));

        String poll = HookBridge.get().pollStateKey(row, "answer:1", new ChatApp.PlainText("Pizza"));
        assertTrue(HookBridge.isPollKey(poll));
        assertEquals(row, HookBridge.cardIdentityOf(poll));
        assertThrows(IllegalArgumentException.class,
                () -> HookBridge.get().pollStateKey(row, "answer\0" + 1, new ChatApp.PlainText("Pizza")));
    }
}
