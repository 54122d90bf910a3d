/*
 * Tests the map main screen, MainActivityNew, using the MainScreenTest helpers: pins come from
 * locations.php, and a tap selects a location. For a premium account, the connect button asks for
 * the VPN permission if needed, connects, and later disconnects even after the plan has run out. A
 * free account, or a paid plan with no days left, is sent to SubscriptionActivity instead of
 * connecting. The map is chosen through the setting turned on after signing in.
 */
package com.zalrovex.vpn;

import static com.zalrovex.vpn.MainScreenTest.next;
import static com.zalrovex.vpn.MainScreenTest.open;
import static com.zalrovex.vpn.MainScreenTest.shows;
import static com.zalrovex.vpn.MainScreenTest.signedIn;
import static com.zalrovex.vpn.MainScreenTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.zalrovex.stubs.billing.BillingStandInService;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MainActivityNew;
import com.zalrovex.vpn.screens.SubscriptionActivity;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import free.snowd.vpn.R;

/** Job 11: the map main screen connects premium users to a pin; others go to the plans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MapMainScreenTest {

    @After
    public void tearDown() {
        // Closes the screens opened through the shared helpers and stops any VPN, so the next test
        // starts disconnected.
        MainScreenTest.closeAll();
    }

    @Test
    public void premiumUserConnectsToAPinAndDisconnects() {
        Application app = signedIn("FRIEND7DAYS");
        // Turns on the map main screen; without it, the launch would open the classic screen.
        SettingsHelper.setMainScreenHasMap(app, true);
        AppHost.launch();
        MainActivityNew map = next(MainActivityNew.class);
        ViewGroup pins = pins(map);
        pins.getChildAt(0).performClick();
        // The first pin is Frankfurt.
        assertTrue(shows(map, "Germany (Frankfurt)", 3000));

        // the VPN permission is asked and declined: the screen closes and nothing starts
        ShadowVpnService.setPrepareResult(new Intent());
        map.findViewById(R.id.connect_btn).performClick();
        // A final copy for the lambda, since map is reassigned further down.
        MainActivityNew asking = map;
        // A request code of 0 or more shows the start was made for a result, that is, the
        // permission request.
        assertTrue(AppHost.waitFor(() -> shadowOf(asking).peekNextStartedActivityForResult() != null
                && shadowOf(asking).peekNextStartedActivityForResult().requestCode >= 0, 5000));
        // Answering RESULT_CANCELED is the user declining the permission.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(1000);
        assertTrue(map.isFinishing());
        assertFalse(VpnStatus.isVPNActive());
        // Returns to granted-permission behaviour for the rest of the test.
        ShadowVpnService.setPrepareResult(null);

        map = open(UserUtils.getMainActivityIntent(app));
        pins(map).getChildAt(0).performClick();
        map.findViewById(R.id.connect_btn).performClick();
        // The button reads "Disconnect" only once the connection is up.
        assertTrue(shows(map, "Disconnect", 15000));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastConnectionStatus());
        assertEquals("Frankfurt", Session.getCityName(app));

        // a launch with the start/stop action: the screen takes it and closes
        assertTrue(open(new Intent(app, MainActivityNew.class)
                .setAction(ZalrovexOpenVPNService.START_STOP_ACTION)).isFinishing());

        // the plan runs out while connected: the button still disconnects
        String purchase = BillingStandInService.recordPurchase("subs", "trial0dayyear");
        assertEquals(200, API.payment_complete(ApiUtils.HOST, Session.getToken(app), "trial0dayyear", purchase).responseCode);
        assertTrue(API.updateProductInfo(app, Session.getToken(app)));
        map.findViewById(R.id.disconnect_btn).performClick();
        assertTrue(shows(map, "Connect", 5000));
        assertFalse(VpnStatus.isVPNActive());
        // Disconnecting is allowed after the plan has run out, and no plans screen opens.
        assertFalse(started(SubscriptionActivity.class));
    }

    @Test
    public void freeAndExpiredUsersAreSentToThePlans() {
        Application app = signedIn(null);
        SettingsHelper.setMainScreenHasMap(app, true);
        MainActivityNew map = open(UserUtils.getMainActivityIntent(app));
        pins(map).getChildAt(1).performClick();
        map.findViewById(R.id.connect_btn).performClick();
        // A free account's connect leads to the plans screen.
        assertTrue(started(SubscriptionActivity.class));

        // a paid plan that has run out: the server reports no days left
        String purchase = BillingStandInService.recordPurchase("subs", "trial0dayyear");
        assertEquals(200, API.payment_complete(ApiUtils.HOST, Session.getToken(app), "trial0dayyear", purchase).responseCode);
        assertTrue(API.updateProductInfo(app, Session.getToken(app)));
        // The account still counts as premium here, yet the plan has no days left, and the connect
        // below must still go to the plans.
        assertTrue(UserUtils.isPremiumUser());
        AppHost.settle(100);
        map.findViewById(R.id.connect_btn).performClick();
        assertTrue(started(SubscriptionActivity.class));
        AppHost.settle(500);
        // Nothing was connected by either attempt.
        assertFalse(VpnStatus.isVPNActive());
    }

    /** The map's pins, once locations.php has answered. */
    private static ViewGroup pins(MainActivityNew map) {
        ViewGroup pins = map.findViewById(R.id.flags_container);
        // Five pins, one per listed location; the wait covers the pins arriving only after
        // locations.php answers.
        assertTrue(AppHost.waitFor(() -> pins.getChildCount() == 5, 10000));
        return pins;
    }
}
