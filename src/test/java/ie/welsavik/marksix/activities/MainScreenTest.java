/*
 * Robolectric tests of the main screen. The home fragment's buttons and the menu key swap
 * fragments in frame_container. Back either returns to Home or leaves the app. AppSettings values
 * decide interstitials, banner refreshes, rating prompts and the launch count. Each test opens
 * MainFragmentActivity through the shared TestSupport helpers and drives it with clicks, key
 * events and onBackPressed. It then checks the shown fragment's tag, the started intent, the
 * latest dialog or the stored settings.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ie.welsavik.marksix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import prefs.AppSettings;
import prefs.CardDeck;
import stats.StatsConfig;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns whatever fragment currently fills frame_container; the tests identify screens by
     * this fragment's tag.
     */
    private static Fragment shown(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Clicks a button inside the current fragment's view, so the caller must be on a screen that
     * has that button, normally Home.
     */
    private static void feature(MainFragmentActivity main, int buttonId) {
        shown(main).requireView().findViewById(buttonId).performClick();
        runUntil(() -> true);
    }

    @Test
    public void homeShowsTopCardAndEachButtonOpensItsScreen() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        TextView card = shown(main).requireView().findViewById(R.id.home_card);
        assertEquals(main.getString(CardDeck.cards.get(0)), card.getText().toString());
        FragmentManager fm = main.getSupportFragmentManager();
        // buttons and tags are parallel arrays: button i must open the fragment tagged tags[i],
        // and back from that fragment must return to the one tagged Home.
        int[] buttons = {R.id.btnGeneratorFeature, R.id.btnResultsFeature, R.id.btnSavedFeature, R.id.btnStatsFeature,
                R.id.btnAboutFeature, R.id.btnSettingsFeature};
        String[] tags = {"Generator", "Results", "Saved Numbers", "Stats", "About", "Settings"};
        for (int i = 0; i < buttons.length; i++) {
            feature(main, buttons[i]);
            assertEquals(tags[i], shown(main).getTag());
            main.onBackPressed();
            runUntil(() -> true);
            assertEquals("Home", shown(main).getTag());
        }
        // After the tour of all six screens, the static lottery type reads marksix.
        assertEquals("marksix", StatsConfig.lotteryType);
        feature(main, R.id.btnSettingsFeature);
        // Home itself is not on the back stack: the first entry is the feature opened from it,
        // named with the same text as its tag.
        assertEquals("Settings", fm.getBackStackEntryAt(0).getName());
        main.onBackPressed();
        // Go Pro does not swap fragments; it starts UpgradeActivity.
        feature(main, R.id.btnProFeature);
        assertEquals(UpgradeActivity.class.getName(), started(main));
    }

    @Test
    public void backFromAFeatureRefreshesTheBannerOnlyWhenDue() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        feature(main, R.id.btnGeneratorFeature);
        // A refresh time of 5 ms after the epoch is long past, so going back to Home refreshes the
        // banner and stores a later time.
        AppSettings.setLastBannerRefreshTime(main, 5);
        main.onBackPressed();
        assertTrue(AppSettings.getLastBannerRefreshTime(main) > 5);

        feature(main, R.id.btnGeneratorFeature);
        // One second ago is too recent, so the stored time is left unchanged, and back from a
        // feature does not finish the activity.
        long recent = System.currentTimeMillis() - 1000;
        AppSettings.setLastBannerRefreshTime(main, recent);
        main.onBackPressed();
        assertEquals(recent, AppSettings.getLastBannerRefreshTime(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void interstitialRules() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        // Thresholds traced: a launch count of 2 blocks interstitials and 3 allows them. An ad
        // shown 119,000 ms ago blocks and 120,000 ms ago allows. Both the count and at least 120
        // seconds since the last ad are needed, and Pro blocks them regardless.
        AppSettings.setLastAdShownTime(main, 0);
        AppSettings.setLaunchCount(main, 2);
        assertFalse(main.canShowInterstitial());
        AppSettings.setLaunchCount(main, 3);
        assertTrue(main.canShowInterstitial());
        AppSettings.setLastAdShownTime(main, System.currentTimeMillis() - 119_000);
        assertFalse(main.canShowInterstitial());
        AppSettings.setLastAdShownTime(main, System.currentTimeMillis() - 120_000);
        assertTrue(main.canShowInterstitial());
        AppSettings.setPro(main, true);
        assertFalse(main.canShowInterstitial());
    }

    /**
     * Sets the launch count before opening, since opening adds one. Then presses back on Home and
     * returns the dialog this produced, or null if there was none.
     */
    private static AlertDialog rateDialog(int launchCountBefore, boolean enabled) {
        AppSettings.setLaunchCount(app(), launchCountBefore);
        AppSettings.setRateRequestEnabled(app(), enabled);
        MainFragmentActivity main = open(MainFragmentActivity.class);
        main.onBackPressed();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backOnHomeLeavesTheAppOrAsksForARatingOnEveryTenthLaunch() {
        // Counts after opening: 10 becomes 11 and just finishes. 9 becomes 10 with asking disabled
        // and shows nothing. 0 becomes 1 and shows nothing. 19 becomes 20 and shows the dialog. So
        // only a count divisible by ten asks, and only while rate requests are enabled.
        assertNull(rateDialog(10, true));
        assertTrue(BaseActivity.getCurrentActivity().isFinishing());
        assertNull(rateDialog(9, false));
        assertNull(rateDialog(0, true));
        AlertDialog dialog = rateDialog(19, true);
        assertTrue(dialog.isShowing());
        // Declining finishes the activity but leaves rate requests enabled for a later tenth
        // launch.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(BaseActivity.getCurrentActivity().isFinishing());
        assertTrue(AppSettings.isRateRequestEnabled(app()));
    }

    @Test
    public void rateYesOpensTheStorePageAndStopsAsking() {
        AlertDialog dialog = rateDialog(9, true);
        MainFragmentActivity main = (MainFragmentActivity) BaseActivity.getCurrentActivity();
        // Accepting opens the app's market details page, turns rate requests off and finishes the
        // main screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ie.welsavik.marksix", store.getDataString());
        assertFalse(AppSettings.isRateRequestEnabled(app()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuKeyTogglesTheMenuAlsoAfterTheMainScreenReopens() {
        // The first main screen is built and fully destroyed before a second one opens, so the
        // menu key must act on the new activity's panel.
        ActivityController<MainFragmentActivity> first = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        first.pause().stop().destroy();
        MainFragmentActivity main = open(MainFragmentActivity.class);
        View menu = main.findViewById(R.id.menu_panel);
        assertEquals(View.GONE, menu.getVisibility());
        // The first press shows the hidden panel. Its About button then swaps fragments like the
        // home button does, and a second press hides the panel again.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.btnAboutFeature).performClick();
        runUntil(() -> true);
        assertEquals("About", shown(main).getTag());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        feature(main, R.id.btnAboutFeature);
        View about = shown(main).requireView();
        assertNotNull(byText(about, main.getString(R.string.app_name)));
        // The version label reads Version 1.2.7, the same version the push registration sends as
        // ver.
        assertEquals("Version 1.2.7", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void eachStartCountsAndProUsersGetNoBanner() {
        open(MainFragmentActivity.class);
        // A fresh install counts its first start as 1, and each later open of the main screen adds
        // one.
        assertEquals(1, AppSettings.getLaunchCount(app()));
        AppSettings.setPro(app(), true);
        MainFragmentActivity main = open(MainFragmentActivity.class);
        assertEquals(2, AppSettings.getLaunchCount(app()));
        runUntil(() -> true);
        // For Pro users the banner view is hidden and has no children.
        View banner = main.findViewById(R.id.main_banner_view);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, ((android.view.ViewGroup) banner).getChildCount());
    }
}
