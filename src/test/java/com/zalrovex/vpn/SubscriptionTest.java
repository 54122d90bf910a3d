/*
 * Tests the subscription screen, with a freshly registered and signed-in account for each test.
 * open waits until the price list has rows, because prices arrive after the screen starts. rows
 * turns the list into one line per row, so whole lists are compared as one string. The first test
 * buys and restores without the account becoming premium. The second sets the discount variant in
 * preferences and opens the screen as a push would.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrovex.stubs.billing.BillingStandInService;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SubscriptionActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/**
 * Job 23: the subscription screen. Prices come from the billing stand-in; a purchase ends unpaid
 * and an unsigned purchase is not taken for one, so check_purchase_android.php is never reached.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        String email = "subscription" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        SignInActivity.doAuth(user, email, app);
    }

    private SubscriptionActivity open(Intent intent) {
        SubscriptionActivity screen = AppHost.start(intent);
        ViewGroup prices = screen.findViewById(R.id.prices_layout);
        // Rows are added only once prices have arrived, within 8 seconds at most.
        assertTrue(AppHost.waitFor(() -> prices.getChildCount() > 0, 8000));
        return screen;
    }

    /** Each row of the price list as "period price saving", or the row's own text. */
    private static String rows(SubscriptionActivity screen) {
        ViewGroup prices = screen.findViewById(R.id.prices_layout);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < prices.getChildCount(); i++) {
            View row = prices.getChildAt(i);
            // A row without period_tv is a plain TextView, such as the discount title.
            if (row.findViewById(R.id.period_tv) == null) {
                out.append(((TextView) row).getText()).append('\n');
                continue;
            }
            out.append(((TextView) row.findViewById(R.id.period_tv)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.price_per_month_tv)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.economy_tv)).getText()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void showsPricesBuyEndsUnpaidRestoreFindsNone() {
        SubscriptionActivity screen = open(new Intent(app, SubscriptionActivity.class));
        // The one-month row has no saving, hence the space after "$9.99".
        assertEquals("1 month then $9.99 \n6 months then $35.99 Save 40%\n1 year then $59.99 Save 50%\n", rows(screen));
        assertEquals("Try 7 days free, then $59.99 per year",
                ((TextView) screen.findViewById(R.id.trial_tip_tv)).getText().toString());

        ViewGroup prices = screen.findViewById(R.id.prices_layout);
        prices.getChildAt(0).findViewById(R.id.buy_btn).performClick();
        AppHost.settle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        // The server's own answer: no paid product was recorded for this account.
        assertTrue(API.updateProductInfo(app, Session.getToken(app)));
        assertFalse(Session.isPremiumAccount(app));

        // A purchase without Google's signature is not a purchase.
        BillingStandInService.recordPurchase("subs", "month");
        screen.findViewById(R.id.restore_btn).performClick();
        assertTrue(AppHost.waitFor(() -> "No purchases found".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(screen.isFinishing());
        assertFalse(Session.isPremiumAccount(app));
    }

    @Test
    public void discountVariantComesWithThePushExtra() {
        // Remote config chose variant 1 (both after-trial plans under a discount title).
        SettingsHelper.getSharedPreferencesEditor().putInt("config_discount_subs_screen_type", 1).commit();
        // The notification_type extra is what selects the discount variant of the list.
        SubscriptionActivity fromPush = open(new Intent(app, SubscriptionActivity.class)
                .putExtra("notification_type", "discount_subs_screen_type"));
        // The title row and then the two longer plans, with the one-month plan left out.
        assertEquals("Special discount for you\n6 months then $35.99 Save 40%\n1 year then $59.99 Save 50%\n",
                rows(fromPush));

        SubscriptionActivity plain = open(new Intent(app, SubscriptionActivity.class));
        // Without the extra, the list starts with the one-month plan.
        assertTrue(rows(plain), rows(plain).startsWith("1 month "));
    }
}
