/*
 * Stand-in for the Google Mobile Ads error (com.google.android.gms.ads.AdError): ads are not
 * rebuilt here.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;

    /**
     * Takes no domain; the SDK's AdError constructor also requires a domain string.
     */
    public AdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "AdError " + mCode + ": " + mMessage;
    }
}
