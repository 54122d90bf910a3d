/*
 * Simulates network changes to check the always-on behaviour. joinNetwork sets the shadow
 * ConnectivityManager's active network and sends CONNECTIVITY_ACTION. joinWifi also fakes a
 * connected Wi-Fi whose single scan result carries the given security capabilities. The VPN is
 * driven through the shared VpnSteps helpers, and tearDown closes it after every test so a running
 * connection cannot reach the next one. The tests check four cases: a trusted cellular network
 * stops the VPN and Wi-Fi restarts it, a manual stop holds, a missing VPN permission routes the
 * start through a START_VPN intent, and an ended subscription gets an open-network warning.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/** Job 19: a network change starts or stops the VPN (always-on) or warns of an open Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTest {

    /**
     * The same BSSID goes into both the connection info and the single scan result, so the two
     * describe one network.
     */
    private static final String BSSID = "02:00:00:00:01:00";

    @After
    public void tearDown() {
        VpnSteps.close();
    }

    @Test
    public void networkChangesStartAndStopTheVpnUntilTheUserStopsIt() {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        VpnSteps.mainScreen(app);
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        // Always-on and trusted cellular are set only after the VPN is up, so the mobile network
        // join that follows is what takes it down.
        SettingsHelper.setAlwaysOn(app, true);
        SettingsHelper.setTrustCellular(app, true);

        // With cellular trusted, joining a mobile network must bring the level to NOTCONNECTED,
        // and joining Wi-Fi afterwards must connect again.
        joinNetwork(app, ConnectivityManager.TYPE_MOBILE);
        assertTrue(AppHost.waitFor(() -> level() == ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
        joinNetwork(app, ConnectivityManager.TYPE_WIFI);
        assertTrue(AppHost.waitFor(VpnSteps::connected, 10000));

        // a stop by the user holds: the next network does not bring the VPN back
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
        // The check is that nothing happens, so the test lets two seconds pass with settle and
        // then reads the level once, instead of polling with waitFor.
        joinNetwork(app, ConnectivityManager.TYPE_WIFI);
        AppHost.settle(2000);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, level());
    }

    @Test
    public void startFromANetworkChangeWaitsForTheVpnConsent() {
        Application app = AppHost.install();
        // Closed at the start as well as in tearDown, so the status begins as not connected.
        VpnSteps.close();
        VpnSteps.autoUser(app);
        VpnSteps.chooseLocation(app, "Frankfurt");
        SettingsHelper.setAlwaysOn(app, true);
        // A non-null prepare intent makes VpnService.prepare report that consent is still needed.
        // The network change therefore cannot start the VPN directly and launches the START_VPN
        // activity instead.
        ShadowVpnService.setPrepareResult(new Intent()); // the VPN permission is still to be asked
        joinNetwork(app, ConnectivityManager.TYPE_WIFI);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals("START_VPN", start.getAction());

        // declined: the screen closes and nothing starts
        MainActivityOld main = VpnSteps.open(start);
        assertFalse("waits for the consent", main.isFinishing());
        // Delivers RESULT_CANCELED to the consent activity that the screen started for a result,
        // as if the user declined.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppHost.settle(1000);
        assertTrue(main.isFinishing());
        assertFalse(VpnStatus.isVPNActive());

        // granted: the VPN starts and the screen closes
        MainActivityOld again = VpnSteps.open(start);
        assertFalse(again.isFinishing());
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(VpnSteps::connected, 10000));
        assertTrue(again.isFinishing());
    }

    @Test
    public void openWifiWarnsUsersWhoseSubscriptionEnded() {
        Application app = AppHost.install();
        VpnSteps.close();
        VpnSteps.autoUser(app);
        // a trial that ends today, bought as the subscription screen buys one
        ServerAnswer<SubscriptionsMD> bought = API.payment_complete(ApiUtils.HOST, Session.getToken(app), "trial0dayyear", "tx-" + System.nanoTime());
        Session.saveSubscription(app, bought.responseServerAnswer.getProducts().get(0), false);
        assertTrue(Session.isSubscriptionEnded(app));

        // A WPA2 capability string marks a secured network, so no warning appears; "[ESS]" alone
        // carries no encryption flag and must produce the warning.
        joinWifi(app, "[WPA2-PSK-CCMP][ESS]");
        assertNull(warning(app));
        joinWifi(app, "[ESS]");
        Notification shown = warning(app);
        assertEquals("You joined an unsecured network. Turn on Zalrovex VPN to stay safe",
                shown.extras.getString(Notification.EXTRA_TEXT));

        // With always-on set, the open network must start the VPN instead of warning. The earlier
        // notification is cancelled first so warning() sees only what this join posts.
        SettingsHelper.setAlwaysOn(app, true);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ShadowVpnService.setPrepareResult(new Intent());
        joinWifi(app, "[ESS]");
        assertNull(warning(app));
        // the VPN permission is still to be asked: the main screen opens to start it
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("START_VPN", started.getAction());
    }

    private static ConnectionStatus level() {
        // This is the level the VPN status last reported; the tests compare it directly or poll it
        // with waitFor.
        return VpnStatus.getLastConnectionStatus();
    }

    private static void joinWifi(Application app, String capabilities) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("cafe", BSSID, capabilities, -50, 2412)));
        // joinWifi ends with the same broadcast as any other network change.
        joinNetwork(app, ConnectivityManager.TYPE_WIFI);
    }

    /** The system's broadcast when a network of this type becomes the active one. */
    private static void joinNetwork(Application app, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The 300 ms settle gives the receiver's work time to run before the caller checks
        // anything.
        AppHost.settle(300);
    }

    private static Notification warning(Application app) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under id 194, and the open-Wi-Fi assertions rely on
        // that.
        return shadowOf(manager).getNotification(194);
    }
}
