/*
 * Tests the map onboarding shown to new users who come in by the V2 link: the pins are loaded and
 * picked, and sign-up, sign-in, plans and the premium hand-off are checked. openMap launches the
 * splash with the flag set and returns the map once its five pins are shown. signInFromMap
 * registers an account, reads the generated password from the API host's log, signs in through the
 * real screen, and passes the result back to the map the way the system would. The tap helper
 * returns whatever the click started.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.LastSplashActivity;
import com.zalrovex.vpn.screens.MainActivityNew;
import com.zalrovex.vpn.screens.MapActivity;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import free.snowd.vpn.R;

/** Job 6: the map onboarding (MapActivity, view.MapView) with pins from locations.php. */
@RunWith(RobolectricTestRunner.class)
public class MapOnboardingTest {

    /**
     * A new app per test; tap reads started intents from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        // A static that survives earlier tests: a saved pin would be selected on load.
        Session.setCurrentLocation(app, null);
    }

    /** A new user who came in by the V2 link (SplashActivity keeps that flag) gets the map. */
    private MapActivity openMap() {
        // commit writes the flag right away, so the splash launched next already reads it.
        SettingsHelper.getSharedPreferencesEditor().putBoolean("is_splash_v2", true).commit();
        Activity splash = AppHost.launch();
        // The splash must finish before the map is started, hence the wait.
        assertTrue(AppHost.waitFor(splash::isFinishing, 15000));
        MapActivity map = AppHost.next();
        ViewGroup pins = map.findViewById(R.id.flags_container);
        assertTrue(AppHost.waitFor(() -> pins.getChildCount() > 0, 5000));
        // stubs/server/data.json lists five locations, each with a place on the map.
        assertEquals(5, pins.getChildCount());
        return map;
    }

    /** A tap on a ButterKnife-bound view; settling lets ButterKnife take taps again. */
    private Intent tap(Activity activity, int id) {
        // The returned intent is null if the tap started nothing.
        activity.findViewById(id).performClick();
        AppHost.settle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    private void signInFromMap(MapActivity map, String promoCode) {
        String email = "map" + System.nanoTime() + "@mail.example";
        // The account is made with the API directly, and the map is used only for signing in.
        assertEquals(200, API.register(email, promoCode).responseCode);
        String sent = "register: email=" + email + " password=";
        // The password is never returned by register, so it is read from the server log line.
        // Everything after the "password=" prefix is the password.
        assertTrue(AppHost.waitFor(() -> ApiServerHost.log().stream().anyMatch(l -> l.startsWith(sent)), 5000));
        String line = ApiServerHost.log().stream().filter(l -> l.startsWith(sent)).findFirst().get();

        Intent request = tap(map, R.id.sign_in_btn);
        // The sign-in screen is started by hand from the intent the map asked for.
        Activity signIn = AppHost.start(request);
        ((EditText) signIn.findViewById(R.id.email_et)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_et)).setText(line.substring(sent.length()));
        signIn.findViewById(R.id.sign_in_btn).performClick();
        assertTrue(AppHost.waitFor(signIn::isFinishing, 5000));
        // The sign-in screen's result code is handed back with the original request, as the system
        // would deliver it.
        shadowOf(map).receiveResult(request, shadowOf(signIn).getResultCode(), null);
        AppHost.settle(100);
    }

    @Test
    public void newUserPicksAPinAndConnectLeadsToSignUp() {
        MapActivity map = openMap();
        String shown = AppHost.visibleTexts(map);
        assertTrue(shown, shown.contains("Sign up") && shown.contains("Sign in"));
        // No account, no menu: its word goes with the button.
        assertFalse(shown, shown.contains("Menu"));

        ((ViewGroup) map.findViewById(R.id.flags_container)).getChildAt(0).performClick();
        AppHost.settle(100);
        // The chosen pin shows its label, a change link and the connect button, in that order.
        assertTrue(AppHost.visibleTexts(map).contains("Germany (Frankfurt)\nChange >\nConnect"));
        Intent connect = tap(map, R.id.connect_btn);
        assertEquals(SignUpActivity.class.getName(), connect.getComponent().getClassName());
        // The extra tells sign-up to return its result to the map.
        assertTrue(connect.getBooleanExtra("return_result_to_map_activity", false));
    }

    @Test
    public void signedInFreeUserIsSentToThePlans() {
        MapActivity map = openMap();
        signInFromMap(map, null);
        String shown = AppHost.visibleTexts(map);
        // Once signed in, the sign-up button gives way to "Pick a plan", and the map stays open.
        assertTrue(shown, shown.contains("Pick a plan") && !shown.contains("Sign up"));
        assertFalse(map.isFinishing());
        assertEquals(LastSplashActivity.class.getName(),
                tap(map, R.id.pick_a_plan_btn).getComponent().getClassName());

        ((ViewGroup) map.findViewById(R.id.flags_container)).getChildAt(2).performClick();
        AppHost.settle(100);
        assertTrue(AppHost.visibleTexts(map).contains("United States (New York)"));
        assertEquals(LastSplashActivity.class.getName(),
                tap(map, R.id.connect_btn).getComponent().getClassName());
    }

    @Test
    public void signedInPremiumUserGoesToTheMapMainScreen() {
        MapActivity map = openMap();
        // This promo code comes with a paid plan (data.json).
        signInFromMap(map, "FRIEND7DAYS");
        // A premium sign-in closes the map and opens the map main screen.
        assertTrue(map.isFinishing());
        assertEquals(MainActivityNew.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
