/*
 * Stand-in launcher for the module's settings screen: does the host's part under Robolectric and
 * no more. It opens SettingsActivity, prints what the form shows, fills in the API settings of the
 * local stand-in LLM server, taps Save and Test translation, and prints what the module side then
 * reads through Config.read on the remote preferences. Run: mvn -B -ntp test -Dtest=SettingsExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.ui.SettingsActivity;
import io.github.libxposed.service.XposedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsExample {
    @Test
    public void openScreen() throws Exception {
        try (LocalLlmServer server = new LocalLlmServer()) {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            TextView status = view(activity, "statusText");
            settle(() -> status.getText().toString().startsWith("Connected"));
            System.out.println("== " + activity.getTitle());
            print(activity.getWindow().getDecorView());

            ((EditText) view(activity, "urlInput")).setText(server.url());
            ((EditText) view(activity, "keyInput")).setText(LocalLlmServer.KEY);
            ((EditText) view(activity, "modelInput")).setText(LocalLlmServer.MODEL);
            ((EditText) view(activity, "testTextInput")).setText("Hello world, good morning");
            ((Button) view(activity, "saveButton")).performClick();
            settle(() -> status.getText().toString().contains("restart"));
            System.out.println("== after Save: " + status.getText());
            System.out.println("== module side reads: " + describe(
                    Config.read(XposedService.INSTANCE.getRemotePreferences("settings"))));

            TextView result = view(activity, "resultText");
            ((Button) view(activity, "testTranslationButton")).performClick();
            settle(() -> ((Button) view(activity, "testTranslationButton")).isEnabled());
            System.out.println("== after Test translation:\n" + result.getText());
        }
    }

    private static String describe(Config.Snapshot config) {
        return "url=" + config.apiUrl + " model=" + config.model + " protocol=" + config.protocol
                + " streaming=" + config.streaming + " targetLang=" + config.targetLang
                + " error=" + config.configError;
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[" + (field.length() > 0 ? field.getText() : "(" + field.getHint() + ")") + "]");
        } else if (view instanceof Button) {
            System.out.println((view.getVisibility() == View.VISIBLE ? "<" : "<hidden: ")
                    + ((Button) view).getText() + ">");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }

    /** A private view of the screen, as the activity holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T view(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while the screen's worker threads finish, until done or 5 seconds pass. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
