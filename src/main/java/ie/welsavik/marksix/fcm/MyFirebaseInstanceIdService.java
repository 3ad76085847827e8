/*
 * Registers this device's Firebase token with a push server and reports the user's Mark Six
 * notification settings to it. onNewToken and registerStoredToken both post the token to
 * register.php and then call updateSubscriptions. updateSubscriptions marks an update as pending,
 * fetches the current token asynchronously and, when the device is online, posts the results flag,
 * the jackpot flag and the jackpot amount to subscriptions.php. Each post runs off the main thread
 * in a RegisterTask, which calls postForm and clears the pending flag in AppSettings when the post
 * succeeds.
 */
package ie.welsavik.marksix.fcm;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import ie.welsavik.marksix.settings.LotteryApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import network.NetworkUtil;

import logging.AppLog;

import model.LottoType;
import model.SubscriptionInfo;
import model.Weekday;

import com.google.android.gms.tasks.OnSuccessListener;

import prefs.AppSettings;

public class MyFirebaseInstanceIdService extends FirebaseMessagingService {


    /**
     * Sends params as an application/x-www-form-urlencoded POST and treats any HTTP status other
     * than 200 as failure by throwing IOException. A malformed url is reported as
     * IllegalArgumentException before any connection is opened.
     */
    private static void postForm(String url, Map<String, String> params) throws IOException {

        // Sanity
        URL receiverUrl;
        try {
            receiverUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        // Construct data
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Entries with a null key or value are left out of the body. Keys and values are
            // URL-encoded as UTF-8 in the map's iteration order, so a token "a b" and ver 1.2.7
            // become token=a+b&ver=1.2.7 or ver=1.2.7&token=a+b.
            if((param.getKey() != null) && (param.getValue() != null)) {
                bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                if (iterator.hasNext()) {
                    bodyBuilder.append('&');
                }
            }
        }
        String body = bodyBuilder.toString();
        AppLog.debug("Posting '" + body + "' to " + receiverUrl);
        byte[] bytes = body.getBytes();


        HttpURLConnection conn = null;
        try {
            AppLog.debug("> " + receiverUrl + "?" + body);
            conn = (HttpURLConnection) receiverUrl.openConnection();

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The body length is known in advance, so fixed-length streaming sends the body
            // without buffering the whole request and sets Content-Length from it.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            AppLog.debug(out.toString());
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            AppLog.debug("Post Status: " + status);
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            } else
                AppLog.debug("Post was successful");
        } catch (NetworkOnMainThreadException e) {
            AppLog.error(e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A single generator shared by all RegisterTask instances to randomise their initial wait.
     */
    private static final Random random = new Random();

    /**
     * Called when a token may already exist. A null token means nothing is sent here, and the
     * refresh callback onNewToken is expected to do the registration instead.
     */
    public static void registerStoredToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            AppLog.debug("Registering token that was found: " + token);
            registerToken(token);
            updateSubscriptions();
        } else {
            AppLog.debug("No existing token found.. should get refreshed now..");
        }
    }

    /**
     * Builds the register.php address under the push server's hongkong/fcm path and posts the
     * token with the app version in a background RegisterTask. The method returns before the post
     * finishes.
     */
    private static void registerToken(final String token) {
        AppLog.debug("registering device token (token = " + token + ")");
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        uriBuilder.authority("push.results-server.example");
        uriBuilder.appendPath("hongkong");
        uriBuilder.appendPath("fcm");
        uriBuilder.appendPath("register.php");
        uriBuilder.build();

        String registerUrl = uriBuilder.toString();

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("ver", "1.2.7");

        RegisterTask task = new RegisterTask(registerUrl, params, "register");
        task.execute();
    }


    /**
     * Firebase Messaging calls this when the device token changes. The registration task is queued
     * first, and the subscription update's own post is queued only after its token lookup
     * succeeds, so it starts later.
     */
    @Override
    public void onNewToken(String s) {
        AppLog.debug("Refreshed token: " + s);
        registerToken(s);
        updateSubscriptions();
    }


