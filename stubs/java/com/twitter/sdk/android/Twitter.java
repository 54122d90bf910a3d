/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.Twitter): Twitter sign-in is not rebuilt here.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    public Twitter(TwitterAuthConfig config) {
    }
}
