/*
 * Robolectric tests of what runs before the main screen. They cover the application's first-start
 * setup of settings, remote config and databases. They also cover LoadingActivity's progress
 * messages, routing and billing check, and IntroActivity's notification channel and permission
 * request. The last group covers LotteryApplication's database copy and delete helpers. Billing is
 * replaced by a Mockito mock injected into the loading screen, and write failure is produced by
 * pointing a database path at /dev/full.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.*;

import database.DatabaseManager;
import ie.welsavik.marksix.R;
import ie.welsavik.marksix.settings.LotteryApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import prefs.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Success result handed to every mocked billing callback.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /**
     * Number of draws in the results table; the copied database holds five.
     */
    private static int draws() {
        try (Cursor c = DatabaseManager.INSTANCE_LOTTERY.getDatabase().rawQuery("SELECT count(*) FROM table_lotto", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstStartStoresVersionAndLoadsConfigAndDatabases() {
        // Values the first start writes: version code 127, matching version 1.2.7, and the default
        // download settings. It also sets a pending subscription update, an ad interval of 120
        // from remote config, and the five stored draws.
        assertEquals(127, AppSettings.getVersionCode(app()));
        assertEquals(893, prefs().getInt("downloadMinutesRequired", 0));
        assertEquals("2015-11-28", prefs().getString("lastRefreshDate", null));
        assertTrue(prefs().getBoolean("subscriptionUpdatePending", false));
        assertEquals(120, LotteryApplication.remoteConfig.getLong("ad_interval"));
        assertEquals(5, draws());
        DatabaseManager.INSTANCE_SAVED_NUMS.execSql("DELETE FROM saved_lines");
    }

    @Test
    public void onlyANewVersionResetsTheResultsDatabase() {
        // Removing one draw and changing a setting shows what a repeat onCreate keeps. With the
        // stored version unchanged, both stay: 5 minutes and 4 draws. Once the stored version is
        // set to 126, onCreate restores 893 and the five draws.
        DatabaseManager.INSTANCE_LOTTERY.execSql("DELETE FROM table_lotto WHERE n1 = 3");
        AppSettings.setDownloadMinutesRequired(app(), 5);
        app().onCreate();
        assertEquals(5, prefs().getInt("downloadMinutesRequired", 0));
        assertEquals(4, draws());
        AppSettings.setVersionCode(app(), 126);
        app().onCreate();
        assertEquals(893, prefs().getInt("downloadMinutesRequired", 0));
        assertEquals(5, draws());
    }

    @Test
    public void loadingShowsProgressThenOpensIntro() {
        // Only create runs here, so the watcher is attached before start posts any progress text.
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).create();
        LoadingActivity loading = controller.get();
        assertFalse(AppSettings.isTokenPending(app()));
        List<String> messages = new ArrayList<>();
        ((TextView) loading.findViewById(R.id.loading_message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { messages.add(s.toString()); }
        });
        controller.start().resume().visible();
        assertEquals(IntroActivity.class.getName(), started(loading));
        // The text watcher saw the three messages in this order, the bar ended at 100, and the
        // update time was stored.
        assertEquals(Arrays.asList(loading.getString(R.string.loading_intro_2), loading.getString(R.string.loading_intro_3),
                loading.getString(R.string.loading_message)), messages);
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.loading_bar)).getProgress());
        assertTrue(prefs().getLong("lastUpdatedTime", 0) > 0);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void loadingGoesToMainOrOnlyClosesAfterTheFirstLaunch() {
        // After a first launch, the loading screen goes to the main screen instead of the intro.
        // Opened with fromResults, it finishes without starting anything.
        AppSettings.setLaunchCount(app(), 1);
        assertEquals(MainFragmentActivity.class.getName(), started(open(LoadingActivity.class)));
        LoadingActivity fromResults = open(LoadingActivity.class,
                new Intent(app(), LoadingActivity.class).putExtra("fromResults", true));
        assertTrue(runUntil(fromResults::isFinishing));
        assertNull(shadowOf(fromResults).getNextStartedActivity());
    }

    @Test
    public void offlineShowsLoadingFailedAndMovesOn() {
        // With no active network, the loading screen still moves to the intro, shows
        // loading_failed and stores no update time.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoadingActivity loading = open(LoadingActivity.class);
        assertEquals(IntroActivity.class.getName(), started(loading));
        assertEquals(loading.getString(R.string.loading_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getLong("lastUpdatedTime", 0));
    }

    /** Hands the loading screen a billing client that answers connects as told and lists the purchases. */
    private static BillingClient billing(Answer<?> connect, List<Purchase> purchases) throws Exception {
        // The client the screen created is replaced by reflection in its private billingClient
        // field, and then connectBilling runs against the mock.
        LoadingActivity loading = open(LoadingActivity.class);
        BillingClient client = mock(BillingClient.class);
        // connect decides how each startConnection call answers, while queryPurchasesAsync always
        // reports OK with the given list.
        doAnswer(connect).when(client).startConnection(any());
        doAnswer(inv -> {
            ((PurchasesResponseListener) inv.getArgument(1)).onQueryPurchasesResponse(OK, purchases);
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        Field field = LoadingActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(loading, client);
        loading.connectBilling();
        return client;
    }

    /**
     * Connects successfully, so the purchase query runs and sees exactly these purchases.
     */
    private static void checkPurchases(Purchase... purchases) throws Exception {
        billing(inv -> {
            ((BillingClientStateListener) inv.getArgument(0)).onBillingSetupFinished(OK);
            return null;
        }, Arrays.asList(purchases));
    }

    private static Purchase purchase(String product, int state) throws Exception {
        // Purchase JSON holding only the product id and state, with a fixed signature string.
        return new Purchase("{\"productId\":\"" + product + "\",\"purchaseState\":" + state + "}", "sig");
    }

    @Test
    public void purchaseCheckSetsProFreeOrLeavesTheFlag() throws Exception {
        // State 0 of the pro product sets Pro. State 4 leaves the flag as the previous check set
        // it, still true. An empty list or another product clears it.
        checkPurchases(purchase("hk_pro_purchase", 0));
        assertTrue(AppSettings.isPro(app()));
        checkPurchases(purchase("hk_pro_purchase", 4));
        assertTrue(AppSettings.isPro(app()));
        checkPurchases();
        assertFalse(AppSettings.isPro(app()));
        checkPurchases(purchase("other", 0));
        assertFalse(AppSettings.isPro(app()));
    }

    @Test
    public void billingReconnectsAtMostThreeTimes() throws Exception {
        // Every connect reports a disconnect, so the screen retries. Four calls in all means the
        // first attempt plus three reconnects.
        BillingClient client = billing(inv -> {
            ((BillingClientStateListener) inv.getArgument(0)).onBillingServiceDisconnected();
            return null;
        }, null);
        verify(client, times(4)).startConnection(any());
    }

    @Test
    public void introContinueCreatesChannelAndOpensMain() {
        IntroActivity intro = open(IntroActivity.class);
        // Back is ignored on the intro, so the screen does not finish.
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        // Cleared first, so the assertion below shows that Continue sets it again while also
        // creating the channel.
        AppSettings.setSubscriptionUpdatePending(app(), false);
        click(intro, R.string.continue_txt);
        assertNotNull(intro.getSystemService(NotificationManager.class)
                .getNotificationChannel(intro.getString(R.string.notificationChannelId)));
        assertTrue(prefs().getBoolean("subscriptionUpdatePending", false));
        assertEquals(MainFragmentActivity.class.getName(), started(intro));
    }

    @Test
    public void introAsksForNotificationsWhenOffAndGoesOnWhateverTheAnswer() {
        // With notifications off, Continue asks for POST_NOTIFICATIONS, and even a denial ends at
        // the main screen.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        IntroActivity intro = open(IntroActivity.class);
        click(intro, R.string.continue_txt);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(MainFragmentActivity.class.getName(), started(intro));
    }

    @Test
    public void deletedDatabaseIsCopiedFromAssetsOnTheNextOpen() {
        DatabaseManager.INSTANCE_LOTTERY.execSql("DELETE FROM table_lotto");
        // The table is emptied and the file deleted, so the five draws below can only come from a
        // fresh copy of the asset.
        LotteryApplication.deleteLottoDatabase(app());
        assertFalse(app().getDatabasePath("lotto_hk_db").exists());
        LotteryApplication.initLotteryDatabase(app());
        assertEquals(5, draws());
    }

    @Test
    public void databaseCopyCutShortByAFullDiskIsNotKept() throws Exception {
        // exists() always answers false, so initialisation tries the copy every time, whatever is
        // on disk.
        File db = new File(app().getCacheDir(), "db") {
            @Override public boolean exists() { return false; } // not copied yet
        };
        // Every database name resolves to the same file.
        Context fullDisk = new ContextWrapper(app()) {
            @Override public File getDatabasePath(String name) { return db; }
        };
        for (DatabaseManager manager : DatabaseManager.values()) {
            // The link is created again on each pass. This only works because the failed copy
            // removed the previous link, since createSymbolicLink throws if the path already
            // exists.
            Files.createSymbolicLink(db.toPath(), Paths.get("/dev/full")); // every write fails
            LotteryApplication.initLotteryDatabase(fullDisk);
            LotteryApplication.initSavedNumsDatabase(fullDisk);
            // Opening the database then fails. NOFOLLOW_LINKS checks the link itself rather than
            // its target, showing the partial file was removed.
            assertThrows(RuntimeException.class, manager::getDatabase);
            assertFalse(Files.exists(db.toPath(), LinkOption.NOFOLLOW_LINKS));
        }
    }

    @Test
    public void deleteFromDateKeepsOnlyEarlierDraws() {
        // Of the five draws, the one at this time and the one after it are removed. That leaves
        // three draws with the asserted latest d, and nine prize rows.
        long fourth = 1764682200000L;
        LotteryApplication.deleteLottoDatabaseFromDate(app(), fourth);
        try (Cursor c = DatabaseManager.INSTANCE_LOTTERY.getDatabase().rawQuery(
                "SELECT (SELECT max(d) FROM table_lotto), (SELECT count(*) FROM table_prize_lotto)", null)) {
            c.moveToFirst();
            assertEquals(1764423000000L, c.getLong(0));
            assertEquals(9, c.getInt(1));
        }
        assertEquals(3, draws());
    }
}
