/*
 * Robolectric tests for the settings screen and for the default values that SettingsHelper and
 * Session return. The first test signs up a new free user and checks the three switches. It then
 * reopens the screen to see that the toggled values were stored. Next it clicks each row,
 * registering a browser first for the https rows, and reads the started intent with nextScreen; it
 * ends with logout. The second test reads the defaults on a fresh install before anything is
 * stored.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.AccountActivity;
import com.zalrovex.vpn.screens.SettingsActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SubscriptionActivity;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.snowd.vpn.R;

/** Job 20: the settings screen, and the SettingsHelper defaults the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    /**
     * Registers a new account on the test server and stores its session with doAuth, which gives a
     * signed-in free user.
     */
    private void signUp() {
        String email = "settings" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        SignInActivity.doAuth(user, email, app);
    }

    private static boolean checked(SettingsActivity screen, int id) {
        // The switches are all CompoundButtons, so one cast covers each of them.
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Screen intents give their class name. The browser rows have no component, so their URL
        // is returned instead.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void switchesAreKeptAndRowsOpenTheirScreens() {
        signUp();
        SettingsActivity settings = AppHost.start(new Intent(app, SettingsActivity.class));
        // The traffic line loads asynchronously. Its text shows that the account's 1000 MB reached
        // the screen.
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(settings).contains("1000 MB left"), 5000));
        assertTrue(checked(settings, R.id.switch_smart_connect));
        assertFalse(checked(settings, R.id.switch_antiprism_mode));
        assertFalse(checked(settings, R.id.switchFullPrivacy));

        // Each click toggles its switch and stores the value at once. Opening a new screen
        // afterwards shows that the values come back from storage.
        settings.findViewById(R.id.switch_smart_connect).performClick();
        settings.findViewById(R.id.switch_antiprism_mode).performClick();
        settings.findViewById(R.id.switchFullPrivacy).performClick();
        assertFalse(SettingsHelper.getSmartConnect(app));
        assertTrue(SettingsHelper.getAntiprismMode(app));
        assertTrue(SettingsHelper.getFullPrivacy(app));
        SettingsActivity reopened = AppHost.start(new Intent(app, SettingsActivity.class));
        assertFalse(checked(reopened, R.id.switch_smart_connect));
        assertTrue(checked(reopened, R.id.switch_antiprism_mode));
        assertTrue(checked(reopened, R.id.switchFullPrivacy));

        // A browser on the device, for the terms and privacy rows.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // This filter (ACTION_VIEW, DEFAULT category, https scheme) is registered so that the
        // intents of the terms and privacy rows resolve to an activity in the shadow package
        // manager.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // Clears the intents started so far, so each nextScreen below reads exactly the intent of
        // the row clicked just before it.
        shadowOf(app).clearNextStartedActivities();
        settings.findViewById(R.id.account).performClick();
        assertEquals(AccountActivity.class.getName(), nextScreen());
        settings.findViewById(R.id.upgrade_to_premium_tv).performClick();
        assertEquals(SubscriptionActivity.class.getName(), nextScreen());
        settings.findViewById(R.id.TermOfService).performClick();
        assertEquals("https://vpn-provider.example/tos/", nextScreen());
        settings.findViewById(R.id.PrivacyPolicy).performClick();
        assertEquals("https://vpn-provider.example/privacy/", nextScreen());
        settings.findViewById(R.id.Help).performClick();
        assertEquals(FeedBackActivity.class.getName(), nextScreen());

        // The logout button clears the token and starts the splash screen with
        // FLAG_ACTIVITY_CLEAR_TASK, so the old screens cannot be reached with back.
        settings.findViewById(R.id.header_right_button).performClick();
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), logout.getComponent().getClassName());
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(Session.getToken(app));
    }

    @Test
    public void defaultsTheJobsRestOn() {
        // A fresh install: smart connect on (SMART_CONNECT_DEFAULT_VALUE), the tunnel options off.
        assertTrue(SettingsHelper.getSmartConnect(app));
        // Full privacy, antiprism, always-on and trusting cellular all start off, and the cloud
        // option is inactive.
        assertFalse(SettingsHelper.getFullPrivacy(app));
        assertFalse(SettingsHelper.getAntiprismMode(app));
        assertFalse(SettingsHelper.getAlwaysOn(app));
        assertFalse(SettingsHelper.getTrustCellular(app));
        assertFalse(SettingsHelper.isZalrovexCloudActive(app));
        // The server's smart default rules until the user chooses; the choice then wins.
        SettingsHelper.setSmartConnectEnabledByDefault(app, false);
        // While the user has made no choice, the server's default decides, so false turns smart
        // connect off.
        assertFalse(SettingsHelper.getSmartConnect(app));
        SettingsHelper.setSmartConnect(app, true);
        // Once set explicitly, the user's value wins over the server's default.
        assertTrue(SettingsHelper.getSmartConnect(app));
        // Onboarding, subscription and promo screens read these before anything is stored.
        assertTrue(SettingsHelper.isFirstOnBoardingRegistrationProcess(app));
        // Trial status 1 and user status "Active" are what these getters return when nothing has
        // been stored yet.
        assertEquals(1, SettingsHelper.getTrialStatus(app));
        assertEquals("Active", SettingsHelper.getUserStatus(app));
        assertEquals("", SettingsHelper.getAffiliateCoupon(app));
        // No e-mail stored counts as an auto user (type 0), who gets no logout button.
        assertEquals(Session.FAKE_USER_TYPE, Session.getUserType(app));
        SettingsActivity settings = AppHost.start(new Intent(app, SettingsActivity.class));
        // The logout button is hidden for an auto user.
        assertFalse(settings.findViewById(R.id.header_right_button).isShown());
    }
}
