/*
 * Tests the three-day promo screen and the rule by which SplashActivity's presenter decides the
 * promo is due. The inputs live in the app's shared preferences: remote-config flags, an optional
 * promo number, a year-subscription flag, and the date the promo was last shown, which tests set
 * to a past day with daysAgo. The launcher starts its first screen for a result, so tests take the
 * started intent from the shadow application, start it themselves, and return results with
 * receiveResult. startedPromo empties the started-activity queue, so each check sees only what the
 * latest first-screen choice started.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.TextView;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MapActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.testsupport.TimberTrace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

import free.snowd.vpn.R;

/**
 * Job 5: the three-day promo (Promo3DayActivity) and OnboardPresenter's rule for when it is due.
 */
@RunWith(RobolectricTestRunner.class)
public class Promo3DayTest {

    /**
     * Preference key for the last date the promo was shown, stored as LocalDate.toString() text,
     * the same form daysAgo produces.
     */
    private static final String LAST_SHOWN = "last_date_when_promo_3_day_was_shown";

    @Rule
    public final TimberTrace trace = new TimberTrace();
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    @Test
    public void duePromoCountsDownBuysUnpaidAndCloses() {
        // With the flag on and the promo last shown three days ago, the promo is due on launch.
        SettingsHelper.getSharedPreferencesEditor().putBoolean("config_show_promo_3_day", true)
                .putString(LAST_SHOWN, daysAgo(3)).commit();
        SplashActivity splash = (SplashActivity) AppHost.launch();
        Intent request = firstStarted();
        assertNotNull(request);
        Activity promo = AppHost.start(request);
        // Showing the promo records today as its last-shown date.
        assertEquals(daysAgo(0), SettingsHelper.getSharedPreferences().getString(LAST_SHOWN, null));

        // Waits for the timer's first drawn value in the expected hours and minutes.
        assertTrue(AppHost.waitFor(() -> countdown(promo).startsWith("12:34:"), 5000));
        String shown = countdown(promo);
        // Comparing strings works because all six digits are fixed width, so a smaller string is a
        // later tick.
        assertTrue(AppHost.waitFor(() -> countdown(promo).compareTo(shown) < 0, 3000));

        // turned to landscape: the new screen counts down, the old one's countdown has stopped
        ActivityController<Promo3DayActivity> turned = Robolectric.buildActivity(Promo3DayActivity.class, request).setup();
        Promo3DayActivity before = turned.get();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.configurationChange(landscape);
        // Read right after the rotation; the old instance's timer must leave this value unchanged
        // through the two-second settle below.
        String stopped = countdown(before);
        assertTrue(AppHost.waitFor(() -> countdown(turned.get()).startsWith("12:34:"), 3000));
        AppHost.settle(2000);
        assertEquals(stopped, countdown(before));
        // Destroys the rotated instance so its timer does not run on into the later steps.
        turned.pause().stop().destroy();

        promo.findViewById(R.id.premium_btn).performClick();
        assertTrue(AppHost.waitFor(() -> trace.traced("onError. response = 1"), 5000));
        assertFalse(promo.isFinishing());

        AppHost.settle(100);
        promo.findViewById(R.id.close_btn).performClick();
        AppHost.settle(100);
        assertTrue(promo.isFinishing());
        // Back on the launcher, the first-screen choice goes on: the pager for a new user.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.waitFor(() -> splash.viewPager.getAdapter() != null, 5000));
    }

