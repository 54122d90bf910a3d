/*
 * Robolectric tests for the rating popup on the main screen. Each test signs in an auto user
 * through VpnSteps and opens the main screen. It then runs connect and stop cycles with
 * connectAndStop and checks, through popup, whether a RatePopupFragment sits in the main
 * container. A tap on a rating image decides where the app goes next: a low rating opens the
 * feedback screen, a high one opens the store page. tearDown calls VpnSteps.close so each test
 * starts over.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.RatePopupFragment;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.snowd.vpn.R;

/** Job 17: the rate popup after the third stop; low ratings go to feedback, high to the store. */
@RunWith(RobolectricTestRunner.class)
public class RatePopupTest {

    @After
    public void tearDown() {
        VpnSteps.close();
    }

    @Test
    public void thirdStopAsksForARatingAndALowOneOpensFeedback() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        MainActivityOld main = VpnSteps.mainScreen(app);
        // Two full cycles are not enough; the third stop below is the one that brings up the
        // popup.
        connectAndStop(2);
        assertNull(popup(main));
        connectAndStop(1);
        assertNotNull(popup(main));

        // rate_image_3 counts as a low rating. It starts FeedBackActivity, and the popup is gone
        // afterwards.
        popup(main).getView().findViewById(R.id.rate_image_3).performClick();
        AppHost.settle(300);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
        assertNull(popup(main));
    }

    @Test
    public void highRatingOpensTheStorePageAndThePopupNeverReturns() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        MainActivityOld main = VpnSteps.mainScreen(app);
        connectAndStop(3);
        // rate_image_4 counts as a high rating. It starts an ACTION_VIEW intent whose URL ends
        // with the app's store id, and it records the store visit in SettingsHelper.
        popup(main).getView().findViewById(R.id.rate_image_4).performClick();
        AppHost.settle(300);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().endsWith("details?id=free.snowd.vpn"));
        assertTrue(SettingsHelper.isGooglePlayRateOpened(app));
        assertNull(popup(main));

        // Three more stops would be enough for a first popup, but because the store flag was set,
        // the popup does not return.
        connectAndStop(3);
        assertNull(popup(main));
    }

    @Test
    public void popupClosedRightAfterARatingLeavesTheMainScreen() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        MainActivityOld main = VpnSteps.mainScreen(app);
        connectAndStop(3);
        View popup = popup(main).getView();
        popup.findViewById(R.id.rate_image_2).performClick();
        // Runs the work posted by the rating tap before the outer frame is tapped. The close
        // therefore lands straight after the rating is handled, and neither the feedback screen
        // nor a finishing main screen may follow.
        shadowOf(Looper.getMainLooper()).idle();
        popup.findViewById(R.id.frame_layout).performClick();
        AppHost.settle(300);
        assertNull(popup(main));
        assertFalse(main.isFinishing());
        assertFalse(VpnSteps.started(app, FeedBackActivity.class));
    }

    private static void connectAndStop(int times) {
        for (int i = 0; i < times; i++) {
            // Each cycle waits up to 15 seconds to reach LEVEL_CONNECTED and 5 seconds to get back
            // to LEVEL_NOTCONNECTED, with 500 ms of settling after each step.
            assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
            AppHost.settle(500);
            assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
            AppHost.settle(500);
        }
    }

    private static Fragment popup(MainActivityOld main) {
        // Returns null when the container holds nothing or holds some other fragment, so
        // assertNull reads as "no popup shown".
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof RatePopupFragment ? fragment : null;
    }
}
