/*
 * Exercises AutoRegisterProcessor through a listener that records each callback as a short string
 * in events. check() builds a new processor and calls startCheck, and the tests poll events
 * because results may arrive later. One test walks the states in order, reading the session
 * between steps: no account, a stored token, stored credentials without a token, and a premium
 * user after logout. The other test plants credentials that the server rejects.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.splash.AutoRegisterProcessor;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 4: AutoRegisterProcessor registers a new user (autoregister.php, then authenticate.php),
 * later signs the stored auto user in again, and reports a refused sign-in as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoRegistrationTest {

    /**
     * Synchronized because callbacks may arrive on a different thread from the one that reads and
     * clears the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    @Test
    public void registersThenSignsTheStoredAutoUserInAgain() {
        check();
        assertTrue(AppHost.waitFor(() -> events.contains("loggedIn"), 15000));
        String email = Session.getEmail(app);
        String token = Session.getToken(app);
        assertTrue(email.endsWith("@autouser.example"));
        assertEquals(email, Session.getLastAutoUserEmail(app));
        assertEquals(200, API.getTrafficLimit(token).responseCode);

        // With a token the user counts as registered.
        events.clear();
        // With a token present the answer is immediate: the list holds exactly one event as soon
        // as startCheck returns, without any wait.
        check();
        assertEquals(List.of("alreadyRegistered"), events);

        // Without one, the stored credentials sign in again (authenticate.php): same user, new token.
        Session.resetAllDataForReauthorize(app);
        events.clear();
        check();
        assertTrue(AppHost.waitFor(() -> events.contains("loggedIn"), 15000));
        assertEquals(email, Session.getEmail(app));
        assertNotEquals(token, Session.getToken(app));
        assertEquals(200, API.getTrafficLimit(Session.getToken(app)).responseCode);

        // The auto user bought a year and logged out: signing in again still ends, as premium.
        assertEquals(200, API.payment_complete(ApiUtils.HOST, Session.getToken(app), "year", "g1-" + System.nanoTime()).responseCode);
        Session.logout(app);
        events.clear();
        check();
        assertTrue(AppHost.waitFor(() -> events.contains("loggedIn"), 15000));
        assertTrue(Session.isPremiumAccount(app));
    }

    @Test
    public void refusedSignInOfTheStoredAutoUserIsAnError() {
        // An unused address with a wrong password is refused by the server. The refusal must
        // arrive as onUnknownError, not onErrorDuringRequest, and no token may be stored.
        SettingsHelper.saveLastAutoUserEmail(app, "nobody" + System.nanoTime() + "@autouser.example");
        SettingsHelper.saveLastAutoUserPassword(app, "wrong");
        check();
        assertTrue(AppHost.waitFor(() -> events.contains("unknownError"), 15000));
        assertNull(Session.getToken(app));
    }

    private void check() {
        new AutoRegisterProcessor(app, new AutoRegisterProcessor.IRegisterListener() {
            @Override
            public void onUserAlreadyRegistered() {
                events.add("alreadyRegistered");
            }

            @Override
            public void onTaskStarted() {
            }

            @Override
            public void onTaskFinished() {
            }

            @Override
            public void onErrorDuringRequest(ServerAnswer serverAnswer) {
                events.add("requestError");
            }

            @Override
            public void onUnknownError(ServerAnswer serverAnswer) {
                events.add("unknownError");
            }

            @Override
            public void onAutoUserLoggedIn() {
                events.add("loggedIn");
            }
        }).startCheck();
    }
}
