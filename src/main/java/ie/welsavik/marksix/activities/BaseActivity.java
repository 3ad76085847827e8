/*
 * Keeps a static reference to the newest created or resumed activity, so code without a view can
 * reach it.
 */
package ie.welsavik.marksix.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Only onCreate and onResume set this, so it can still point to an activity that has since
     * been paused or destroyed.
     */
    protected static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }
}
