/*
 * Intro screen that, on continue, makes sure the notification channel exists and, on Android 13
 * and later, asks for the notification permission when notifications are off. Every path through
 * checkNotifications and the permission callback ends in openMain, which refreshes push
 * subscriptions before switching to the main screen.
 */
package ie.welsavik.marksix.activities;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.fcm.MyFirebaseInstanceIdService;
import ie.welsavik.marksix.settings.LotteryApplication;

import logging.AppLog;

public class IntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
	}

	public void continuePressed(View v) {
		checkNotifications();
	}

	/**
	 * Registered as a field so the launcher exists before the activity starts; the result, granted
	 * or not, leads to the main screen.
	 */
	private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
				isGranted -> {
					if (isGranted) {
						openMain();
					} else {
						openMain();
					}
				});

	private void checkNotifications() {
		createNotificationChannel();

		boolean notificationsTurnedOff = false;
			// areNotificationsEnabled is checked only from Android 7 up; below that,
			// notificationsTurnedOff stays false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				AppLog.debug("can check for notifications");
				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LotteryApplication.getAppContext());
				boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
				if(!areNotificationsEnabled) {
					AppLog.debug("notifications not on");
					notificationsTurnedOff = true;
				}
			}

			// The permission is requested only on Android 13 and later with notifications off; all
			// other cases go straight on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				if(notificationsTurnedOff)
				{
					AppLog.debug("requesting permission");
					permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				}
				else {
					openMain();
				}
			else
			{
				openMain();
			}
	}

	private void createNotificationChannel() {
		String channelId = getString(R.string.notificationChannelId);

		// Channels exist only from Android 8, so older versions skip creation; the id and the
		// visible name both use the notificationChannelId string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.notificationChannelId);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void openMain() {
		MyFirebaseInstanceIdService.updateSubscriptions();
		// Finishing first keeps the intro out of the back stack once the main activity starts.
		finish();
		Intent i = new Intent(IntroActivity.this, MainFragmentActivity.class);
		startActivity(i);
	}

	/**
	 * Left empty so Back does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}
