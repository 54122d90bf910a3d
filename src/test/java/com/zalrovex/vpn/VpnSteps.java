/*
 * Holds the helpers the connection tests share: creating a user, choosing a location, opening the
 * main screen and driving its switch, and reading back what the app did. At most one main screen
 * is kept, in the static main field. open destroys the previous screen before building the next,
 * and close ends the screen and stops the VPN, so tests call close when they tear down. tapSwitch
 * works only after mainScreen or open has set main. recordEvents, event, started and serverLog let
 * tests inspect analytics events, started activities and server log lines.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.amplitude.api.Amplitude;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.splash.AutoRegisterProcessor;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Steps the connection tests share: an account, a chosen location, the main screen and its switch. */
final class VpnSteps {

    /**
     * The one live main screen, or null. It is static, so close can still reach it after the test
     * that opened it.
     */
    private static ActivityController<MainActivityOld> main;

    private VpnSteps() {
    }

    /** A new auto-registered user, as the first start makes one (autoregister.php). */
    static void autoUser(Application app) {
        // A one-element array lets the listener set the flag the wait polls.
        boolean[] done = new boolean[1];
        new AutoRegisterProcessor(app, new AutoRegisterProcessor.IRegisterListener() {
            public void onUserAlreadyRegistered() { }
            public void onTaskStarted() { }
            public void onTaskFinished() { }
            public void onErrorDuringRequest(ServerAnswer serverAnswer) { }
            public void onUnknownError(ServerAnswer serverAnswer) { }
            public void onAutoUserLoggedIn() { done[0] = true; }
        }).startCheck();
        assertTrue("auto-registered", AppHost.waitFor(() -> done[0], 10000));
    }

    /** A new account with a week's premium (the server's promo code), signed in as sign-in does. */
    static String premiumUser(Application app) {
        // Eight characters of a random UUID keep each address distinct.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        ServerAnswer<UserInfoMD> answer = API.register(email, "FRIEND7DAYS");
        // A 200 answer means the registration with the promo code was accepted.
        assertEquals(200, answer.responseCode);
        SignInActivity.doAuth(answer.responseServerAnswer, email, app);
        // The promo code must have made the account premium.
        assertTrue(Session.isPremiumAccount(app));
        return email;
    }

    /** Picks a server location as the locations screen does: its config from location.php. */
    static LocationMD chooseLocation(Application app, String city) {
        String token = Session.getToken(app);
        // Takes the first location whose city matches exactly, such as "Tokyo".
        for (LocationMD location : ((ListLocationMD) API.locations(token).responseServerAnswer).getData()) {
            if (location.city.equals(city)) {
                ServerAnswer answer = API.config(token, location.id);
                // Saves the location's VPN config from the server into Session, for the connection
                // to use.
                Session.saveConfig(app, ((ServerConfigMD) answer.responseServerAnswer).getData());
                Session.setCurrentLocation(app, location);
                return location;
            }
        }
        // No matching city fails the test.
        throw new AssertionError("no location " + city);
    }

    /** Opens the classic main screen; the user has granted the VPN permission before. */
    static MainActivityOld mainScreen(Intent intent) {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so no permission screen is started.
        ShadowVpnService.setPrepareResult(null);
        if (VpnStatus.isVPNActive()) {
            // Stops a VPN left over from earlier, so the screen opens unconnected.
            ZalrovexOpenVPNService.stopVPNViaManager(false);
        }
        return open(intent);
    }

    /** Opens the main screen for the intent the app started, in place of the one open before. */
    static MainActivityOld open(Intent intent) {
        if (main != null) {
            // Ends the previous screen's lifecycle first, so two main screens never run at once.
            main.pause().stop().destroy();
        }
        main = Robolectric.buildActivity(MainActivityOld.class, intent).setup();
        // Gives the new screen's startup work time to run.
        AppHost.settle(500);
        return main.get();
    }

    static MainActivityOld mainScreen(Application app) {
        return mainScreen(new Intent(app, MainActivityOld.class));
    }

    /** Taps the main screen's switch and waits for the VPN to reach the level. */
    static boolean tapSwitch(ConnectionStatus level, long maxMillis) {
        main.get().findViewById(free.snowd.vpn.R.id.switch_layout).performClick();
        // Polls the last reported status until it equals the level or maxMillis runs out.
        return AppHost.waitFor(() -> VpnStatus.getLastConnectionStatus() == level, maxMillis);
    }

    static boolean connected() {
        return VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Leaves the main screen (its status polling stops) and the VPN. */
    static void close() {
        if (main != null) {
            main.pause().stop().destroy();
            // Cleared, so a second close does not touch the destroyed screen again.
            main = null;
        }
        if (VpnStatus.isVPNActive()) {
            ZalrovexOpenVPNService.stopVPNViaManager(false);
        }
    }

    /** The analytics events the app logs from now on. */
    static List<JSONObject> recordEvents() {
        List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        // Each event is recorded and then passed on, so logging carries on as usual. Each call
        // adds a new middleware, and events logged before the call are not seen.
        Amplitude.getInstance().addEventMiddleware((payload, next) -> {
            events.add(payload.event);
            next.run(payload);
        });
        return events;
    }

    static JSONObject event(List<JSONObject> events, String type) {
        // The list is locked while iterating, because events may be added from other threads.
        synchronized (events) {
            for (JSONObject event : events) {
                // Returns the first event of the type, or null when there is none.
                if (type.equals(event.optString("event_type"))) {
                    return event;
                }
            }
        }
        return null;
    }

    /** Whether the app has started this activity since the last look (permission asks aside). */
    static boolean started(Application app, Class<?> activity) {
        Intent intent;
        // Reading an intent consumes it, so a later call sees only newer starts. Intents without a
        // component, such as permission asks, are skipped.
        while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The server's log lines that hold the text. */
    static List<String> serverLog(String text) {
        List<String> lines = new ArrayList<>();
        // Copies the log before scanning, so lines added in the meantime do not disturb the loop.
        for (String line : new ArrayList<>(com.zalrovex.vpn.testsupport.ApiServerHost.log())) {
            if (line.contains(text)) {
                lines.add(line);
            }
        }
        return lines;
    }
}
