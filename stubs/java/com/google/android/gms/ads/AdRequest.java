/*
 * Stand-in for the Google Mobile Ads request (com.google.android.gms.ads.AdRequest): ads are not
 * rebuilt here; a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Always builds an empty request; the SDK's Builder also accepts keywords and extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
