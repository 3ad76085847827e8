/*
 * main runs the single start test through JUnitCore, so RobolectricTestRunner still builds the
 * Android environment; it then prints any failure traces and exits with 0 or 1. start follows the
 * app's screens in order. It opens the launcher intent and waits for that activity to queue the
 * next intent, then opens that one. Next it clicks the view whose text is the Continue string and
 * opens the screen that click leads to. open, waitForNextActivity, printTexts and find share the
 * one main looper and print to standard output.
 */
package ie.welsavik.marksix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a user would: the manifest's launcher activity, then each
 * screen the app opens, pressing Continue on the intro. Prints each screen's class and its visible
 * texts. Run with: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Any failure gives exit status 1, so a build step that runs this fails too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Resolved from the manifest's launcher activity; open needs the intent to name an
        // explicit component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity loading = open(launch);
        Activity intro = open(waitForNextActivity(loading));
        // Unlike printTexts, find does not check visibility, so a hidden view with the same text
        // can be chosen.
        View cont = find(intro.getWindow().getDecorView(), intro.getString(R.string.continue_txt));
        System.out.println("-- pressing " + ((TextView) cont).getText());
        cont.performClick();
        open(waitForNextActivity(intro));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // asSubclass fails with ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + type.getName());
        printTexts(activity.getWindow().getDecorView());
        return activity;
    }

    /** Lets the app's own work run (main looper, background tasks) until it starts a screen. */
    private static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // Allows up to 300 steps of 100 ms looper time, about 30 s, with at least 6 s of real
        // sleep, before giving up.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Removes the intent it returns, so each started screen is seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("-- " + activity.getClass().getSimpleName() + " now shows:");
                // The screen is printed again because waiting may have changed its texts.
                printTexts(activity.getWindow().getDecorView());
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(activity.getClass().getName() + " opened no screen");
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a whole hidden subtree
        // is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
