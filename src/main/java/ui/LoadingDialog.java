package ui;

import android.app.Activity;
import android.app.ProgressDialog;

/** A loading dialog: a spinner with a message, which the user cannot cancel. */
public class LoadingDialog {

    private final Activity activity;
    private ProgressDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * create must run before configure and setMessage, or dialog is still null.
     */
    public void create() {
        dialog = new ProgressDialog(activity);
    }

    public void configure() {
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }
}
