/*
 * Stand-in for the Google Mobile Ads full-screen callback
 * (com.google.android.gms.ads.FullScreenContentCallback): ads are not rebuilt here, so no ad is
 * ever shown and nothing calls these.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
