/*
 * Robolectric tests of the quick-pick screen, AddLineActivity, reached from Home through the
 * generator. Its five lines start empty, Random fills each with six distinct numbers from 1 to 49,
 * and Save writes them to the saved_lines table. The tests check both the shown rows and the
 * table. They cover the free-user limit, the one-time upgrade dialog, the banner for free and Pro
 * users, and the saved-numbers list.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import database.DatabaseManager;
import ie.welsavik.marksix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class QuickPickTest {

    /** Home, Number Generator, Quick Pick: the add-line screen the generator opens. */
    private static AddLineActivity quickPick() {
        // The generator does not host quick pick itself: it starts an activity, and that intent,
        // carrying GAME 0, is replayed to open AddLineActivity.
        MainFragmentActivity main = open(MainFragmentActivity.class);
        click(main, R.string.generator);
        runUntil(() -> true);
        click(main, R.string.quick_pick);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("GAME", -1));
        return open(AddLineActivity.class, intent);
    }

    /**
     * Text of each line row in screen order, such as A:  - for an empty line.
     */
    private static List<String> rows(AddLineActivity screen) {
        ViewGroup lines = screen.findViewById(R.id.lines_container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) rows.add(((TextView) lines.getChildAt(i)).getText().toString());
        return rows;
    }

    /** label -> numbers, name, type, createdAt of each saved line, in row order. */
    private static List<String[]> saved() {
        // Ordering by _id gives insertion order, so rows come back in the order the screen wrote
        // them.
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = DatabaseManager.INSTANCE_SAVED_NUMS.getDatabase().rawQuery(
                "SELECT label, numbers, name, type, created_at FROM saved_lines ORDER BY _id", null)) {
            while (c.moveToNext()) rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
        }
        return rows;
    }

    private static void save(AddLineActivity screen) {
        screen.findViewById(R.id.saveBtn).performClick();
        idle();
    }

    @Test
    public void opensWithEmptyLinesAndSavesNothingIncomplete() {
        AddLineActivity screen = quickPick();
        assertEquals("Quick Pick", ((TextView) screen.findViewById(R.id.line_header)).getText().toString());
        // Each empty line shows its letter, two spaces and a dash. Saving at this point is refused
        // with a toast, and the screen stays open.
        assertEquals(Arrays.asList("A:  -", "B:  -", "C:  -", "D:  -", "E:  -"), rows(screen));
        save(screen);
        assertEquals(screen.getString(R.string.lines_incomplete), ShadowToast.getTextOfLatestToast());
        assertTrue(saved().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void randomFillsLinesAndSaveStoresThemSortedAndLabelled() {
        AppSettings.setShowUpgradeMessage(app(), false);
        AddLineActivity screen = quickPick();
        click(screen, R.string.random);
        List<String> shown = rows(screen);
        List<List<Integer>> picks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each row starts with a letter, a colon and two spaces, the four characters cut off
            // here. The six numbers are separated by two spaces, as in A:  3  17  22  30  41  49.
            String[] parts = shown.get(i).substring(4).split("  ");
            assertEquals(6, parts.length);
            List<Integer> line = new ArrayList<>();
            for (String p : parts) {
                int n = Integer.parseInt(p);
                assertTrue(n >= 1 && n <= 49);
                line.add(n);
            }
            // A set of the six numbers has size 6 only if none repeats.
            assertEquals(6, new HashSet<>(line).size());
            // Sorted ascending because the stored numbers are compared in sorted order.
            line.sort(null);
            picks.add(line);
        }
        save(screen);
        assertEquals(screen.getString(R.string.picks_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        List<String[]> rows = saved();
        assertEquals(5, rows.size());
        for (int i = 0; i < 5; i++) {
            String[] row = rows.get(i);
            assertEquals("ABCDE".substring(i, i + 1), row[0]);
            assertEquals(picks.get(4 - i).toString().replace(" ", "").replace("[", "").replace("]", ""), row[1]);
            assertEquals("Quick Pick", row[2]);
            assertEquals("0", row[3]);
            assertEquals(rows.get(0)[4], row[4]);
        }
    }

    @Test
    public void freeUsersStopAtTheLimitProUsersDoNot() {
        AppSettings.setShowUpgradeMessage(app(), false);
        // Two free saves of five lines each reach 10 rows, the limit for free users.
        for (int i = 0; i < 2; i++) {
            AddLineActivity screen = quickPick();
            click(screen, R.string.random);
            save(screen);
        }
        assertEquals(10, saved().size());
        // A third save is refused with the max_saved toast, and the screen closes without writing.
        AddLineActivity full = quickPick();
        click(full, R.string.random);
        save(full);
        assertEquals(full.getString(R.string.max_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());
        assertEquals(10, saved().size());

        // Pro users pass the limit: the same save adds five rows, 15 in all.
        AppSettings.setPro(app(), true);
        AddLineActivity pro = quickPick();
        click(pro, R.string.random);
        save(pro);
        assertEquals(15, saved().size());
    }

    @Test
    public void firstSaveShowsTheUpgradeMessageOnce() {
        // The upgrade message is left at its default here, so the first save shows the dialog
        // before writing anything.
        AddLineActivity screen = quickPick();
        click(screen, R.string.random);
        save(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.upgrade_message), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.save_max_reached), shadowOf(dialog).getMessage().toString());
        assertTrue(saved().isEmpty());
        // Only the positive button commits the five lines and turns the message off.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, saved().size());
        assertFalse(AppSettings.shouldShowUpgradeMessage(app()));

        // The latest dialog is cleared, so a null below means the second save showed none.
        ShadowAlertDialog.reset();
        AddLineActivity next = quickPick();
        click(next, R.string.random);
        save(next);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(10, saved().size());
    }

    @Test
    public void closeAndTheBanner() {
        AddLineActivity free = quickPick();
        runUntil(() -> true);
        // Free users see the banner container, while the ad view itself stays hidden; Close then
        // finishes the screen.
        assertEquals(View.VISIBLE, free.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.adView).getVisibility());
        click(free, R.string.close);
        assertTrue(free.isFinishing());

        AppSettings.setPro(app(), true);
        AddLineActivity pro = quickPick();
        // Pro users get no banner container.
        assertEquals(View.GONE, pro.findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void savedNumbersListsLinesOrSaysThereAreNone() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        click(main, R.string.saved_numbers);
        runUntil(() -> true);
        // With no saved lines, the screen shows the no-saved-numbers text.
        assertNotNull(byText(main.getWindow().getDecorView(), main.getString(R.string.no_saved_numbers)));

        AppSettings.setShowUpgradeMessage(app(), false);
        AddLineActivity screen = quickPick();
        click(screen, R.string.random);
        save(screen);
        String[] first = saved().get(0);
        // A new main screen is opened so the list is built from the rows just saved.
        MainFragmentActivity again = open(MainFragmentActivity.class);
        click(again, R.string.saved_numbers);
        runUntil(() -> true);
        ListView list = again.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        // Each item shows the label, two spaces, the numbers with commas turned into two spaces,
        // then three spaces and the line name.
        assertEquals("A:  " + first[1].replace(",", "  ") + "   Quick Pick", list.getAdapter().getItem(0));
        assertNull(byText(again.getWindow().getDecorView(), again.getString(R.string.no_saved_numbers)));
    }
}
