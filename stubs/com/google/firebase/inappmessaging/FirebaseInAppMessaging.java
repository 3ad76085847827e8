// Stand-in for Firebase In-App Messaging (not served here): events are logged; with no
// campaigns offline, none is ever displayed.
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void triggerEvent(String eventName) {
        Log.d("FIAM", "event triggered: " + eventName + " (no campaigns)");
    }
}
