package ie.welsavik.marksix.settings;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import database.DatabaseConfig;
import database.DatabaseHelper;
import database.DatabaseManager;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.fcm.MyFirebaseInstanceIdService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import logging.AppLog;
import storage.LineRecord;
import prefs.AppSettings;
import schema.LotteryDatabaseConfig;
import schema.SavedNumsDatabaseConfig;

public class LotteryApplication extends Application {

    /**
     * Null until onCreate runs, so getAppContext returns null before the application is created.
     */
    private static Context appContext;

    private static boolean activityVisible = true;
    private static boolean busy;
    private static boolean processing;
    public static FirebaseRemoteConfig remoteConfig;

    final List<LineRecord> listeners = new ArrayList<>();
    /**
     * Set in onCreate; both copyAssetDatabase methods build a File from it, so no helper may open
     * a database before onCreate.
     */
    private static String databasesPath;

    /**
     * Clears both flags. resumeBusy clears only busy and leaves visibility as it is.
     */
    public static void pauseUpdates() {
        activityVisible = false;
        busy = false;
    }

    public static void resumeBusy() {
        busy = false;
    }

    /**
     * Setting busy also marks the activity visible.
     */
    public static void startBusy() {
        busy = true;
        activityVisible = true;
    }

    public static void deleteLottoDatabase(Context context) {

        AppLog.debug("deleting lotto database");

        // will copy from assets next time
        File db = context.getDatabasePath("lotto_hk_db");

        // Removing the file makes the next LotteryDatabaseHelper.openDatabase copy the asset
        // again.
        if (db.exists()) {
            db.delete();
        }
    }

