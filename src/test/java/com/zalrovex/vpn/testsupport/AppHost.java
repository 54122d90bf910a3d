/*
 * Sets up the Robolectric environment that tests need and plays the system's part while they run.
 * install must come first: it starts the API server, registers the billing binder, grants
 * INTERNET, starts the manifest's content providers, creates one ZalrovexOpenVPNService wired to
 * bindService and turns ButterKnife clicks back on. Tests then open activities through start,
 * launch or next. They advance time with settle or waitFor, which also deliver the app's
 * startService and stopService intents to the service held in the static field.
 */
package com.zalrovex.vpn.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrovex.vpn.service.ZalrovexOpenVPNService;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android would play for the app under Robolectric: the replacement API
 * server, the billing service, the VPN service run for startService and bound for bindService,
 * activities started from the manifest, and time passing on the main looper.
 */
public final class AppHost {

    /**
     * The one service instance that both binding and starting reach; it is replaced by a fresh
     * instance when the app stops the service.
     */
    private static ZalrovexOpenVPNService vpnService;
    /**
     * Counts onStartCommand calls so each gets a new start id; nothing resets it, so it keeps
     * rising across tests in the same JVM.
     */
    private static int startId;

    private AppHost() {
    }

    /** Call first in a test: before the app's classes read the API address. */
    public static Application install() {
        ApiServerHost.start();
        Application app = RuntimeEnvironment.getApplication();
        BillingHost.install(app);
        // Android grants this normal permission at install; Robolectric grants none by itself.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        startProviders(app);
        createVpnService(app);
        enableButterKnifeClicks();
        return app;
    }

    /**
     * ButterKnife turns clicks back on from a main-looper post after each click; Robolectric drops
     * that post when a test ends, which would leave clicks off for the next test.
     */
    private static void enableButterKnifeClicks() {
        try {
            // Sets ButterKnife's static enabled flag by reflection, so this depends on that class
            // keeping a static boolean field named enabled; if the field is absent, install fails
            // with IllegalStateException.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric leaves the manifest's content providers (the Firebase init one) unstarted. */
    @SuppressWarnings("unchecked")
    private static void startProviders(Application app) {
        try {
            PackageInfo info = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            // Each provider is built from the class the manifest names and attached under its
            // authority, so it is created as it would be at app start.
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(
                        (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ZalrovexOpenVPNService vpnService() {
        return vpnService;
    }

    private static void createVpnService(Application app) {
        // The service is created directly rather than through startService. Its onBind binder is
        // registered so that any bindService whose intent matches this one, with the same
        // component and CONNECT_SERVICE_ACTION, receives it.
        vpnService = Robolectric.buildService(ZalrovexOpenVPNService.class).create().get();
        Intent bind = new Intent(app, ZalrovexOpenVPNService.class)
                .setAction(ZalrovexOpenVPNService.CONNECT_SERVICE_ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ZalrovexOpenVPNService.class), vpnService.onBind(bind));
    }

    /** Starts the activity the manifest names as the launcher, as a tap on the app's icon does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setPackage keeps the lookup to this app's own activities.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // An intent without a component throws NullPointerException here, and a class that
            // cannot be found becomes IllegalStateException. setup runs create, start,
            // post-create, resume and visible, so the activity returned is on screen.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the activity the app started last (null when it started none); system screens such
     * as the VPN consent or a permission request have no component here and are passed over.
     */
    public static <T extends Activity> T next() {
        Intent intent;
        // Each call takes an intent off Robolectric's started-activity queue. Intents with no
        // component, which are sent to the system, are dropped here rather than built.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : start(intent);
    }

    /** Lets the app run for this long: its threads, the main looper's messages and services. */
    public static void settle(long millis) {
        // Alternates 50 ms of main-looper time with 50 ms of real sleep, so the app's background
        // threads and the API server progress alongside the looper clock. settle(200) runs about
        // four rounds and moves the looper clock about 200 ms. Because of do-while, settle(0)
        // still runs one round.
        long end = System.currentTimeMillis() + millis;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // A final pass delivers the service intents and messages that the last round posted,
        // without moving the clock further.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds; false when it still fails after maxMillis. */
    public static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        // Checks before settling, so a condition that already holds returns at once without moving
        // time. Each failed check settles 100 ms, so the wait can run past maxMillis by one round.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(100);
        }
        return true;
    }

    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Stops are handled before starts. A stopped VPN service is destroyed and replaced by a
        // newly created, re-registered instance, so a start queued with it reaches the fresh
        // service.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (isVpnService(intent)) {
                vpnService.onDestroy();
                createVpnService(app);
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isVpnService(intent)) {
                // Passes flags 0 and a rising start id; intents for other services are taken off
                // the queue and ignored.
                vpnService.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    private static boolean isVpnService(Intent intent) {
        return intent.getComponent() != null
                && ZalrovexOpenVPNService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** The texts a user sees on the activity's screen, one per line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Skips a view and its whole subtree when it or an ancestor is not visible, or when it has
        // no on-screen area, such as when it is scrolled away or zero-sized.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Texts come out in depth-first view order, and buttons and edit fields count too, since
        // they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
