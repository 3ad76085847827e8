// Stand-in for Google Mobile Ads' MobileAds (the ads SDK is not served here): initialising
// completes at once with no adapters; there is no ad sound to set.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(Collections::emptyMap);
    }

    public static void setAppVolume(float volume) {
    }
}
