/*
 * Stand-in for Twitter Kit's tweet composer kit (com.twitter.sdk.android.tweetcomposer.TweetComposer):
 * not rebuilt here; the app tweets through its own web dialog.
 */
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
}
