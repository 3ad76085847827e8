package loading;

import android.app.Activity;
import android.os.AsyncTask;

import database.DatabaseManager;

/** Opens the results database (first use copies it from assets), then the saved numbers one. */
public class DataLoadTask extends AsyncTask<Void, Integer, Void> {

    public DataLoadTask(Activity activity) {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The results database opens first, then the saved numbers one, with progress reported at
        // 33, 66 and 100.
        DatabaseManager.INSTANCE_LOTTERY.getDatabase();
        publishProgress(33);
        DatabaseManager.INSTANCE_SAVED_NUMS.getDatabase();
        publishProgress(66);
        publishProgress(100);
        return null;
    }
}
