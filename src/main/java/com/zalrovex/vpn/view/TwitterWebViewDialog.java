/*
 * Shows a full-screen dialog with a transparent background and a WebView that loads the url given
 * through setUrl. Its WebViewClient inspects each navigation. When a lowercased URL contains both
 * marker strings, it reads the latest_status_id query parameter, hands that value to the success
 * listener and dismisses the dialog. setUrl must be called before the dialog is first shown,
 * because onCreate loads the url at that point.
 */
package com.zalrovex.vpn.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import free.snowd.vpn.R;

public class TwitterWebViewDialog extends Dialog {

    private final Activity activity;
    private OnSuccessTweetListener onSuccessTweetListener;
    private String url;

    public TwitterWebViewDialog(Activity activity, int dialogStyle) {
        super(activity, dialogStyle);
        this.activity = activity;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnSuccessTweetListener(OnSuccessTweetListener onSuccessTweetListener) {
        this.onSuccessTweetListener = onSuccessTweetListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.twitter_dialog);
        // Stretches the window to fill the screen. The transparent drawable replaces the default
        // dialog background behind the layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
        initWebView();
    }


    private void initWebView() {
        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
    }

    public void closeDialog() {
        dismiss();
    }

    class MyWebViewClient extends WebViewClient {

        public static final String TWITTER_CHECK_PARAM_FIRST = "complete";
        public static final String TWITTER_CHECK_PARAM_SECOND = "zalrovex";
        public static final String PARAM_FOR_URL_TWEET = "latest_status_id";
        public static final String TWEET_ID = "tweet_id";

        public void setActivity() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is lowercased before both the marker test and the query parse. This makes
            // the test case-insensitive, and the parameter name must match in lowercase.
            url = url.toLowerCase();
            if (url.contains(TWITTER_CHECK_PARAM_FIRST)
                    && url.contains(TWITTER_CHECK_PARAM_SECOND)) {
                // This is null when the URL has no such parameter, and the null is passed on
                // unchanged.
                String tweetId = Uri.parse(url).getQueryParameter(PARAM_FOR_URL_TWEET);
                onSuccessTweetListener.onSuccessTweet(tweetId);
                closeDialog();
                // Returning true stops the WebView from loading the matched URL. Any other URL
                // returns false and loads normally.
                return true;
            }
            return false;
        }
    }

    public interface OnSuccessTweetListener {
        void onSuccessTweet(String tweetId);
    }
}
