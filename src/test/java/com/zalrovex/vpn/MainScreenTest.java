/*
 * Drives the classic main screen through connecting, showing the chosen location, disconnecting,
 * and refusing users who are out of traffic or whose plan has run out. It also provides the static
 * helpers other test classes import. signedIn sets the shared app and must run first. open and
 * next build screens and record them in SCREENS. started and next both empty Robolectric's queue
 * of started intents. shows draws a frame on each check so fades can finish. closeAll, run after
 * every test, closes the recorded screens and stops any VPN still running.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalrovex.stubs.billing.BillingStandInService;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.PromoActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SubscriptionActivity;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import free.snowd.vpn.R;

/** Job 10: the classic main screen connects to the chosen location, shows it, disconnects; its gates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the default one squeezes the status texts out
public class MainScreenTest {

    /**
     * Package-visible so the other screen tests can wait for the same status line.
     */
    static final String CONNECTED = "Connected. Your connection is secure";
    private static final String NOT_CONNECTED = "Not connected. Tap the switch to connect";

    /** The screens a test opened; closeAll closes them (their status polling stops). */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();
    /**
     * Set by signedIn; chooseLocation, next and started all read it.
     */
    private static Application app;

    @After
    public void tearDown() {
        // Without this, screens from this test would keep polling status, and a VPN could stay
        // connected into the next test.
        closeAll();
    }

    @Test
    public void connectsToTheChosenLocationShowsItAndDisconnects() {
        signedIn("FRIEND7DAYS");
        SettingsHelper.setSmartConnect(app, false);
        AppHost.launch();
        MainActivityOld main = next(MainActivityOld.class);
        String shown = AppHost.visibleTexts(main);
        assertTrue(shown.contains("Choose location"));
        // a premium user has no gift button, nor its word
        assertFalse(shown, shown.contains("Gift"));

        main.findViewById(R.id.footerButton).performClick();
        LocationsActivity locations = next(LocationsActivity.class);
        ExpandableListView servers = locations.findViewById(R.id.servers_list);
        assertTrue(AppHost.waitFor(() -> servers.getExpandableListAdapter().getGroupCount() == 4, 10000));
        // Group 0 is Germany, since groups are alphabetical. After it is expanded, flat position 1
        // is its first child, Frankfurt.
        servers.expandGroup(0);
        shadowOf(servers).performItemClick(1);

        // The pick sends the app back to the main screen, which starts connecting to the new
        // location.
        MainActivityOld connected = next(MainActivityOld.class);
        assertTrue(shows(connected, CONNECTED, 15000));
        assertTrue(AppHost.visibleTexts(connected).contains("Germany (Frankfurt)"));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastConnectionStatus());

        connected.findViewById(R.id.switch_layout).performClick();
        assertTrue(shows(connected, NOT_CONNECTED, 5000));
        assertFalse(VpnStatus.isVPNActive());

        // the location stays chosen: the switch alone connects to it again
        connected.findViewById(R.id.switch_layout).performClick();
        assertTrue(shows(connected, CONNECTED, 15000));

        // the plan runs out while connected: the switch still disconnects
        String purchase = BillingStandInService.recordPurchase("subs", "trial0dayyear");
        assertEquals(200, API.payment_complete(ApiUtils.HOST, Session.getToken(app), "trial0dayyear", purchase).responseCode);
        assertTrue(API.updateProductInfo(app, Session.getToken(app)));
        connected.findViewById(R.id.switch_layout).performClick();
        assertTrue(shows(connected, NOT_CONNECTED, 5000));
        assertFalse(VpnStatus.isVPNActive());
        // A user whose plan ran out can still disconnect, and no plans screen opens.
        assertFalse(started(SubscriptionActivity.class));
    }

    @Test
    public void failedConnectEndsNotConnected() {
        signedIn("FRIEND7DAYS");
        SettingsHelper.setSmartConnect(app, false);
        chooseLocation("Tokyo"); // data.json: nobody listens on its port
        MainActivityOld main = open(UserUtils.getMainActivityIntent(app));
        assertTrue(AppHost.visibleTexts(main).contains("Japan (Tokyo)"));

        main.findViewById(R.id.switch_layout).performClick();
        // The profile name has no space ("Japan(Tokyo)"), unlike the label on screen. The wait
        // checks that the connection was tried and then fell back to not connected.
        assertTrue("tried", AppHost.waitFor(() -> ProfileManager.getLastConnectedVpn() != null
                && "Japan(Tokyo)".equals(ProfileManager.getLastConnectedVpn().mName)
                && VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED, 10000));
        assertTrue(shows(main, NOT_CONNECTED, 10000));
        assertFalse(AppHost.visibleTexts(main).contains(CONNECTED));
    }

    @Test
    public void outOfTrafficAndExpiredUsersCannotConnect() {
        signedIn(null);
        // Usage is saved as the limit times 1048576, so it uses up the whole allowance; a limit of
        // 1000 gives 1048576000.
        Session.saveUsageTraffic(app, Session.getLimitTraffic(app) * 1048576f);
        chooseLocation("Amsterdam");
        MainActivityOld main = open(UserUtils.getMainActivityIntent(app));
        // a free user keeps the gift button: it opens the referral promo
        View gift = main.findViewById(R.id.gift_btn);
        assertTrue(gift.isShown());
        assertEquals("Gift", gift.getContentDescription());
        gift.performClick();
        assertTrue(started(PromoActivity.class));

        main.findViewById(R.id.switch_layout).performClick();
        AppHost.settle(300);
        assertEquals("You have no more traffic", ShadowToast.getTextOfLatestToast());
        // Running out of traffic gives only a toast; it does not lead to the plans screen.
        assertFalse(started(SubscriptionActivity.class));
        assertFalse(VpnStatus.isVPNActive());

        // a paid plan that has run out: the server reports no days left
        String purchase = BillingStandInService.recordPurchase("subs", "trial0dayyear");
        assertEquals(200, API.payment_complete(ApiUtils.HOST, Session.getToken(app), "trial0dayyear", purchase).responseCode);
        assertTrue(API.updateProductInfo(app, Session.getToken(app)));
        main.findViewById(R.id.switch_layout).performClick();
        AppHost.settle(300);
        // An ended paid plan, unlike used-up traffic, sends the user to the plans screen.
        assertTrue(started(SubscriptionActivity.class));
        assertFalse(VpnStatus.isVPNActive());
    }

    /** A new account signed in as sign-in does; FRIEND7DAYS comes with a week's premium. */
    static Application signedIn(String promo) {
        app = AppHost.install();
        // Clears session data left by an earlier test, because app and the session outlive a
        // single test in this process.
        Session.resetAllDataForReauthorize(app);
        // A null prepare result means VpnService.prepare asks nothing, so connecting needs no
        // permission screen.
        ShadowVpnService.setPrepareResult(null); // the user granted the VPN permission before
        // Eight characters of a random UUID make each address new, so register answers 200 and not
        // as for an existing account.
        String email = "main-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        ServerAnswer<UserInfoMD> answer = API.register(email, promo);
        assertEquals(200, answer.responseCode);
        SignInActivity.doAuth(answer.responseServerAnswer, email, app);
        SettingsHelper.setSplashShowed(app, true);
        return app;
    }

    /** The location a pick from the list stores: its config from location.php. */
    static void chooseLocation(String city) {
        String token = Session.getToken(app);
        // Every city that matches is saved, so with duplicates the last one wins; if nothing
        // matches, nothing is saved and there is no error.
        for (LocationMD location : ((ListLocationMD) API.locations(token).responseServerAnswer).getData()) {
            if (location.city.equals(city)) {
                // The config is fetched per location id and stored before the location itself, as
                // a pick from the list would do.
                Session.saveConfig(app, ((ServerConfigMD) API.config(token, location.id).responseServerAnswer).getData());
                Session.setCurrentLocation(app, location);
            }
        }
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, so an intent without an explicit
            // component throws a NullPointerException here.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs the screen through create, start and resume. Recording it lets closeAll
            // tear it down, and the settle lets its first posted work run.
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            SCREENS.add(screen);
            AppHost.settle(300);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen of this type that the app starts (within 10 s). */
    static <T extends Activity> T next(Class<T> type) {
        // A one-element array lets the lambda pass the match out.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            // Every queued intent is taken each time, and only the first one of the wanted type is
            // kept. Starts of other types are therefore used up and will not show up in a later
            // started call.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (found[0] == null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 10000);
        // If nothing matching starts within the 10 s, this assertion fails the test.
        assertNotNull(type.getSimpleName() + " opened", found[0]);
        return open(found[0]);
    }

    /** Whether the app has started a screen of this type since the last look. */
    static boolean started(Class<?> type) {
        boolean seen = false;
        // The queue is emptied, so a second call returns false unless another screen has started
        // since the first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            seen |= intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
        }
        return seen;
    }

    /**
     * Whether the screen shows the text. Its fades advance only as frames are drawn, which the host
     * does not do: each check draws a frame at the current time.
     */
    static boolean shows(Activity activity, String text, long maxMillis) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the screen must already be laid out
        // with a size other than zero.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
        return AppHost.waitFor(() -> {
            // Setting the drawing time to now before each draw moves running animations to the
            // present.
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(frame);
            // Wrapping the text in newlines makes it match a whole line only, so "Connect" will
            // not match inside "Connected...".
            return ("\n" + AppHost.visibleTexts(activity)).contains("\n" + text + "\n");
        }, maxMillis);
    }

    static void closeAll() {
        for (ActivityController<?> screen : SCREENS) {
            screen.pause().stop().destroy();
        }
        // Clearing the list keeps the next test from destroying these screens again.
        SCREENS.clear();
        if (VpnStatus.isVPNActive()) {
            // Stopping the VPN means every test starts disconnected.
            ZalrovexOpenVPNService.stopVPNViaManager(false);
        }
    }
}
