/*
 * Start-up screen that checks pro status, loads app data behind a progress bar and then routes to
 * the intro or main screen. onCreate colours the status bar and connects the billing client, whose
 * purchase query sets or clears pro mode. It also runs ProStatusChecker in the background. A
 * passing check fetches remote config and starts DataLoadTask: progress drives the bar and
 * message, and completion records the update time and navigates after 800 ms. A 60-second timeout
 * navigates without recording, and a failing check shows a toast and navigates after 100 ms.
 */
package ie.welsavik.marksix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.fcm.MyFirebaseInstanceIdService;
import ie.welsavik.marksix.settings.LotteryApplication;

import java.util.Date;
import java.util.List;

import logging.AppLog;

import game.ProStatusChecker;

import prefs.AppSettings;
import prefs.CardDeck;

import loading.DataLoadTask;

import util.TextViewUtil;

public class LoadingActivity extends BaseActivity {
    AsyncTask<Void, Void, Void> primaryTask, secondaryTask;
    Context context = this;
    private PackageInfo packageInfo;
    int savedState = -1;
    private final boolean isDebug = false;
    private BillingClient billingClient;
    private final Handler timeoutHandler = new Handler();
    // Gives up on loading after the timeout and moves on
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if a load was started and the activity is not already finishing, so a load
            // that completed and called finish does not navigate a second time.
            if (loadTask != null && !isFinishing()) {
                Toast.makeText(LoadingActivity.this, getString(R.string.loading_failed_timeout), Toast.LENGTH_LONG).show();
                loadTask.cancel(false);
                navigateNext();
                finish();
            }
        }
    };

    int pollCount = 0;
    int checkCount = 0;
    /**
     * Counts reconnect attempts after the billing service disconnects; see connectBilling.
     */
    int retryCount = 0;

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {
                AppLog.debug("Listing all purchase order IDs:");

                // Results are acted on only for an OK response with a list; any other outcome just
                // logs and leaves the stored pro setting untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                    for (Purchase purchase : purchases) {
                        AppLog.debug(purchase.getOrderId());

                        // Purchases not yet in the PURCHASED state are skipped so they cannot
                        // grant pro.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            AppLog.debug("Purchase not completed");
                            continue;
                        }

                        for (String s : purchase.getProducts()) {
                            AppLog.debug("Product: " + s);
                            // Pro is granted when any completed purchase includes the product id
                            // hk_pro_purchase.
                            if (s.equals("hk_pro_purchase")) {
                                setProVersion();
                            }
                        }
                    }
                    // Free mode is set only when the list is empty; if purchases exist but none is
                    // the pro product, neither setter runs and the previous pro setting stays.
                    if(purchases.size() == 0) {
                        AppLog.debug("No purchases found");
                        setFreeVersion();
                    }
                } else {
                    AppLog.debug("Problem checking purchases");
                }
            };

        billingClient.queryPurchasesAsync(params, purchasesResponseListener);
    }

    /**
     * Only logs purchase updates delivered to the client's listener; pro status itself comes from
     * queryPurchases.
     */
    private static void logBillingResult(BillingResult billingResult,
                                         List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            AppLog.debug("billing client ok");
        } else {
            AppLog.debug("billing client not ok");
        }
    }

    /**
     * Fetches and activates remote config, with the completion listener tied to the given
     * activity's lifecycle.
     */
    public static void fetchRemoteConfig(final Activity activity) {
        LotteryApplication.remoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> result) {
                if (result.isSuccessful()) {
                    boolean updated = result.getResult();
                }
            }
        });
    }

    private void startDataLoad() {
        loadTask = new DataLoadTask(this) {
            @Override
            protected void onPostExecute(Void aVoid) {
                // Waits 800 ms after the load finishes, then records the update time, moves on and
                // closes this screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveLastUpdatedTime();
                        navigateNext();
                        finish();
                    }
                }, 800);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // An update that carries no values is shown as 0 progress.
                int progress = values.length > 0 ? values[0] : 0;
                setLoadingProgress(progress);
                updateProgressMessage(progress);
            }
        };

        loadTask.execute();
    }

    private DataLoadTask loadTask;

    /**
     * Cancels each of the two task fields that is set, passing the interrupt flag through.
     */
    private void stopTasks(boolean interrupt) {
        if (primaryTask != null)
            primaryTask.cancel(interrupt);
        if (secondaryTask != null)
            secondaryTask.cancel(interrupt);
    }

    /**
     * A missing package is only logged, leaving packageInfo as it was.
     */
    private void loadPackageInfo(String type) {
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.debug(e.getMessage());
        }
    }

    private void saveLastUpdatedTime() {
        Date date = new Date(System.currentTimeMillis());
        // Stores the current time in milliseconds under lastUpdatedTime in the private pref
        // preferences file.
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putLong("lastUpdatedTime", date.getTime()).apply();
        AppLog.debug("setting last updated time to " + date.getTime());
    }

    /**
     * Stores the pro flag as false and switches CardDeck to its non-pro mode; setProVersion
     * mirrors this with true.
     */
    private void setFreeVersion() {
        loadPackageInfo("FREE");
        AppSettings.setPro(LotteryApplication.getAppContext(), false);
        CardDeck.disablePro();
        AppLog.debug("is NOT PRO version");
    }

    private void setProVersion() {
        loadPackageInfo("PRO");
        AppSettings.setPro(LotteryApplication.getAppContext(), true);
        CardDeck.enablePro();
        AppLog.debug("is PRO version");
    }

    private void navigateNext() {
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("Error reading versionCode");
            e.printStackTrace();
        }

        boolean onIntro = false;
        // A launch count of 0 sends the user to the intro screen instead of the main one.
        if (AppSettings.getLaunchCount(LotteryApplication.getAppContext()) == 0) {
            onIntro = true;
            Intent i = new Intent(LoadingActivity.this, IntroActivity.class);
            startActivity(i);
        }

        if (!onIntro) {
            Intent intent = getIntent();
            Boolean fromResults = intent.getBooleanExtra("fromResults", false);
            Boolean fromUpgrade = intent.getBooleanExtra("fromUpgrade", false);
            // When opened with fromResults or fromUpgrade, this screen just closes instead of
            // opening a new main activity.
            if (fromResults || fromUpgrade) {
                finish();
            } else {
                Intent i = new Intent(LoadingActivity.this, MainFragmentActivity.class);
                startActivity(i);
            }
        }
    }

    private void setLoadingProgress(int progress) {
        ProgressBar progressBar = findViewById(R.id.loading_bar);
        progressBar.setProgress(progress);
    }

    private void updateProgressMessage(int progress) {
        String s = getString(R.string.loading_message);
        // Only the exact values 33 and 66 switch the text; any other value, such as 50, shows the
        // default loading message.
        switch (progress) {
            case 33:
                s = getString(R.string.loading_intro_2);
                break;
            case 66:
                s = getString(R.string.loading_intro_3);
                break;
        }

        TextView tv = findViewById(R.id.loading_message);
        TextViewUtil.setText(tv, s);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // A token flagged as pending is registered here and the flag is cleared, so the next
        // launch does not register it again.
        if(AppSettings.isTokenPending(this))
        {
            MyFirebaseInstanceIdService.registerStoredToken();
            AppSettings.setTokenPending(this, false);
        }

        Window window = getWindow();
        // Status bar colouring needs Android 5.0. The translucent flag is cleared and system bar
        // backgrounds are enabled because setStatusBarColor has no effect otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cherryRed));
        }

        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> logBillingResult(billingResult, purchases);

        // Pending purchases are enabled on the client; queryPurchases skips any purchase not yet
        // in the PURCHASED state.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build();

        // Loading does not wait for the billing connection or the purchase query; the pro check
        // below starts right away.
        connectBilling();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs on a background thread; remote config is fetched only when the check
                // passes.
                if (ProStatusChecker.check()) {
                    fetchRemoteConfig(LoadingActivity.this);
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    startDataLoad();
                    // The 60-second timeout is armed only when the data load starts and is removed
                    // when the activity is destroyed.
                    timeoutHandler.postDelayed(timeoutRunnable, 60_000);
                } else {
                    Toast.makeText(LoadingActivity.this, R.string.loading_failed, Toast.LENGTH_LONG).show();
                    // On a failed check the app still moves on after 100 ms, without loading data
                    // or recording an update time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            navigateNext();
                            finish();
                        }
                    }, 100);
                }
            }
        }.execute();
    }

    void connectBilling() {
        AppLog.debug("establishing connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A response code of 0 leads to the purchase query; any other code is only logged.
                if (billingResult.getResponseCode() == 0) {
                    queryPurchases();
                } else {
                    AppLog.debug("connection couldn't be established, can't check pro status");

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect counts toward the limit, and reconnects happen only while
                // retryCount is at most 3, so there are at most three retries in the activity's
                // life.
                retryCount++;
                if(retryCount <= 3)
                    connectBilling();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Teardown cancels the tasks and removes the pending timeout so it cannot fire after
        // destruction.
        stopTasks(true);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        if (loadTask != null) loadTask.cancel(false);
        super.onDestroy();
    }
}
