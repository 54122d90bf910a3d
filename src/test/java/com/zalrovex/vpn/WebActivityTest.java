/*
 * Robolectric tests for WebActivity: one taps the settings screen's licences row and checks the
 * viewer it opens, and the other starts the viewer with no address and expects it to close. Both
 * rely on AppHost for the app's environment, and the first reaches the settings screen through
 * MainScreenTest.signedIn.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.zalrovex.vpn.api.URLConstants;
import com.zalrovex.vpn.screens.SettingsActivity;
import com.zalrovex.vpn.screens.WebActivity;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import free.snowd.vpn.R;

/** Job 27: the web page viewer, opened from the settings screen's licences row. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void licencesRowOpensTheBundledPageUnderItsTitle() throws Exception {
        Application app = MainScreenTest.signedIn(null);
        SettingsActivity settings = AppHost.start(new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.OpenSourceLicences).performClick();

        // AppHost.next is needed because Robolectric only records the activity the click started;
        // next builds and runs it.
        WebActivity viewer = AppHost.next();
        assertEquals("Open-source licences", viewer.getActionBar().getTitle().toString());
        assertEquals(URLConstants.OPEN_VPN_LICENCE_ASSETS_PATH,
                shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(viewer.isFinishing());
        String asset = URLConstants.OPEN_VPN_LICENCE_ASSETS_PATH.substring("file:///android_asset/".length());
        try (InputStream page = app.getAssets().open(asset)) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Open-source licences</h1>"));
        }
    }

    @Test
    public void withoutAnAddressTheViewerCloses() {
        Application app = AppHost.install();
        // Only a title extra is given, and with no address the activity is expected to finish
        // during setup.
        WebActivity empty = AppHost.start(new Intent(app, WebActivity.class)
                .putExtra(WebActivity.ACTIVITY_TITLE, "Licences"));
        assertTrue(empty.isFinishing());
    }
}