    @Test
    public void closedPromoLeadsAMapOnboardingUserToTheMap() {
        SettingsHelper.getSharedPreferencesEditor().putBoolean("config_show_promo_3_day", true)
                .putBoolean("config_show_map_onboard", true).putString(LAST_SHOWN, daysAgo(3)).commit();
        SplashActivity splash = (SplashActivity) AppHost.launch();
        Intent request = firstStarted();
        // With map onboarding also on, the promo still comes first; closing it finishes the
        // launcher and opens MapActivity.
        assertEquals(Promo3DayActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppHost.settle(100);
        assertTrue(splash.isFinishing());
        assertEquals(MapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoIsDueAfterThreeDaysWithTheRemoteFlagAndAPromoNumberAndNoYearSubscription() {
        // Marks onboarding as done, so the launcher skips the pager and finishes after making its
        // choice.
        SettingsHelper.setSplashShowed(app, true);
        Activity splash = AppHost.launch();
        assertTrue(AppHost.waitFor(splash::isFinishing, 15000));
        // The first run only stores yesterday.
        assertEquals(daysAgo(1), SettingsHelper.getSharedPreferences().getString(LAST_SHOWN, null));
        assertFalse(startedPromo());

        SettingsHelper.getSharedPreferencesEditor().putBoolean("config_show_promo_3_day", true).commit();
        // Two days since the last showing is not enough; three is.
        assertFalse(promoDue(splash, daysAgo(2)));
        assertTrue(promoDue(splash, daysAgo(3)));

        // Once a promo number is set, it also gates the promo: of the values tried, 0 and 6 block
        // it and 5 allows it.
        SettingsHelper.getSharedPreferencesEditor().putInt("config_show_promo_3_day_promo_num", 0).commit();
        assertFalse(promoDue(splash, daysAgo(3)));
        SettingsHelper.getSharedPreferencesEditor().putInt("config_show_promo_3_day_promo_num", 6).commit();
        assertFalse(promoDue(splash, daysAgo(3)));
        SettingsHelper.getSharedPreferencesEditor().putInt("config_show_promo_3_day_promo_num", 5).commit();
        assertTrue(promoDue(splash, daysAgo(3)));

        // A year subscription blocks the promo even when every other condition holds.
        SettingsHelper.getSharedPreferencesEditor().putBoolean("user_already_has_a_year_subs", true).commit();
        assertFalse(promoDue(splash, daysAgo(3)));

        SettingsHelper.getSharedPreferencesEditor().putBoolean("user_already_has_a_year_subs", false)
                .putBoolean("config_show_promo_3_day", false).commit();
        // With the remote flag off, even thirty days since the last showing is not enough.
        assertFalse(promoDue(splash, daysAgo(30)));
    }

    /** The first activity the launcher starts, once its remote config is read. */
    private Intent firstStarted() {
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] request = new Intent[1];
        // The poll's outcome is ignored, so null is returned when nothing starts within fifteen
        // seconds.
        AppHost.waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        return request[0];
    }

    /** Runs the launcher's first-screen choice with the promo last shown on that date. */
    private boolean promoDue(Activity splash, String lastShown) {
        SettingsHelper.getSharedPreferencesEditor().putString(LAST_SHOWN, lastShown).commit();
        ((SplashActivity) splash).presenter.showFirstScreen(false);
        AppHost.settle(100);
        return startedPromo();
    }

    private boolean startedPromo() {
        boolean promo = false;
        // Loops until getNextStartedActivity returns null, emptying the queue, and records whether
        // any started intent targets Promo3DayActivity.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            promo |= intent.getComponent().getClassName().equals(Promo3DayActivity.class.getName());
        }
        return promo;
    }

    private static String daysAgo(int days) {
        // ISO date text, the same form the preference stores, so string equality matches dates.
        return LocalDate.now().minusDays(days).toString();
    }

    private static String countdown(Activity promo) {
        int[] ids = {R.id.hours_1, R.id.hours_2, R.id.minutes_1, R.id.minutes_2, R.id.seconds_1, R.id.seconds_2};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            // Colons follow indices 1 and 3 only, turning six single-digit views into hh:mm:ss.
            out.append(((TextView) promo.findViewById(ids[i])).getText()).append(i % 2 == 1 && i < 5 ? ":" : "");
        }
        return out.toString();
    }
}