    /**
     * Runs one postForm call on AsyncTask's background thread. action is used only in log text, to
     * tell registration apart from a subscription update.
     */
    private static class RegisterTask extends AsyncTask {

        /**
         * The initial wait falls between 2000 and 2999 ms: nextInt(1000) gives 0 to 999, and 2000
         * is added.
         */
        long retryDelayMs = random.nextInt(1000) + 2000;
        private String url;
        private Map<String, String> params;
        String action;

        private RegisterTask(String url, Map<String, String> params, String action) {
            this.url = url;
            this.params = params;
            this.action = action;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The result is true only when postForm completed without throwing an IOException.
            Boolean result = false;
            AppLog.debug("Attempt #1 to " + action);
            try {
                postForm(url, params);
                AppLog.debug("Subscription updated");
                // A successful post of either kind, registration or subscription update, clears
                // the pending flag that updateSubscriptions sets.
                AppSettings.setSubscriptionUpdatePending(LotteryApplication.getAppContext(), false);
                result = true;
            } catch (IOException e) {
                Log.e("FCMInstanceIDService", "Failed to " + action + " on attempt 1:" + e);
                try {
                    Log.d("FCMInstanceIDService", "Sleeping for " + retryDelayMs + " ms before retry");
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e1) {
                    // Interrupted while waiting - give up.
                    Log.d("FCMInstanceIDService", "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status that catching the exception cleared, so the
                    // worker thread still sees the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                retryDelayMs *= 2;
            }
            return result;

        }

    }

    /**
     * Marks an update as pending before anything else. The flag therefore stays true when the
     * token lookup fails, the device is offline or the post fails, and only a later successful
     * RegisterTask clears it.
     */
    public static void updateSubscriptions() {

        AppSettings.setSubscriptionUpdatePending(LotteryApplication.getAppContext(), true);

        // The token is fetched asynchronously and nothing is sent until the lookup succeeds; no
        // failure listener is attached.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String token = instanceIdResult.getToken();

                // Connectivity is checked when the token arrives, not when the update was
                // requested.
                Boolean isConnected = NetworkUtil.isConnected(LotteryApplication.getAppContext());
                if (isConnected) {

                    AppLog.debug("updating subscriptions for (token = " + token + ")");
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.scheme("https");
                    uriBuilder.authority("push.results-server.example");
                    uriBuilder.appendPath("hongkong");
                    uriBuilder.appendPath("fcm");
                    uriBuilder.appendPath("subscriptions.php");
                    uriBuilder.build();

                    SubscriptionInfo lottoInfo = AppSettings.getSubscriptionInfo(LotteryApplication.getAppContext(), LottoType.LOTTO);

                    Boolean jpSubEnabled = AppSettings.isJackpotNotificationEnabled(LotteryApplication.getAppContext());

                    String jpAmt = String.valueOf(AppSettings.getJackpotAmount(LotteryApplication.getAppContext()));

                    // The marksix flag is 1 only when the LOTTO subscription is enabled and its
                    // Saturday entry is true. For example, an enabled subscription with Saturday
                    // false gives 0, and a disabled one gives 0 whatever the days hold.
                    String lottoSubEnabled = "0";

                   if (lottoInfo.isEnabled()) {
                        lottoSubEnabled = toFlag(lottoInfo.getDays().get(Weekday.SATURDAY));
                    }

                    String strJpSubEnabled = jpSubEnabled ? "1" : "0";

                    String updateUrl = uriBuilder.toString();
                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    params.put("marksix", lottoSubEnabled);
                    params.put("jp_marksix", strJpSubEnabled);
                    params.put("amt_marksix", jpAmt);
                    // This version string matches the one sent at registration.
                    params.put("ver", "1.2.7");

                    RegisterTask task = new RegisterTask(updateUrl, params, "update subscriptions");
                    task.execute();
                } else {
                    AppLog.debug("No connection - can't update subscriptions");

                }
            }
        });
    }

    /**
     * Encodes a boolean as the server's flag string: true gives "1" and false gives "0".
     */
    public static String toFlag(boolean value) {
        return value ? "1" : "0";
    }
}
