/*
 * Robolectric tests for how the app handles push messages and reads remote config values. Each
 * test feeds Intents straight into the messaging service's handleIntent. It then lets queued work
 * run through AppHost.settle and checks the shadow NotificationManager and the activities that
 * were started. Remote values always go through applyRemoteValues. That method loads them into the
 * shared FirebaseRemoteConfig singleton, then runs the app's own save step, so the helpers read
 * them the way they would after a real fetch. tearDown writes the defaults back, because that
 * singleton and the saved values outlive a single test.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrovex.vpn.firebase.FirebaseRemoteConfigHelper;
import com.zalrovex.vpn.firebase.ZalrovexFirebaseMessagingService;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.SubscriptionActivity;
import com.zalrovex.vpn.testsupport.AppHost;

import free.snowd.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 29: push messages and remote config values. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Comes from AppHost.install. It serves as the Context for system services and as the shadow
     * that records started activities.
     */
    private Application app;
    private ZalrovexFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = AppHost.install();
        // Built through Robolectric's service controller so that create() runs onCreate. Messages
        // are then delivered by calling handleIntent directly, with no broadcast in between.
        service = Robolectric.buildService(ZalrovexFirebaseMessagingService.class).create().get();
    }

    /** Back to the defaults the splash screen applies, for whoever reads remote config next. */
    @After
    public void tearDown() {
        // This waits for both the defaults and the save to finish, so the next test starts with
        // the default values already in place.
        applyRemoteValues(FirebaseRemoteConfigHelper.REMOTE_CONFIG_MAP_DEFAULTS);
    }

    @Test
    public void discountPushOpensDiscountSubscriptionScreenAndNewTokenIsSaved() {
        // Takes a copy of the defaults, so the shared defaults map stays unchanged and only the
        // discount screen type differs.
        Map<String, Object> remote = new HashMap<>(FirebaseRemoteConfigHelper.REMOTE_CONFIG_MAP_DEFAULTS);
        // The price-row text asserted at the end of this test depends on this value.
        remote.put(FirebaseRemoteConfigHelper.DISCOUNT_SUBS_SCREEN_TYPE, 2);
        applyRemoteValues(remote);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push of another type shows nothing.
        service.handleIntent(push("news"));
        // Gives any notification work the service posted 200 ms to run, so an empty list really
        // means nothing was shown.
        AppHost.settle(200);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Only a push of this type produces a notification here. The first push above showed
        // nothing.
        service.handleIntent(push("discount_subs_screen_type"));
        AppHost.settle(200);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The title comes from the notification's EXTRA_TITLE extra, which is what the user sees.
        assertEquals("Frostline", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The tap opens the main screen, which opens the subscription screen's discount variant.
        try {
            // Fires the content PendingIntent the way a tap would. If the intent was cancelled,
            // the test fails with that exception as the cause.
            shown.get(0).contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Brings up the screen the tap started, which in turn requests the subscription screen.
        AppHost.next();
        Intent opened;
        Activity subscription = null;
        // Drains every started intent. Only one whose component is SubscriptionActivity gets
        // started, and any others, including intents with no component, are dropped. If none
        // matches, subscription stays null and the next line throws.
        while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
            if (opened.getComponent() != null
                    && SubscriptionActivity.class.getName().equals(opened.getComponent().getClassName())) {
                subscription = AppHost.start(opened);
            }
        }
        // The push type travels to the subscription screen as the notification_type extra, which
        // is how that screen tells a discount push apart from an ordinary open.
        assertEquals("discount_subs_screen_type", subscription.getIntent().getStringExtra("notification_type"));
        ViewGroup prices = subscription.findViewById(R.id.prices_layout);
        // The price rows fill in asynchronously, so this polls for up to 10 seconds for the first
        // child to appear.
        assertTrue(AppHost.waitFor(() -> prices.getChildCount() > 0, 10000));
        assertEquals("Special discount for you", ((TextView) prices.getChildAt(0)).getText().toString());

        // Firebase hands over a new registration token.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-2"));
        // No settle is needed here: the NEW_TOKEN intent above has already stored the token by the
        // time handleIntent returns.
        assertEquals("push-token-2", SettingsHelper.getPushToken());
    }

    /**
     * The zero and false values expected first rely on tearDown. The other test saves 2 as the
     * screen type, so without the restore these assertions could depend on the order the tests run
     * in.
     */
    @Test
    public void remoteConfigDefaultsAndFetchedValues() {
        // Nothing saved yet: the defaults.
        assertEquals(0, FirebaseRemoteConfigHelper.getIntValue(FirebaseRemoteConfigHelper.DISCOUNT_SUBS_SCREEN_TYPE));
        assertFalse(FirebaseRemoteConfigHelper.getBooleanValue(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY));
        assertFalse(FirebaseRemoteConfigHelper.getBooleanValue(FirebaseRemoteConfigHelper.SHOW_MAP_ONBOARD));
        assertEquals(1, FirebaseRemoteConfigHelper.getIntValue(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY_PROMO_NUM));

        // Saved from remote config, where booleans arrive as numbers.
        Map<String, Object> remote = new HashMap<>();
        // This map has no defaults copied in, so only these four keys are set.
        remote.put(FirebaseRemoteConfigHelper.DISCOUNT_SUBS_SCREEN_TYPE, 3);
        // The booleans are given as 1 and 0. getBooleanValue reads 1 as true and 0 as false, as
        // the assertions below show.
        remote.put(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY, 1);
        remote.put(FirebaseRemoteConfigHelper.SHOW_MAP_ONBOARD, 0);
        remote.put(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY_PROMO_NUM, 2);
        applyRemoteValues(remote);
        assertEquals(3, FirebaseRemoteConfigHelper.getIntValue(FirebaseRemoteConfigHelper.DISCOUNT_SUBS_SCREEN_TYPE));
        assertTrue(FirebaseRemoteConfigHelper.getBooleanValue(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY));
        assertFalse(FirebaseRemoteConfigHelper.getBooleanValue(FirebaseRemoteConfigHelper.SHOW_MAP_ONBOARD));
        assertEquals(2, FirebaseRemoteConfigHelper.getIntValue(FirebaseRemoteConfigHelper.SHOW_PROMO_3_DAY_PROMO_NUM));
    }

    /**
     * There is no Firebase backend here, so the values stand in for a fetch as the config's
     * in-app values; the app copies them as it does after fetchAndActivate.
     */
    private static void applyRemoteValues(Map<String, Object> values) {
        // FirebaseRemoteConfig.getInstance returns one shared instance, which is the one the app's
        // helper also saves from.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // A one-element array, because a lambda can only assign into a mutable holder and not to a
        // local variable.
        boolean[] applied = {false};
        // setDefaultsAsync completes on a Task callback, so the method polls for up to 10 seconds
        // until the listener flips the flag.
        config.setDefaultsAsync(values).addOnCompleteListener(task -> applied[0] = true);
        assertTrue(AppHost.waitFor(() -> applied[0], 10000));
        // The boxed null means "no answer yet". If the Single fails, ok arrives as null, saved
        // stays null, and the wait below times out and fails the test. The ok value itself is
        // never checked.
        Boolean[] saved = {null};
        FirebaseRemoteConfigHelper.saveRemoteConfigValuesSingle(config).subscribe((ok, error) -> saved[0] = ok);
        assertTrue(AppHost.waitFor(() -> saved[0] != null, 10000));
    }

    /** A data message as Firebase delivers it to the messaging service (ids are never repeated). */
    private static Intent push(String type) {
        // The receive action plus a message id is what handleIntent treats as an incoming data
        // message. The push type rides in the extra keyed by the service's NOTIFICATION_TYPE.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "m" + System.nanoTime())
                .putExtra(ZalrovexFirebaseMessagingService.NOTIFICATION_TYPE, type);
    }
}
