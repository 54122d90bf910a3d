/*
 * Tests the paywall both as its own activity and as the last page of the onboarding pager, against
 * the local API server from ApiServerHost and a billing flow in which purchases end in error.
 * TimberTrace collects log lines, so the purchase path can be checked by the messages it logs. The
 * onboarding test changes the server's register_required setting mid-run by rewriting the data
 * file. It always resets the setting in finally, because the server reads it on every request and
 * later tests would otherwise inherit it.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.LastSplashActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.testsupport.TimberTrace;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import free.snowd.vpn.R;

/**
 * Job 3: the paywall (LastSplashActivity, and LastSplashFragment as the pager's last page).
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    /**
     * Records log output during each test; traced() reports whether a given line was logged.
     */
    @Rule
    public final TimberTrace trace = new TimberTrace();
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
    }

    @Test
    public void paywallBuysUnpaidRestoresNothingAndClosesWithANewAccount() {
        Activity paywall = AppHost.start(new Intent(app, LastSplashActivity.class));
        TextView price = paywall.findViewById(R.id.price_after_7_day);
        // The price text stays empty until the store's SKU details arrive, so the test polls
        // before comparing.
        assertTrue(AppHost.waitFor(() -> price.length() > 0, 10000));
        // The free-plan SKU from check_settings_android.php (trial7dayyear) at the store's price.
        assertEquals("7 days free, then $ 59.99 per year", price.getText().toString());

        paywall.findViewById(R.id.continue_btn).performClick();
        // The purchase attempt must reach the error branch logged here, and the paywall must stay
        // open afterwards.
        assertTrue(AppHost.waitFor(() -> trace.traced("makePurchase. startPurchaseFlow. onError. response = 1"), 5000));
        assertTrue(trace.traced("onContinueBtnClicked. freePlanSku = trial7dayyear"));
        assertFalse(paywall.isFinishing());

        // Lets the failed purchase settle before the next click, so the restore toast checked
        // below comes from the restore.
        AppHost.settle(100);
        paywall.findViewById(R.id.restore_btn).performClick();
        assertTrue(AppHost.waitFor(() -> "No purchases found".equals(ShadowToast.getTextOfLatestToast()), 5000));

        AppHost.settle(100);
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.close_btn).getVisibility());
        paywall.findViewById(R.id.close_btn).performClick();
        // Closing must cancel rather than complete, and must leave an auto-registered account
        // whose token the server accepts.
        assertTrue(AppHost.waitFor(paywall::isFinishing, 10000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).getResultCode());
        assertTrue(Session.getEmail(app).endsWith("@autouser.example"));
        assertEquals(200, API.getTrafficLimit(Session.getToken(app)).responseCode);
    }

    @Test
    public void onboardingPaywallCloseSignsUpOrAutoRegisters() throws Exception {
        // When the server requires registration, Close opens sign-up and onboarding is not done.
        setRegisterRequired(1);
        try {
            // The finally block resets register_required to 0 even when an assertion here fails.
            View page = openPaywallPage();
            page.findViewById(R.id.close_btn).performClick();
            assertEquals(SignUpActivity.class, AppHost.next().getClass());
            // With sign-up required, Close only moves on to sign-up: onboarding is not marked done
            // and no token is stored.
            assertFalse(SettingsHelper.isSplashShowed(app));
            assertNull(Session.getToken(app));
        } finally {
            setRegisterRequired(0);
        }

        // Otherwise Close registers an auto user and opens the main screen.
        View page = openPaywallPage();
        page.findViewById(R.id.close_btn).performClick();
        // Auto-registration runs in the background, so the test polls for the splash-showed flag.
        assertTrue(AppHost.waitFor(() -> SettingsHelper.isSplashShowed(app), 10000));
        assertEquals(MainActivityOld.class, AppHost.next().getClass());
        assertEquals(200, API.getTrafficLimit(Session.getToken(app)).responseCode);

        // Past the first onboarding, the paywall (as the map opens it) offers no close.
        Activity later = AppHost.start(new Intent(app, LastSplashActivity.class));
        assertTrue(AppHost.waitFor(() -> ((TextView) later.findViewById(R.id.price_after_7_day)).length() > 0, 10000));
        assertEquals(View.GONE, later.findViewById(R.id.close_btn).getVisibility());
    }

    /** Launches the app as a new user and turns the pager to its last page, the paywall. */
    private View openPaywallPage() {
        SplashActivity splash = (SplashActivity) AppHost.launch();
        assertTrue(AppHost.waitFor(() -> splash.viewPager.getAdapter() != null, 15000));
        // Page 3 is the pager's last page; its fragment is found by the tag FragmentPagerAdapter
        // gives its pages, "android:switcher:<pager id>:<position>".
        splash.viewPager.setCurrentItem(3);
        View page = splash.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + splash.viewPager.getId() + ":3").getView();
        // Also waits for the page's price, so clicks land on a page that has finished loading.
        assertTrue(AppHost.waitFor(() -> ((TextView) page.findViewById(R.id.price_after_7_day)).length() > 0, 10000));
        return page;
    }

    /** Changes the server's settings as a backend's config changes; it reads them on each request. */
    private static void setRegisterRequired(int value) throws Exception {
        // Reads the whole JSON data file, changes only settings.register_required, and writes
        // everything else back as it was read.
        JSONObject json = new JSONObject(
                new String(Files.readAllBytes(ApiServerHost.dataFile().toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("settings").put("register_required", value);
        ApiServerHost.writeData(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
