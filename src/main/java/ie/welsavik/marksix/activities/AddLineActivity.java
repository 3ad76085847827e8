/*
 * Lets the user build a set of lottery lines and store them in the line database. onCreate picks
 * the line set from the game type extra and initialises it. It then wires the line panel, the save
 * and close buttons and the banner ad. Saving starts at the save button or the upgrade dialog's OK
 * and goes through saveLines, which orders the lines, to saveRecords, which checks the stored-line
 * limit and inserts. The shared saved flag then decides which toast shows before the activity
 * finishes.
 */
package ie.welsavik.marksix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import lines.LineEntry;
import lines.LineSet;
import lines.QuickPickSet;

import callbacks.DatabaseCallback;

import logging.AppLog;

import game.GameType;
import game.LinePanel;

import storage.LineDatabase;
import storage.LineRecord;
import storage.LineRecordFactory;

import prefs.AppSettings;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.settings.LotteryApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddLineActivity extends BaseActivity implements View.OnClickListener  {

	/**
	 * The active line set, assigned only in onCreate when the game type is 0; it then becomes the
	 * quick pick set, which saveRecords tests by reference.
	 */
	private LineSet lineSet;
	private LinePanel linePanel;
	private int gameType = 0;
	boolean pending = false;
	boolean saved = false;
	private QuickPickSet quickPickSet;
	private AdView adView;
	double ratio = 0.5;

	/**
	 * Shows the banner container unless the app is ad-free. The ad view stays hidden until
	 * onAdLoaded makes it visible, and load failures are only logged to analytics.
	 */
	private void loadBannerAd() {
		LinearLayout bannerContainer = findViewById(R.id.banner_container);
		adView = findViewById(R.id.adView);
		if( !AppSettings.isAdFree(LotteryApplication.getAppContext()) ) {
			if(bannerContainer.getVisibility() == View.GONE)
				bannerContainer.setVisibility(View.VISIBLE);
			adView.setVisibility(View.GONE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					Log.i("Ads","onAdFailedToLoad");
					MainFragmentActivity.analytics.logEvent("banner_admob_load_failed",null);
				}

				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

			});
		} else  {
			bannerContainer.setVisibility(View.GONE);
		}
	}


	private void setupCloseButton() {
		Button closeButton = findViewById(R.id.closeBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupLinePanel() {
		linePanel = new LinePanel(this);
		linePanel.init();
		linePanel.initButtons();
		linePanel.initLayout();
		linePanel.setHeader(lineSet.getHeader());
		linePanel.setOnRandomClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refills the lines of the current set at random for the game type read in
				// onCreate.
				lineSet.randomize(gameType);
			}
		});
	}

	private void setupSaveButton() {
		Button saveButton = findViewById(R.id.saveBtn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the upgrade message is pending, a complete set goes through the dialog,
				// whose OK button saves and then clears the flag. An incomplete set gets the set's
				// own incomplete message as a centred toast.
				if( AppSettings.shouldShowUpgradeMessage(AddLineActivity.this) && lineSet.isComplete()) {
					String msg = LotteryApplication.getAppContext().getString(R.string.save_max_reached);
					showProRequiredDialog(msg);
				} else {
					if( lineSet.isComplete() ) {
						saveLines();
					} else {
						Toast toast = Toast.makeText(AddLineActivity.this, lineSet.getIncompleteMessage(), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
		});
	}

	private void initSets() {
		lineSet.initLines();
		lineSet.initSelections();
	}

	private void saveLines() {
		AppLog.info("saving lines");
		List<LineEntry> lineEntries = new ArrayList<>();
		// Reversing a new list leaves the order of the list returned by getLines as is; each
		// entry's numbers are sorted ascending in place.
		lineEntries.addAll(lineSet.getLines());
		for(LineEntry le : lineEntries) {
			Collections.sort(le.getNumbers());
		}
		// After reversing, the last line of the set is stored first: lines A, B, C are saved as C,
		// B, A, and C takes LINE_LABELS[0].
		Collections.reverse(lineEntries);

		saveRecords(lineEntries);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// saved is true only when saveRecords inserted the records; otherwise the
				// max-saved message shows, and either way the activity closes.
				if (saved) {
					if(lineSet == quickPickSet) {
						Toast.makeText(AddLineActivity.this, LotteryApplication.getAppContext().getString(R.string.picks_saved), Toast.LENGTH_SHORT).show();
					}
					finish();
				} else {
					Toast.makeText(AddLineActivity.this, LotteryApplication.getAppContext().getString(R.string.max_saved), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	private void saveRecords(List<LineEntry> lineEntries) {
		LineDatabase db = new LineDatabase();

		List<LineRecord> recs = new ArrayList<>();

		long time = new Date().getTime();
		for (int i = 0; i < lineEntries.size(); i++) {
			LineRecord lineRecord = LineRecordFactory.fromEntry(lineEntries.get(i));
			if(lineSet == quickPickSet) {
				lineRecord.setName(getString(R.string.quick_pick));
				lineRecord.setType(0);
			}
			// Labels are taken by position, so the set may not hold more lines than LINE_LABELS
			// has entries.
			lineRecord.setLabel(LineSet.LINE_LABELS[i]);
			lineRecord.setCreatedAt(time);
			recs.add(lineRecord);
		}

		final List<LineRecord> loaded = new ArrayList<>();
		// Each cursor row is read into a LineRecord and kept in loaded for the limit check below.
		db.queryAll(new DatabaseCallback<Cursor>() {
			@Override
			public void onComplete() {
				AppLog.error("SIZE " + loaded.size());
			}

			@Override
			public void onRow(Cursor cursor) {
				LineRecord record = new LineRecord();
				record.readFromCursor(cursor);
				loaded.add(record);
			}
		});

		// Distinct saved lines of type 0, counted against the allowed maximum
		Set<Object> lineIds = new HashSet<>();
		for(LineRecord rec : loaded) {
			if( rec.getType() == 0 ) {
				lineIds.add(rec.getLineId());
			}
		}

        int max = AppSettings.getMaxSavedLines(LotteryApplication.getAppContext());

		// Inserts only for the quick pick set and only while the distinct count is under the
		// maximum. With a maximum of 5, four distinct stored line ids allow the insert, while five
		// block it and leave saved false.
		if( lineSet == quickPickSet && lineIds.size() < max ) {
			db.insertAll(recs);
			saved = true;
		}
	}

	private void loadBanner() {
		loadBannerAd();
	}

	private void showProRequiredDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(BaseActivity.getCurrentActivity(), R.style.AlertDialogCustom));
		// Pressing OK goes on with the save anyway and turns off the upgrade message, so later
		// saves skip this dialog.
		builder.setTitle(getString(R.string.upgrade_message)).setMessage(msg).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				saveLines();
				AppSettings.setShowUpgradeMessage(AddLineActivity.this, false);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_line);

		quickPickSet = new QuickPickSet(this);
		// The game type comes from an int extra keyed by GameType.GAME's name and defaults to 0,
		// which selects the quick pick set.
		gameType = getIntent().getIntExtra(GameType.GAME.name(), 0);
		if (gameType == 0) {
			lineSet = quickPickSet;
		}
		// lineSet must be set before these steps, since the panel's header and the button handlers
		// all read it.
		initSets();
		setupLinePanel();
		setupSaveButton();
		setupCloseButton();
		loadBanner();
	}
}
