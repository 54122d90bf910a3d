/*
 * Stand-in for the Google Mobile Ads load error (com.google.android.gms.ads.LoadAdError): ads are
 * not rebuilt here, so every load ends with one.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Carries no domain, cause or response info, unlike the SDK's LoadAdError.
     */
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
