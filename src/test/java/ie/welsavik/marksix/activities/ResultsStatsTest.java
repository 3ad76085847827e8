/*
 * Robolectric tests of the results gallery, the per-number draw counts on the stats screen, and
 * the app font. Each screen is reached by clicking a home button and reading the fragment in
 * frame_container. The results table holds five draws, and the newest is shown first.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import database.DatabaseManager;
import ie.welsavik.marksix.R;
import ie.welsavik.marksix.views.WidgetGallery;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ResultsStatsTest {

    /**
     * Opens the main screen, clicks the button with the given text, and returns the root view of
     * the fragment it opens.
     */
    private static View screen(int button) {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        click(main, button);
        runUntil(() -> true);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).requireView();
    }

    private static void fling(WidgetGallery gallery, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The fling velocity is the horizontal distance, so moving from 300 to 100 is a leftward
        // fling with velocity -200.
        gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 50, 0), toX - fromX, 0);
        // the gallery scrolls frame by frame: let time pass between its frames
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops as soon as the looper is idle, and is capped at 500 frames so a looper that never
        // idles cannot hang the test.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
    }

    @Test
    public void resultsShowDrawsNewestFirstAndAFlingMovesOneDraw() {
        WidgetGallery gallery = screen(R.string.results).findViewById(R.id.results_gallery);
        assertEquals(5, gallery.getCount());
        View newest = gallery.getSelectedView();
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(1764855000000L)),
                ((TextView) newest.findViewById(R.id.result_date)).getText().toString());
        assertEquals("4  11  20  29  37  46", ((TextView) newest.findViewById(R.id.result_numbers)).getText().toString());
        assertEquals("Extra number: 12", ((TextView) newest.findViewById(R.id.result_extra)).getText().toString());
        // A leftward fling moves one draw along, to older positions 1 and then 2; a rightward
        // fling moves one back.
        fling(gallery, 300, 100);
        assertEquals(1, gallery.getSelectedItemPosition());
        fling(gallery, 300, 100);
        assertEquals(2, gallery.getSelectedItemPosition());
        fling(gallery, 100, 300);
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void statsCountEachNumberMostFrequentFirst() {
        // One extra row is inserted before the stats screen opens, so the counts differ from those
        // of the five stored draws.
        DatabaseManager.INSTANCE_LOTTERY.execSql("INSERT INTO table_lotto VALUES (1, 19, 2, 3, 4, 5, 6, 7)");
        ListAdapter items = ((ListView) screen(R.string.stats).findViewById(R.id.list)).getAdapter();
        // There is one item per number from 1 to 49, sorted by count with ties in ascending number
        // order. For example, 11 comes before 19 at four draws each, and the zero-count numbers
        // run from 1 at index 26 to 48 last.
        assertEquals(49, items.getCount());
        assertEquals("11: drawn 4 times", items.getItem(0));
        assertEquals("19: drawn 4 times", items.getItem(1));
        assertEquals("2: drawn 2 times", items.getItem(2));
        assertEquals("5: drawn 2 times", items.getItem(5));
        assertEquals("49: drawn 1 times", items.getItem(25));
        assertEquals("1: drawn 0 times", items.getItem(26));
        assertEquals("48: drawn 0 times", items.getItem(48));
    }

    @Test
    public void textIsDrawnInTheAppFont() {
        TextView title = screen(R.string.about).findViewById(R.id.about_version);
        // The about screen's version label uses a typeface other than the default.
        assertNotNull(title.getTypeface());
        assertNotSame(Typeface.DEFAULT, title.getTypeface());
    }
}
