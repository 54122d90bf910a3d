/*
 * Drives the sign-up screen under Robolectric against the local API server and checks what each
 * input leads to: a refusal toast, a finished screen, or a password line in the server's log.
 * Every test gets a fresh app from setUp. tapRegister fills the e-mail and an optional invite
 * code, and signUp then waits until the screen has answered. mailedPassword reads the server's log
 * to learn the password a registration produced, and the invite test uses it to log in through API
 * directly. Addresses from newEmail are unique, so registrations never collide across tests or
 * runs.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.screens.AfterSignUpActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/** Job 7: sign up (register.php) with its e-mail and invite code checks, then on to sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private Application app;

    @Before
    public void setUp() {
        // Runs before every test, so each test gets its own Application, and the screens it starts
        // use this one.
        app = AppHost.install();
    }

    private static String newEmail() {
        return "signup" + System.nanoTime() + "@mail.example";
    }

    /** The password register.php mailed (printed) for this e-mail, or null when none. */
    private static String mailedPassword(String email, long waitMillis) {
        // The password is whatever follows this prefix on the same log line.
        String sent = "register: email=" + email + " password=";
        // Waits up to waitMillis for the line. Callers pass a short wait (500 ms) where no line is
        // expected, so the check costs little time.
        AppHost.waitFor(() -> ApiServerHost.log().stream().anyMatch(l -> l.startsWith(sent)), waitMillis);
        // The first matching line wins. The result is null when the wait ran out with no line.
        return ApiServerHost.log().stream().filter(l -> l.startsWith(sent))
                .map(l -> l.substring(sent.length())).findFirst().orElse(null);
    }

    private SignUpActivity tapRegister(String email, String inviteCode) {
        // Clears earlier toasts, so a later check of the latest toast sees only this attempt's
        // answer.
        ShadowToast.reset();
        SignUpActivity screen = AppHost.start(new Intent(app, SignUpActivity.class));
        ((EditText) screen.findViewById(R.id.email_et)).setText(email);
        // A null code means no invite. The code field is filled only after enter_code_btn has been
        // tapped to open it.
        if (inviteCode != null) {
            screen.findViewById(R.id.enter_code_btn).performClick();
            ((EditText) screen.findViewById(R.id.invite_code_et)).setText(inviteCode);
        }
        // Returns right after the click without waiting; callers that need the answer go through
        // signUp.
        screen.findViewById(R.id.register_btn).performClick();
        return screen;
    }

    /** Taps Register and returns the screen once it has answered. */
    private SignUpActivity signUp(String email, String inviteCode) {
        SignUpActivity screen = tapRegister(email, inviteCode);
        // The screen has answered once it shows a toast (a refusal) or is finishing (success). If
        // neither happens within 5 seconds, the test fails here.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || screen.isFinishing(), 5000));
        return screen;
    }

    @Test
    public void signUpShowsTheMailedScreenThenSignIn() {
        String email = newEmail();
        SignUpActivity screen = signUp(email, null);
        assertTrue(screen.isFinishing());
        assertTrue(mailedPassword(email, 5000) != null);

        // The screen started after a successful registration, which shows the registered address.
        Activity after = AppHost.next();
        assertEquals(AfterSignUpActivity.class, after.getClass());
        assertTrue(AppHost.visibleTexts(after).contains(email));
        after.findViewById(R.id.sign_in_btn).performClick();
        assertTrue(after.isFinishing());
        Activity signIn = AppHost.next();
        assertEquals(SignInActivity.class, signIn.getClass());
        // Sign in opens with the registered address already filled in.
        assertEquals(email, ((EditText) signIn.findViewById(R.id.email_et)).getText().toString());
    }

    @Test
    public void inviteCodesAreCheckedHereAndByTheServer() {
        String email = newEmail();
        // Under five characters: refused on the phone at once, before any request.
        tapRegister(email, "ABCD");
        assertEquals(app.getString(R.string.wrong_promo_code), ShadowToast.getTextOfLatestToast());

        // The same address is used throughout. Refused attempts create no account, so the
        // WELCOME500 attempt below still registers it.
        assertFalse(signUp(email, "NOSUCHCODE").isFinishing());
        // register.php answers 404 for an unknown code.
        assertEquals(app.getString(R.string.wrong_promo_code), ShadowToast.getTextOfLatestToast());
        // Only a short wait, because no password line should appear here.
        assertNull(mailedPassword(email, 500));

        assertTrue(signUp(email, "WELCOME500").isFinishing());
        String password = mailedPassword(email, 5000);
        // data.json: the free 1000 MB plus the code's 500 MB.
        assertEquals(1500f, API.login(email, password).responseServerAnswer.limitmb, 0f);

        // Registering the same address a second time is refused with email_exist.
        assertFalse(signUp(email, null).isFinishing());
        assertEquals(app.getString(R.string.email_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailRulesOfSignUpAndSignIn() {
        // Sign up checks the address's form (ValidatorUtils) before asking the server.
        for (String bad : new String[] {"", "no-at-sign", "name@host"}) {
            // The bad address is the assertion message, so a failure names it. The cases are
            // empty, no at-sign, and a host without a dot.
            assertFalse(bad, signUp(bad, null).isFinishing());
            assertEquals(bad, app.getString(R.string.PleaseEnterEmail), ShadowToast.getTextOfLatestToast());
        }
        String unusual = "first.last+vpn" + System.nanoTime() + "@sub.mail.example";
        // Dots and a plus in the local part and a subdomain in the host are all accepted.
        assertTrue(signUp(unusual, null).isFinishing());
        assertTrue(mailedPassword(unusual, 5000) != null);

        // Sign in only refuses an empty address.
        SignInActivity signIn = AppHost.start(new Intent(app, SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.email_et)).setText("");
        ShadowToast.reset();
        signIn.findViewById(R.id.sign_in_btn).performClick();
        assertEquals(app.getString(R.string.PleaseEnterEmail), ShadowToast.getTextOfLatestToast());
        ((EditText) signIn.findViewById(R.id.email_et)).setText("no-at-sign");
        // "no-at-sign" passes the phone's check here and goes to the server.
        signIn.findViewById(R.id.sign_in_btn).performClick();
        // authenticate.php answers 401 for an address it does not know.
        assertTrue(AppHost.waitFor(() -> app.getString(R.string.wrong_login_or_password)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
