/*
 * start asks the package manager for the launch intent, and follow builds each activity from the
 * intent it was given. Each pass advances the main looper clock and takes the next intent the
 * activity started, until no intent is left. printTexts then walks the final window's view tree
 * depth first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: Robolectric creates the Application named in the manifest, then
 * this starts the launcher activity, follows each activity the app starts in turn, and prints the
 * screen it lands on. AppTest starts the stand-in backend that the build's setting points the app
 * at. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's main launcher activity, as the home
        // screen would.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = follow(intent);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    /** Starts the activity of the intent, then each one it starts, until one starts no other. */
    static Activity follow(Intent intent) throws Exception {
        while (true) {
            // The class comes from the intent's explicit component; an intent without one makes
            // getComponent return null and throws here.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Three seconds of clock let starts that an activity posts with a delay, such as a
            // splash timer, take place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The loop stops only when an activity starts nothing; two activities that start each
            // other would keep it running.
            if (next == null) {
                return activity;
            }
            intent = next;
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView, such as buttons and edit fields, are printed too; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
