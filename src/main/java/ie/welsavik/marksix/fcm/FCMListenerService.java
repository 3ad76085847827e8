/*
 * Turns incoming Firebase data messages into local Mark Six notifications. onMessageReceived reads
 * the payload's title, game, type and colour fields and drops messages whose colour is 1. Results
 * and jackpot messages for game "marksix" go to their show methods, but only when the matching
 * setting in AppSettings is on; any other type goes to the general notification. Each show method
 * builds a notification on its own channel, creates that channel on Android 8.0 and later,
 * attaches the tap intent from createContentIntent and posts it under a fixed ID.
 */
package ie.welsavik.marksix.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.activities.LoadingActivity;

import java.util.Locale;

import logging.AppLog;

import model.LottoType;
import model.SubscriptionInfo;

import prefs.AppSettings;

public class FCMListenerService extends FirebaseMessagingService {

    String tag = "";

    /**
     * Builds the tap action for every notification: it opens LoadingActivity in a new task, and
     * CLEAR_TOP closes any activities above an already running LoadingActivity instead of stacking
     * a second copy on them.
     */
    private PendingIntent createContentIntent() {

        Intent loadingIntent = new Intent(this, LoadingActivity.class);
        loadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent;
        // From API 23 the PendingIntent is marked immutable. Older platforms lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 and the same Intent are used every time, so all three notification
            // kinds share one PendingIntent identity, which must stay usable after a tap.
            contentIntent = PendingIntent.getActivity(this, 0, loadingIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, loadingIntent, 0);
        }

        return contentIntent;
    }


    /**
     * Posts on the general channel at default priority and importance. The caller supplies the
     * colour, and for this kind it comes straight from the message payload. Because notify reuses
     * the given ID, a later general message replaces the one still showing instead of adding
     * another.
     */
    private void showGeneralNotification(String nTitle, String nMsg, int notificationId, int colorInt) {
        AppLog.debug("showing general notification!");

        String CHANNEL_ID = getString(R.string.notification_channel_general);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(nMsg)
                .setContentTitle(nTitle)
                .setTicker(nTitle)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(colorInt)
                .setVibrate(new long[]{500, 500})
                .setAutoCancel(true);

        // Notification channels exist only from Android 8.0 (API 26). Creating a channel whose ID
        // already exists does not reset the importance it was first given, so calling this on
        // every message only makes sure the channel is there before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mBuilder.setContentIntent(createContentIntent());

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Follows the same steps as the general notification but on the jackpot channel, with high
     * priority and importance and a small icon chosen by the caller. On Android 8.0+ the channel
     * also gets a red light colour. onMessageReceived posts it under ID 200, so each new jackpot
     * message replaces the previous one.
     */
    private void showJackpotNotification(String nTitle, String nMsg, int notificationId, int colorInt, int smallIconId) {
        AppLog.debug("showing jackpot notification!");
        String CHANNEL_ID = getString(R.string.notification_channel_jackpot);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(nMsg)
                .setContentTitle(nTitle)
                .setTicker(nTitle)
                .setSmallIcon(smallIconId)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(colorInt)
                .setVibrate(new long[]{500, 500})
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.RED);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mBuilder.setContentIntent(createContentIntent());

        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Works like the jackpot notification on the results channel, but always uses the app's own
     * small icon. ID 100 from onMessageReceived keeps at most one results notification visible at
     * a time.
     */
    private void showLottoResultsNotification(String nTitle, String nMsg, int notificationId, int colorInt) {
        AppLog.debug("showing lotto results notification!");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String CHANNEL_ID = getString(R.string.notification_channel_results);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(nMsg)
                .setContentTitle(nTitle)
                .setTicker(nTitle)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setColor(colorInt)
                .setVibrate(new long[]{500, 500})
                .setAutoCancel(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.RED);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mBuilder.setContentIntent(createContentIntent());

        mNotificationManager.notify(notificationId, mBuilder.build());
    }


    /**
     * Runs for each incoming FCM message. A message with an empty data map is logged and otherwise
     * ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // This colour is used for results and jackpot notifications, while general notifications
        // use the payload's colour instead. Color.argb packs alpha 0, red 244, green 21 and blue
        // 21 into one int.
        int colorInt = Color.argb(0, 244, 21, 21);
        AppLog.debug("red: " + colorInt);

        AppLog.debug("Received FCM message");

        // Only messages with a data payload are handled
        if(remoteMessage.getData().size() > 0) {

            String devLanguage = Locale.getDefault()
                    .getLanguage();

            Log.d("FCMListenerService", "Message data payload: " + remoteMessage.getData());
            // The payload's title field becomes the notification body, and the notification title
            // is the app name. The jackpot path appends this value after the next-jackpot label.
            String nMsg = remoteMessage.getData().get("title");
            String nTitle = getString(R.string.app_name);

            // data-only payload fields passed
            String game = remoteMessage.getData().get("game");
            String type = remoteMessage.getData().get("type");
            // parseInt throws NumberFormatException when colour is missing or is not a decimal
            // integer, so every handled message has to carry it. The value 1 marks a message sent
            // to an old GCM token and ends processing here.
            int colour  = Integer.parseInt(remoteMessage.getData().get("colour"));

            if (colour == 1) {
                AppLog.debug("Received message sent to old gcm token... ignore");
                return;
            }

            // type is tested before game. A results or jackpot message for a game other than
            // marksix therefore shows nothing, while any other type falls through to the general
            // notification without game being read.
            if(type.equals("results")) {
                AppLog.debug("Results notification received:" + game);

                // The results notification shows this fixed draw-day string rather than the
                // payload title.
                String strDrawDayText = getString(R.string.str_draw_day);

                if(game.equals("marksix")) {

                    if (strDrawDayText == null) {
                        strDrawDayText = "Mark Six";
                    }

                    AppLog.debug("Mark Six Results notification received");
                    // Only the overall enabled flag of the LOTTO subscription is checked here; the
                    // per-weekday flags are not consulted on this path.
                    SubscriptionInfo subscriptionInfo = AppSettings.getSubscriptionInfo(this, LottoType.LOTTO);

                    Boolean subEnabled = subscriptionInfo.isEnabled();
                    if (subEnabled) {
                        showLottoResultsNotification(nTitle, strDrawDayText, 100, colorInt);
                    } else {
                        Log.i("FCMListenerService", "Sat Lotto Notifications not on for current day");
                    }
                }

            } else if(type.equals("jackpot")) {
                if(game.equals("marksix")) {

                    AppLog.debug("Mark Six Jackpot notification received");

                    String nTitleLotto = getString(R.string.str_marksix);
                    // Example: a payload title of 80M gives the body "<next jackpot label>: 80M"
                    // under the Mark Six title.
                    String nMsgExt2 = getString(R.string.str_next_jackpot) + ": " + nMsg;

                    Boolean subEnabled = AppSettings.isJackpotNotificationEnabled(this);
                    if(subEnabled) {
                        showJackpotNotification(nTitleLotto, nMsgExt2, 200, colorInt, R.drawable.ic_stat_notify);
                    } else {
                        Log.i("FCMListenerService", "Lotto Jackpot Notifications not on");
                    }
                }
            } else {
                // Unlike the other kinds, the general notification passes the payload's colour
                // number through unchanged as the ARGB colour. Only the value 1 is reserved, as
                // the skip marker above.
                showGeneralNotification(nTitle, nMsg, 300, colour);
            }
        }
    }
}
