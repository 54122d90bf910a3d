/*
 * Robolectric tests for the Session rules that decide the user type, whether the account is
 * premium, the remaining traffic, and what logout clears. Both tests reset the session in setUp
 * and then change one stored value at a time, checking the derived values after each change. The
 * first test follows one user from having no e-mail, through an auto account and a named e-mail,
 * to a paid subscription, and back with resetUser. The second test covers traffic accounting, user
 * locations and logout.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalrovex.vpn.model.SubscriptionMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user type and premium rules of Session that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        // Starts with no e-mail, token or subscription stored, whatever an earlier test left
        // behind.
        Session.resetAllDataForReauthorize(app);
    }

    @Test
    public void userTypeFollowsEmailAndSubscription() {
        // With no e-mail stored, the user counts as FAKE_USER_TYPE.
        assertEquals(Session.FAKE_USER_TYPE, Session.getUserType(app));

        // The server's auto-registered account counts as an auto user with the free traffic.
        VpnSteps.autoUser(app);
        String autoEmail = Session.getEmail(app);
        assertEquals(Session.FAKE_USER_TYPE, Session.getUserType(app));
        assertFalse(Session.isPremiumAccount(app));
        // The auto account comes with 1000 MB of free traffic.
        assertEquals(1000f, Session.getRemainingTraffic(app), 0.01f);

        // Any other e-mail turns the same session into a free user.
        Session.saveEmail(app, "bob@mail.example");
        assertEquals(Session.FREE_USER_TYPE, Session.getUserType(app));
        assertFalse(Session.isSubscriptionEnded(app));

        // A paid subscription makes the account premium; under a day left counts as ended.
        SubscriptionMD paid = new SubscriptionMD();
        paid.name = "year";
        paid.recurringamount = 59.99f;
        paid.remaining_days = 0.5f;
        paid.status = Session.ACTIVE_STATUS;
        paid.password = "vpn-pass";
        // Saving the subscription with true makes the user premium and stores its VPN password.
        // Half a day left (0.5) counts as ended, because less than one day remains.
        Session.saveSubscription(app, paid, true);
        assertEquals(Session.PREMIUM_USER_TYPE, Session.getUserType(app));
        assertTrue(Session.isSubscriptionEnded(app));
        assertEquals("vpn-pass", Session.getVPNPassword(app));
        paid.remaining_days = 30;
        paid.password = "other";
        // Saving with false still updates the remaining days, so 30 no longer counts as ended. The
        // VPN password stays "vpn-pass", however.
        Session.saveSubscription(app, paid, false);
        assertFalse(Session.isSubscriptionEnded(app));
        assertEquals("vpn-pass", Session.getVPNPassword(app));

        // Back to the last auto user, without the subscription.
        Session.resetUser(app);
        // resetUser restores the last auto e-mail and drops the subscription, so the remaining
        // days go back to 0.
        assertEquals(autoEmail, Session.getEmail(app));
        assertEquals(Session.FAKE_USER_TYPE, Session.getUserType(app));
        assertEquals(0f, Session.getRemainingDays(app), 0f);
    }

    @Test
    public void trafficAndLogout() {
        UserInfoMD user = new UserInfoMD();
        user.token = "t1";
        user.limitmb = 100;
        // Usage is in bytes and the limit in MB: 100 − 5·1048576/1048576 = 95 MB left.
        user.usage = 5 * 1048576;
        Session.setCurrentUser(app, user);
        assertEquals(95f, Session.getRemainingTraffic(app), 0.01f);

        // An answer without a token changes nothing.
        UserInfoMD noToken = new UserInfoMD();
        noToken.usage = 99 * 1048576;
        // An answer without a token is ignored completely, so the 99 MB of usage is not applied.
        Session.setCurrentUser(app, noToken);
        assertEquals("t1", Session.getToken(app));
        assertEquals(95f, Session.getRemainingTraffic(app), 0.01f);

        UserLocationMD own = new UserLocationMD();
        own.setName("Home");
        own.setConfig("remote 127.0.0.1 1194\n");
        // The first location with a name is added, and a second one with the same name is rejected
        // with false.
        assertTrue(Session.addUserLocation(own));
        UserLocationMD sameName = new UserLocationMD();
        sameName.setName("Home");
        assertFalse(Session.addUserLocation(sameName));
        Session.saveUserLocationLogin(app, "alice");
        Session.saveEmail(app, "bob@mail.example");

        // Logout clears the token, the user locations and the config. It also clears the e-mail,
        // which turns the user back into FAKE_USER_TYPE.
        Session.logout(app);
        assertNull(Session.getToken(app));
        assertNull(Session.getUserLocationByName("Home"));
        assertTrue(Session.getUserLocations().isEmpty());
        assertNull(Session.getConfig(app));
        assertEquals(Session.FAKE_USER_TYPE, Session.getUserType(app));
    }
}
