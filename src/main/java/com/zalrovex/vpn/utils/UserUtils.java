/*
 * Static getters over Session and SettingsHelper that always pass the application context, so
 * callers need none. It also has helpers that pick the main screen class and open the store page.
 * The main-screen choice is read on every call, so a changed setting takes effect with the next
 * intent.
 */
package com.zalrovex.vpn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MainActivityNew;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;

/**
 * The user's state as Session keeps it, read through the application context.
 */
public class UserUtils {

    public static boolean isPremiumUser() {
        return Session.isPremiumAccount(getContext());
    }

    /**
     * True for a user signed in with an own account: a token is stored and the email is not an
     * auto-registered one.
     */
    public static boolean isAuthorizingUser() {
        Context context = getContext();
        // A null token means signed out; an auto-registered user has a token but still does not
        // count.
        return Session.getToken(context) != null && !Session.isAutoregisterUser(context);
    }

    /**
     * The map main screen, switched on by MapActivity.
     */
    public static boolean isNewMainActivityEnabled() {
        return SettingsHelper.isMainScreenHasMap(getContext());
    }

    /**
     * A new intent for the main screen in use; callers add actions, extras and flags.
     */
    public static Intent getMainActivityIntent(Context context) {
        // Only the component is set, e.g. with the map setting on the intent targets
        // MainActivityNew.
        return new Intent(context, isNewMainActivityEnabled() ? MainActivityNew.class : MainActivityOld.class);
    }

    /**
     * Opens this app's store page in the Play Store app, or on the web when no app takes the
     * market link.
     */
    public static void openGooglePlayPage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles market links, as on devices
        // without the Play Store.
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }

    private static Context getContext() {
        return ZalrovexVpnApplication.getContext();
    }
}
