/*
 * Drives the app's ongoing VPN notification under Robolectric. Each test installs the app through
 * AppHost, signs a user in and connects through the main screen's switch via VpnSteps. It then
 * reads the posted notification from the shadow NotificationManager and fires the notification's
 * action PendingIntents. The number of actions depends on the kind of user: one (Stop) for an auto
 * user, and two (Change location, then Stop) for a premium user. tearDown closes whatever VpnSteps
 * opened, so each test starts from a fresh connection state.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the VPN notification's stop/start and, for premium users, change location. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Id of the posted VPN notification; notification() looks it up by this id, so if the service
     * posts under any other id the lookup returns null.
     */
    private static final int VPN_NOTIFICATION = 464;

    @After
    public void tearDown() {
        VpnSteps.close();
    }

    @Test
    public void notificationStopsAndStartsTheVpn() throws Exception {
        Application app = AppHost.install();
        VpnSteps.autoUser(app);
        VpnSteps.mainScreen(app);
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        // Gives the service time to post the connected notification before the test reads it.
        AppHost.settle(300);
        Notification shown = notification(app);
        assertEquals("Connected to " + Session.getCityName(app), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shown.actions.length);
        assertEquals("Stop", shown.actions[0].title.toString());

        shown.actions[0].actionIntent.send();
        // Stopping must also cancel the notification, so the lookup below returns null rather than
        // a stale entry.
        assertTrue(AppHost.waitFor(() -> VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
        assertNull(notification(app));

        // the same start/stop broadcast while stopped brings the last profile back
        shown.actions[0].actionIntent.send();
        assertTrue(AppHost.waitFor(VpnSteps::connected, 10000));
    }

    @Test
    public void premiumUsersChangeLocationFromTheNotification() throws Exception {
        Application app = AppHost.install();
        VpnSteps.premiumUser(app);
        VpnSteps.mainScreen(app);
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        AppHost.settle(300);
        Notification shown = notification(app);
        assertEquals(2, shown.actions.length);
        assertEquals("Change location", shown.actions[0].title.toString());
        assertEquals("Stop", shown.actions[1].title.toString());

        // Empties the queue of earlier started activities, so the next poll returns only what the
        // Change location action started.
        shadowOf(app).clearNextStartedActivities();
        shown.actions[0].actionIntent.send();
        AppHost.settle(200);
        android.content.Intent started = shadowOf(app).getNextStartedActivity();
        // The action does not open the locations screen directly; it routes through
        // MainActivityOld, and opening that intent must then lead on to LocationsActivity.
        assertEquals(MainActivityOld.class.getName(), started.getComponent().getClassName());
        VpnSteps.open(started);
        assertTrue(VpnSteps.started(app, LocationsActivity.class));
    }

    /**
     * Returns the notification currently posted under VPN_NOTIFICATION, or null when none is
     * posted, as after a stop.
     */
    private static Notification notification(Application app) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(VPN_NOTIFICATION);
    }
}
