// Stand-in for Google Mobile Ads' InitializationStatus (the ads SDK is not served here).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
