package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.zalrovex.vpn.screens.WebActivity;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.snowd.vpn.R;

/** Job 27: the web page viewer loads the given address under the given title. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void loadsTheAddressUnderTheTitle() {
        Application app = AppHost.install();
        String page = "https://vpn-provider.example/licenses/";
        WebActivity viewer = AppHost.start(new Intent(app, WebActivity.class)
                .putExtra(WebActivity.ASSET_LINK, page)
                .putExtra(WebActivity.ACTIVITY_TITLE, "Licences"));
        assertEquals("Licences", viewer.getActionBar().getTitle().toString());
        assertEquals(page, shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(viewer.isFinishing());

        // Without an address there is nothing to show: the viewer closes.
        WebActivity empty = AppHost.start(new Intent(app, WebActivity.class)
                .putExtra(WebActivity.ACTIVITY_TITLE, "Licences"));
        assertTrue(empty.isFinishing());
    }
}
