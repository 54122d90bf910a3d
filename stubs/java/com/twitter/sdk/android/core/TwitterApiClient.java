/*
 * Stand-in for Twitter Kit's API client (com.twitter.sdk.android.core.TwitterApiClient): Twitter
 * calls are not rebuilt here; the app only declares a field of this type.
 */
package com.twitter.sdk.android.core;

public class TwitterApiClient {
}
