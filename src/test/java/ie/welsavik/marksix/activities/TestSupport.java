/*
 * Helpers that let Robolectric tests drive the app's screens. open builds an activity through its
 * start-up and drains the main looper. click finds the shown TextView whose text equals a string
 * resource and clicks it. started and nextStarted poll through runUntil until the activity has
 * queued an intent for another screen. Every helper works on the one shared main looper, so
 * pending posts run in whichever helper idles it next.
 */
package ie.welsavik.marksix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's screens as a user would, with its main looper and background tasks. */
final class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    static String started(Activity activity) {
        Intent next = nextStarted(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Runs the main looper (and its delayed posts) until cond holds, waiting for background work. */
    static boolean runUntil(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after a 100 ms step, so runUntil(() -> true) runs
            // exactly one step; after 200 misses, about 20 s of looper time, it returns false.
            if (cond.getAsBoolean()) return true;
            try {
                // The real sleep gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app(), type));
    }

    /** The screen the activity started next, waiting for the app's own work to start one. */
    static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps it for the
        // caller.
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static View byText(View root, String text) {
        // Only shown views match, and the search is depth-first, so the first match in child order
        // wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int stringId) {
        // Fails with a NullPointerException when no shown view carries that text.
        byText(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
        idle();
    }
}
