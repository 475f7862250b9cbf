/*
 * Stand-in launcher for the module: does the framework's part under Robolectric and no more. It
 * loads ModuleEntry, calls onModuleLoaded and onPackageReady("com.discord"), and runs
 * Application.attach through the stand-in dispatcher with a Context of com.discord whose
 * versionCode (300) names the hook profile, so the module's bootstrap hook installs it. It then
 * binds rows of the stand-in chat app (a message, a reply to it, an embed and a poll), prints what
 * they show, lets the local stand-in LLM server translate them, prints them again, and taps the
 * message's icon. Run: mvn -B -ntp test -Dtest=ModuleExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.TextView;

import com.discord.standin.ChatApp;

import io.github.alrovia.discordautotranslate.ModuleEntry;
import io.github.alrovia.discordautotranslate.core.Config;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    public static final long GUILD = 330000000000000001L;
    public static final long CHANNEL = 220000000000000001L;

    @Test
    public void run() throws Throwable {
        try (LocalLlmServer server = new LocalLlmServer()) {
            pointAt(server);
            ModuleEntry module = start(300);
            ChatApp.Message hello = message("110000000000000001", "Hello everyone, good morning");
            List<ChatApp.MessageView> rows = new ArrayList<>();
            rows.add(row(hello));
            rows.add(row(reply("110000000000000002", "Thanks, see the link", hello)));
            rows.add(row(embed("110000000000000003")));
            rows.add(row(poll("110000000000000004")));
            System.out.println("== as bound, before translation");
            for (ChatApp.MessageView row : rows) System.out.print(shows(row));
            SettingsExample.settle(() -> shows(rows.get(3)).contains("玉米饼 为 午饭\n"));
            System.out.println("== after translation through " + server.url());
            for (ChatApp.MessageView row : rows) System.out.print(shows(row));
            tap(rows.get(0).body);
            System.out.println("== after tapping the icon of the first message");
            System.out.print(shows(rows.get(0)));
            tap(rows.get(0).body);
            System.out.println("== after tapping it again");
            System.out.print(shows(rows.get(0)));
            stop(module);
        }
    }

    /** Points the module's settings at the local server; the module reads them when it installs. */
    public static void pointAt(LocalLlmServer server) {
        XposedService.INSTANCE.getRemotePreferences(Config.GROUP).edit().clear()
                .putString(Config.KEY_API_URL, server.url())
                .putString(Config.KEY_API_KEY, LocalLlmServer.KEY)
                .putString(Config.KEY_MODEL, LocalLlmServer.MODEL)
                .commit();
    }

    /** The framework's part: load the module into com.discord and attach its Application. */
    public static ModuleEntry start(int versionCode) throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo moduleInfo = new ApplicationInfo(app.getApplicationInfo());
        moduleInfo.sourceDir = new File("target/module.apk").getAbsolutePath();
        XposedModule.moduleApplicationInfo = moduleInfo;
        ModuleEntry module = new ModuleEntry();
        module.onModuleLoaded(() -> false);
        module.onPackageReady(() -> "com.discord");

        PackageInfo discord = new PackageInfo();
        discord.packageName = "com.discord";
        discord.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(discord);
        Context context = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.discord";
            }

            @Override
            public ClassLoader getClassLoader() {
                return ChatApp.class.getClassLoader();
            }
        };
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        XposedInterface.invoke(attach, new Application(), new Object[] {context},
                (self, args) -> attach.invoke(self, args));
        return module;
    }

    /** Releases the module as a hot reload does and removes whatever hooks remain. */
    public static void stop(ModuleEntry module) {
        module.onHotReloading(state -> { });
        XposedInterface.HOOKS.clear();
    }

    public static ChatApp.Message message(String id, String text) {
        return new ChatApp.Message(id, CHANNEL, GUILD,
                new ChatApp.NodeText(Arrays.asList(new ChatApp.TextNode(text))));
    }

    public static ChatApp.Message reply(String id, String text, ChatApp.Message to) {
        ChatApp.Message reply = new ChatApp.Message(id, CHANNEL, GUILD, new ChatApp.PlainText(text));
        reply.reference = new ChatApp.Reference(to, null);
        return reply;
    }

    public static ChatApp.Message embed(String id) {
        ChatApp.Message message = new ChatApp.Message(id, CHANNEL, GUILD, new ChatApp.PlainText("see the link"));
        message.embed = new ChatApp.Embed("New release notes", "This is a test",
                Arrays.asList(new ChatApp.EmbedField("Lunch", "pizza for everyone")));
        return message;
    }

    public static ChatApp.Message poll(String id) {
        ChatApp.Message message = new ChatApp.Message(id, CHANNEL, GUILD, new ChatApp.PlainText("What do you think?"));
        message.poll = new ChatApp.Poll("Pizza or tacos for lunch?", Arrays.asList(
                new ChatApp.PollAnswer(id, "1", "Pizza for everyone", false),
                new ChatApp.PollAnswer(id, "2", "Tacos for lunch", true)));
        return message;
    }

    public static ChatApp.MessageView row(ChatApp.Message message) {
        ChatApp.MessageView row = new ChatApp.MessageView(RuntimeEnvironment.getApplication());
        row.bind(message);
        return row;
    }

    /** What a row shows, one line per text; [icon] marks a tappable translate icon. */
    public static String shows(ChatApp.MessageView row) {
        StringBuilder out = new StringBuilder();
        if (row.replyPreview.getVisibility() == ViewGroup.VISIBLE) {
            out.append("  reply to: ").append(shows(row.replyPreview.binding.text)).append('\n');
        }
        out.append("  message: ").append(shows(row.body)).append('\n');
        if (row.embed.getVisibility() == ViewGroup.VISIBLE) {
            for (int i = 0; i < row.embed.getChildCount(); i++) {
                out.append("  embed: ").append(shows((TextView) row.embed.getChildAt(i))).append('\n');
            }
        }
        if (row.poll.getVisibility() == ViewGroup.VISIBLE) {
            out.append("  poll: ").append(shows(row.poll.question)).append('\n');
            for (ChatApp.AnswerHolder holder : row.poll.holders) {
                out.append("  answer: ").append(holder.binding instanceof ChatApp.TextAnswerBinding
                        ? shows((TextView) holder.itemView)
                        : "(image) " + holder.itemView.getContentDescription()).append('\n');
            }
        }
        return out.toString();
    }

    public static String shows(TextView view) {
        CharSequence text = view.getText();
        String plain = text.toString().replace("\uFEFF\u00A0", "");
        return icon(view) == null ? plain : plain + " [icon]";
    }

    /** Taps the translate icon of a text, as a touch on it does. */
    public static void tap(TextView view) {
        icon(view).onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ChatApp.ChatClickSpan icon(TextView view) {
        if (!(view.getText() instanceof Spanned)) return null;
        Spanned text = (Spanned) view.getText();
        ChatApp.ChatClickSpan[] spans = text.getSpans(0, text.length(), ChatApp.ChatClickSpan.class);
        return spans.length == 0 ? null : spans[0];
    }
}
