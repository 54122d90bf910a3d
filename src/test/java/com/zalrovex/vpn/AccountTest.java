/*
 * Drives the account screen against the local API server. Each test signs up a fresh user through
 * API.register and SignInActivity.doAuth, opens AccountActivity through AppHost, and polls the
 * visible text until the server's answers arrive. The first test then taps the header's right
 * button and checks that logout clears the session and restarts the splash screen as a new task.
 * The second logs a premium user out before signing an auto user in, so both users share the one
 * Application made in setUp.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.AccountActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.snowd.vpn.R;

/** Job 21: the account screen (get_product.php, check_limit.php) and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Recreated before every test by AppHost.install, so session and settings written by one test
     * do not carry into the next.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    /**
     * The nanoTime suffix makes each address unique, so repeated runs against the same server data
     * never collide with an existing account; a null promo code gives a plain free user.
     */
    private String signUp(String promoCode) {
        String email = "account" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, promoCode).responseServerAnswer;
        SignInActivity.doAuth(user, email, app);
        return email;
    }

    @Test
    public void showsTheServersLimitAndLogsOut() {
        String email = signUp(null);
        // The account earns a gift elsewhere: only check_limit.php knows the new limit.
        assertEquals(200, API.add_gift(Session.getToken(app), "review").responseCode);
        AccountActivity account = AppHost.start(new Intent(app, AccountActivity.class));
        // The limit appears only after the screen's lookups return, so the test waits up to five
        // seconds; 2000 MB is twice the 1000 MB that a fresh free user shows in the other test.
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(account).contains("2000 MB"), 5000));
        String shown = AppHost.visibleTexts(account);
        assertTrue(shown, shown.contains(email));
        assertTrue(shown, shown.contains("Free"));
        // get_product.php's trial flag (0) replaces the default (1).
        assertTrue(AppHost.waitFor(() -> SettingsHelper.getTrialStatus(app) == 0, 5000));

        // The header's right button logs out here, and the screen it starts is read from the
        // shadow application's queue of started activities.
        account.findViewById(R.id.header_right_button).performClick();
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), logout.getComponent().getClassName());
        // The flag check asserts that the back stack holding the account screen is dropped rather
        // than left under the splash screen.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(Session.getToken(app));
        assertFalse(Session.isPremiumAccount(app));
    }

    @Test
    public void premiumAndAutoUsersAreShownByType() {
        // The promo code yields a premium user whose remaining term is shown in days; the traffic
        // limit row is hidden for this user, hence GONE.
        signUp("FRIEND7DAYS");
        AccountActivity premium = AppHost.start(new Intent(app, AccountActivity.class));
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(premium).contains("7 days left"), 5000));
        assertTrue(AppHost.visibleTexts(premium).contains("Premium"));
        assertEquals(View.GONE, premium.findViewById(R.id.user_limit_layout).getVisibility());

        // Logging out first leaves the shared app without a token, so the auto-registered user
        // signs in on a clean session.
        Session.logout(app);
        AutoUserInfoMD auto = API.autoRegister().responseServerAnswer;
        SignInActivity.doAuth(auto, auto.email, app);
        AccountActivity free = AppHost.start(new Intent(app, AccountActivity.class));
        // The auto address is shown as its local part, without the "auto-" prefix.
        String local = auto.email.substring("auto-".length(), auto.email.indexOf('@'));
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(free).contains("1000 MB"), 5000));
        String shown = AppHost.visibleTexts(free);
        assertTrue(shown, shown.contains(local + "\n"));
        assertFalse(shown, shown.contains("@"));
        assertTrue(shown, shown.contains("Free"));
    }
}
