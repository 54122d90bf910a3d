/*
 * Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds): ads
 * are not rebuilt here, so there is nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing, whereas the SDK's initialize starts the Mobile Ads SDK.
     */
    public static void initialize(Context context) {
    }
}
