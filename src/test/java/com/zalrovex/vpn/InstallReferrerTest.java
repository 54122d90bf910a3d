/*
 * Sends the install-referrer broadcast to the app's own package with a unique referrer, then
 * checks that Adjust has kept that exact string in its shared preferences.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.adjust.sdk.SharedPreferencesManager;
import com.zalrovex.vpn.testsupport.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the Play Store's install referrer reaches Adjust. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void installReferrerIsHandedToAdjust() throws Exception {
        Application app = AppHost.install();
        // The nanoTime suffix tells this referrer apart from any that earlier runs left in the
        // same preferences.
        String referrer = "utm_source=friend&utm_campaign=c" + System.nanoTime();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        AppHost.settle(300);

        // Adjust keeps the referrer it was given until it has reported the install click.
        JSONArray kept = SharedPreferencesManager.getDefaultInstance(app).getRawReferrerArray();
        boolean found = false;
        for (int i = 0; i < kept.length(); i++) {
            // Each kept entry is an array whose first element is the referrer string; |= keeps
            // found true once any entry matches.
            found |= referrer.equals(kept.getJSONArray(i).getString(0));
        }
        assertTrue(kept.toString(), found);
    }
}
