/*
 * Robolectric tests for what the app does when the server answers 401 to a token it does not know.
 * In each test a valid session is set up, the stored token is overwritten with "expired", and
 * AccountActivity is opened to make the API call. An auto user ends up with a fresh token in place
 * and no new screen. A signed-in user is sent back to SignInActivity with NEED_REAUTHORIZE, signs
 * in again, and lands on the main screen. nextStarted lets both tests skip the intermediate
 * screens the app opens along the way.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.screens.AccountActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/**
 * Job 9: a 401 from the API (here the account screen's check_limit.php, sent a token the server
 * does not know, as an expired one) runs ReauthorizeHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ReauthorizeTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    /** The next screen of this kind the app started, skipping others. */
    private Intent nextStarted(Class<?> type) {
        // One-element array, so the polling lambda can keep the match it finds.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            // Consumes started intents in order and stops at the first one of the wanted class.
            // Intents of other classes are removed from the queue and are not looked at again.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        }, 5000);
        // The result of waitFor is ignored here. This assertion reports the timeout instead, using
        // the class's simple name as the message.
        assertNotNull(type.getSimpleName(), found[0]);
        return found[0];
    }

    @Test
    public void autoUserGetsANewTokenInPlace() {
        VpnSteps.autoUser(app);
        String email = Session.getEmail(app);
        Session.saveToken(app, "expired");
        AppHost.start(new Intent(app, AccountActivity.class));

        // The new token is fetched in the background. The wait ends once a token is stored that is
        // not the expired one.
        assertTrue(AppHost.waitFor(() -> Session.getToken(app) != null
                && !"expired".equals(Session.getToken(app)), 5000));
        // A 200 shows the server accepts the replacement token, not merely that some value was
        // stored.
        assertEquals(200, API.getTrafficLimit(Session.getToken(app)).responseCode);
        assertEquals(email, Session.getEmail(app));
        AppHost.settle(300);
        // After the settle, no started activity means the auto user stayed where they were.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signedInUserSignsInAgainAndReturnsToTheMainScreen() {
        // System.nanoTime makes the e-mail unique, so each run registers a new account on the test
        // server.
        String email = "reauth" + System.nanoTime() + "@mail.example";
        assertEquals(200, API.register(email, null).responseCode);
        // The password is chosen on the server and never returned, so the test reads it from the
        // server log. It takes the text after the "register: email=… password=" prefix of the
        // matching line.
        String sent = "register: email=" + email + " password=";
        assertTrue(AppHost.waitFor(() -> ApiServerHost.log().stream().anyMatch(l -> l.startsWith(sent)), 5000));
        String password = ApiServerHost.log().stream().filter(l -> l.startsWith(sent)).findFirst().get()
                .substring(sent.length());
        // doAuth stores the session exactly as a real sign-in does. Only after that is the token
        // replaced with the expired one.
        SignInActivity.doAuth(API.login(email, password).responseServerAnswer, email, app);
        Session.saveToken(app, "expired");
        AppHost.start(new Intent(app, AccountActivity.class));

        Intent again = nextStarted(SignInActivity.class);
        assertEquals(SignInActivity.NEED_REAUTHORIZE, again.getAction());
        // The token is already cleared by the time the sign-in screen is requested.
        assertNull(Session.getToken(app));
        SignInActivity signIn = AppHost.start(again);
        // The sign-in screen shows the token-expired message as a toast when it starts with
        // NEED_REAUTHORIZE.
        assertEquals(app.getString(R.string.token_expired_error_message), ShadowToast.getTextOfLatestToast());
        // The e-mail field is filled in from the session, so the user only has to enter the
        // password again.
        assertEquals(email, ((EditText) signIn.findViewById(R.id.email_et)).getText().toString());

        ((EditText) signIn.findViewById(R.id.password_et)).setText(password);
        signIn.findViewById(R.id.sign_in_btn).performClick();
        Intent main = nextStarted(MainActivityOld.class);
        // FLAG_ACTIVITY_CLEAR_TASK removes the sign-in and account screens from the back stack.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(200, API.getTrafficLimit(Session.getToken(app)).responseCode);
    }
}
