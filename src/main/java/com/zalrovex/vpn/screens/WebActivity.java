/*
 * Shows a page in a WebView from a location passed in the launching intent, and titles the action
 * bar from a second extra. The activity closes itself at once when that location is missing. The
 * up arrow behaves like the back button.
 */
package com.zalrovex.vpn.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import free.snowd.vpn.R;

public class WebActivity extends Activity {

    public static final String ASSET_LINK = "asset_link";
    public static final String ACTIVITY_TITLE = "activity_title";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity finishes without loading anything when it has no intent or the intent has
        // no ASSET_LINK extra.
        if (getIntent() != null) {
            String linkToFile = getIntent().getStringExtra(ASSET_LINK);
            if (linkToFile != null) {
                String activityTitle = getIntent().getStringExtra(ACTIVITY_TITLE);
                if (activityTitle != null) {
                    getActionBar().setTitle(activityTitle);
                } else {
                    // An empty string is used when no title extra is sent, so the bar shows no
                    // label.
                    getActionBar().setTitle("");
                }

                WebView webview = findViewById(R.id.webView);
                webview.loadUrl(linkToFile);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // After going back, the item is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