    public static void deleteLottoDatabaseFromDate(Context context, long latestRefreshTime) {

        AppLog.debug("deleting lotto database using date " + latestRefreshTime);

        LotteryDatabaseHelper helper = new LotteryDatabaseHelper(context, new LotteryDatabaseConfig());
        // Installs a new helper on INSTANCE_LOTTERY, replacing any existing one, so the deletes
        // below work even without an earlier init.
        DatabaseManager.INSTANCE_LOTTERY.setHelper(helper);

        // Rows whose d is at or after latestRefreshTime are removed from both tables. Earlier rows
        // are kept.
        DatabaseManager.INSTANCE_LOTTERY.execSql("DELETE from table_lotto WHERE d >= " + latestRefreshTime);
        DatabaseManager.INSTANCE_LOTTERY.execSql("DELETE from table_prize_lotto WHERE d >= " + latestRefreshTime);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isProcessing() {
        return processing;
    }

    public static void initLotteryDatabase(Context context) {
        LotteryDatabaseHelper helper = new LotteryDatabaseHelper(context, new LotteryDatabaseConfig());
        // init the database so references open as needed
        DatabaseManager.INSTANCE_LOTTERY.setHelper(helper);
    }

    public static void initSavedNumsDatabase(Context context) {
        SavedNumsDatabaseHelper helper = new SavedNumsDatabaseHelper(context, new SavedNumsDatabaseConfig());
        // init the database so references open as needed
        DatabaseManager.INSTANCE_SAVED_NUMS.setHelper(helper);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void setProcessing(boolean processing) {
        LotteryApplication.processing = processing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        appContext = getApplicationContext();
        databasesPath = getFilesDir().getPath();
        // Swaps the last path segment, for example "<app dir>/files" becomes "<app
        // dir>/databases".
        databasesPath = databasesPath.substring(0, databasesPath.lastIndexOf("/")) + "/databases";

        // set the caching of the firebase config service.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // Fetches within 3600 seconds (one hour) of the last one return cached values.
        remoteConfig.setConfigSettingsAsync(configSettings);
        // These defaults apply until fetched values are activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        PackageInfo pInfo = null;
        try {

            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            int currentVersion = pInfo.versionCode;

            // Runs once per install or upgrade, when the stored version code is lower than the
            // installed one. Storing the new code below stops it from repeating.
            if (AppSettings.getVersionCode(this) < currentVersion) {

                initLotteryDatabase(appContext);
                initSavedNumsDatabase(appContext);

                // The helpers are set first. The deleted file is only recreated from assets on the
                // next open.
                deleteLottoDatabase(appContext);
                AppSettings.setDownloadMinutesRequired(this, 893);
                AppSettings.setVersionCode(this, currentVersion);

                AppSettings.setLastRefreshDate(this, "2015-11-28");

                MyFirebaseInstanceIdService.updateSubscriptions();
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If this fails, the upgrade steps are skipped for this start. The helpers are still
            // set below.
            AppLog.error("Error reading versionCode");
            e.printStackTrace();
        }

        // Runs on every start, so both helpers are set even when the upgrade block was skipped or
        // failed.
        initLotteryDatabase(this);
        initSavedNumsDatabase(this);

    }

    static class LotteryDatabaseHelper extends DatabaseHelper {

        private Context context;

        public LotteryDatabaseHelper(Context context, DatabaseConfig config) {
            super(context, config);
            this.context = context;
        }

        /**
         * Copies the database from the assets folder to the databases directory
         * so it can be accessed by the sqlite database queries.
         * Only called when the file doesn't exist yet.
         *
         * @throws IOException if the copy fails
         */
        private void copyAssetDatabase(File db) throws IOException {

            // make sure we have a place for the assets file to go
            new File(databasesPath).mkdirs();

            // The asset name must match the file name passed to getDatabasePath in openDatabase.
            InputStream myInput = context.getAssets().open("databases/lotto_hk_db");
            // Path to the just created empty db
            String outFileName = db.getPath();
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Stops at end of stream, when read returns -1.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        public SQLiteDatabase openDatabase() {

            File db = context.getDatabasePath("lotto_hk_db");

            // The copy happens only when the file is missing, so deleting the file is the way to
            // force a fresh copy.
            if (!db.exists()) {
                try {
                    copyAssetDatabase(db); // copy db from assets to disk as it only does this once
                } catch (IOException e) {
                    db.delete(); // a partial copy would be opened as the database on every later start
                    throw new RuntimeException("Error creating source DATABASE", e);
                }
            }

            // Without a create flag the file must already exist, and the copy above ensures it
            // does. Each call returns a new connection.
            return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

        /**
         * Synchronized, so two threads using the same helper cannot both start the asset copy.
         */
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // opens the copied asset database directly
            return openDatabase();
        }
    }


    static class SavedNumsDatabaseHelper extends DatabaseHelper {

        private Context context;

        public SavedNumsDatabaseHelper(Context context, DatabaseConfig config) {
            super(context, config);
            this.context = context;
        }

        /**
         * Copies the database from the assets folder to the databases directory
         * so it can be accessed by the sqlite database queries.
         * Only called when the file doesn't exist yet.
         *
         * @throws IOException if the copy fails
         */
        private void copyAssetDatabase(File db) throws IOException {

            // make sure we have a place for the assets file to go
            new File(databasesPath).mkdirs();

            InputStream myInput = context.getAssets().open("databases/saved_nums_db");
            // Path to the just created empty db
            String outFileName = db.getPath();
            //Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }

        public SQLiteDatabase openDatabase() {

            File db = context.getDatabasePath("saved_nums_db");

            // Deleting this file resets saved numbers to the contents of the bundled asset.
            if (!db.exists()) {
                try {
                    copyAssetDatabase(db); // copy db from assets to disk as it only does this once
                    AppLog.debug("copying saved nums db to device");
                } catch (IOException e) {
                    db.delete(); // a partial copy would be opened as the database on every later start
                    throw new RuntimeException("Error creating source DATABASE", e);
                }
            }

            return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            // opens the copied asset database directly
            AppLog.debug("opening saved nums database from lottery application class");
            return openDatabase();
        }
    }

}
