/*
 * Stand-in for the Google Mobile Ads interstitial load callback
 * (com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback): ads are not rebuilt here;
 * only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
