/*
 * Robolectric tests for signing in. The first test registers an account on the test server and
 * reads its generated password from the server log. It then goes from onboarding to the sign-in
 * screen, tries a wrong password and then the right one, and checks that the main screen opens
 * with a free user stored. The second test registers a browser for the reset page and checks that
 * the reset button opens that page.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.zalrovex.vpn.api.API;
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

/** Job 8: sign in (authenticate.php) to the main screen; wrong password; reset link. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    @Test
    public void loginFromOnboardingWrongThenRightPasswordOpensMainScreen() {
        String email = "signin" + System.nanoTime() + "@mail.example";
        // Registering with a null password lets the server pick one, which is then read from its
        // log line.
        assertEquals(200, API.register(email, null).responseCode);
        String sent = "register: email=" + email + " password=";
        assertTrue(AppHost.waitFor(() -> ApiServerHost.log().stream().anyMatch(l -> l.startsWith(sent)), 5000));
        String password = ApiServerHost.log().stream().filter(l -> l.startsWith(sent)).findFirst().get()
                .substring(sent.length());

        // Starts the app from its launch screen. It can take up to 15 seconds before onboarding
        // shows the Login text.
        Activity onboarding = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(onboarding).contains("Login"), 15000));
        onboarding.findViewById(R.id.login_btn).performClick();
        AppHost.settle(100);
        // AppHost.next hands back the activity started by the Login tap, typed as SignInActivity.
        SignInActivity signIn = AppHost.next();
        ((EditText) signIn.findViewById(R.id.email_et)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_et)).setText(password + "x");
        // Appending "x" to the password makes it wrong. The failure shows up only as a toast, and
        // the screen stays open.
        signIn.findViewById(R.id.sign_in_btn).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(app.getString(R.string.wrong_login_or_password), ShadowToast.getTextOfLatestToast());

        ((EditText) signIn.findViewById(R.id.password_et)).setText(password);
        signIn.findViewById(R.id.sign_in_btn).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so AppHost.next can still start
        // it.
        assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Activity main = AppHost.next();
        assertEquals(MainActivityOld.class, main.getClass());
        assertTrue(AppHost.visibleTexts(main).contains("Not connected"));
        assertEquals(email, Session.getEmail(app));
        // A stored real e-mail with no subscription makes the user FREE_USER_TYPE.
        assertEquals(Session.FREE_USER_TYPE, Session.getUserType(app));
    }

    @Test
    public void forgotPasswordOpensTheResetPageInABrowser() {
        Intent reset = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/pwreset.php"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The resolve info makes the reset URL resolve to an activity, so the button has somewhere
        // to send the view intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(reset, browser);

        SignInActivity signIn = AppHost.start(new Intent(app, SignInActivity.class));
        signIn.findViewById(R.id.reset_password_btn).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The started intent carries the same reset URL as the one registered above.
        assertEquals(reset.getData(), opened.getData());
    }
}
