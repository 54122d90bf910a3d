/*
 * Starts the app as a user would and prints the text of the last screen reached. After launch it
 * takes each newly started activity in turn, waiting two seconds between them, until AppHost.next
 * returns null.
 */
package com.zalrovex.vpn;

import android.app.Activity;

import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the replacement API server, launches the app through its
 * manifest (ZalrovexVpnApplication, then the launcher activity) and prints what the first screen
 * shows. Left out of the test run; started with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        AppHost.install();
        Activity launcher = AppHost.launch();
        AppHost.settle(3000);
        Activity shown = launcher;
        // The loop ends only when no activity was started during the last two-second wait.
        for (Activity next; (next = AppHost.next()) != null; AppHost.settle(2000)) {
            shown = next;
        }
        System.out.println("=== " + shown.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.visibleTexts(shown));
    }
}
