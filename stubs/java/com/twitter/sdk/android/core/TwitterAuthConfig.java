/*
 * Stand-in for Twitter Kit's app keys (com.twitter.sdk.android.core.TwitterAuthConfig): Twitter
 * sign-in is not rebuilt here, so the keys are not used.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
