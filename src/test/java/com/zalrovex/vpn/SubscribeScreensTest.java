/*
 * Registers and signs in a fresh account, then opens each subscribe screen in turn and waits for
 * the price line; three of the screens also get one action. open fails, naming the screen class,
 * if PRICE does not appear within 5 seconds. Continue and Restore leave their screens open and the
 * account not premium. Closing the premium screen starts the main screen and marks the splash as
 * shown.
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

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.premium_subscribe.view.PremiumSubscribeActivity;
import com.zalrovex.vpn.screens.subscribe.view.Subscribe1Activity;
import com.zalrovex.vpn.screens.subscribe.view.Subscribe2Activity;
import com.zalrovex.vpn.screens.subscribe.view.Subscribe3Activity;
import com.zalrovex.vpn.screens.subscribe.view.Subscribe4Activity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/**
 * Job 24: one short path through the A/B subscribe screens, one step on each: each opens with
 * the free plan's price from the billing stand-in; Continue buys (unpaid), Restore finds none,
 * Close on the premium screen goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeScreensTest {

    /**
     * This exact text must appear among the screen's visible texts.
     */
    private static final String PRICE = "7 days free, then $ 59.99 per year";

    private Application app;

    private <T extends Activity> T open(Class<T> screen) {
        T opened = AppHost.start(new Intent(app, screen));
        assertTrue(screen.getSimpleName(),
                AppHost.waitFor(() -> AppHost.visibleTexts(opened).contains(PRICE), 5000));
        return opened;
    }

    @Test
    public void openPriceBuyRestoreClose() {
        app = AppHost.install();
        String email = "abtest" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        // doAuth stores the user the way sign-in does, so the screens see a signed-in account.
        SignInActivity.doAuth(user, email, app);

        open(Subscribe1Activity.class);

        Subscribe2Activity buy = open(Subscribe2Activity.class);
        buy.findViewById(R.id.subscribe_2_continue_btn).performClick();
        AppHost.settle(1000);
        // Nothing was started after Continue, so the purchase did not go through.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(buy.isFinishing());
        assertFalse(Session.isPremiumAccount(app));

        Subscribe3Activity restore = open(Subscribe3Activity.class);
        restore.findViewById(R.id.subscribe_3_restore_btn).performClick();
        assertTrue(AppHost.waitFor(() -> "No purchases found".equals(ShadowToast.getTextOfLatestToast()), 5000));

        open(Subscribe4Activity.class);

        PremiumSubscribeActivity premium = open(PremiumSubscribeActivity.class);
        premium.findViewById(R.id.close_btn).performClick();
        assertTrue(AppHost.waitFor(premium::isFinishing, 5000));
        // Only the component is compared, and UserUtils decides which main screen that is.
        assertEquals(UserUtils.getMainActivityIntent(app).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(SettingsHelper.isSplashShowed(app));
    }
}
