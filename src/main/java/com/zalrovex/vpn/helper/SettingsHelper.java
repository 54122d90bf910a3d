/*
 * Stores app settings, account details and one-time UI flags as key/value pairs in one private
 * SharedPreferences file named "prefs". Most public methods only pass through: a getter reads one
 * key with a fixed fallback, and a setter writes one key. Every setter except the push-token one
 * commits synchronously. Most methods reach the file through getSettings with a Context passed in
 * by the caller. The push-token methods and getSharedPreferences use the application context
 * instead, but both paths open the same file, so a value written through one is visible through
 * the other. The class holds no state of its own, so its methods can be called in any order.
 */
package com.zalrovex.vpn.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.server_entity.DebugData;

import java.util.Date;

/**
 * Every member is static, so the class is used without creating an instance.
 */
public class SettingsHelper {

    /**
     * Name of the one preferences file that both getSettings and getSharedPreferences open;
     * changing it would leave every value saved earlier unreachable under the new name.
     */
    private static final String SP_NAME = "prefs";

    /**
     * Preference keys. Each key must always be stored with the same type, because a
     * SharedPreferences getter throws ClassCastException when it finds a value of a different type
     * under its key.
     */
    private static final String USAGE_TRAFFIC_PARAM = "usage_traffic_params";
    private static final String RECURRING_AMOUNT_PARAM = "recurring_amount";
    private static final String LIMIT_TRAFFIC_PARAM = "limit_traffic";
    private static final String USER_STATUS_PARAM = "user_status";
    private static final String USER_LOCATION_LOGIN_PARAM = "user_location_login";
    private static final String USER_LOCATION_PASSWORD_PARAM = "user_location_password";
    private static final String FULL_PRIVACY_PARAM = "full_privacy";
    private static final String ANTIPRISM_MODE_PARAM = "antiprism_mode";
    private static final String TRUST_CELLULAR_PARAM = "trust_cellular";
    private static final String ALWAYS_ON_PARAM = "always_on";
    private static final String CONFIG_PARAM = "config";
    private static final String FLAG_PARAM = "flag";
    private static final String CITY_PARAM = "city";
    private static final String COUNTRY_PARAM = "country";
    private static final String EMAIL_PARAM = "email";
    private static final String PASSWORD_PARAM = "password";
    private static final String VPN_PASSWORD_PARAM = "vpn_password";
    private static final String TOKEN_PARAM = "token";
    private static final String SUBSCRIPTION_NAME_PARAM = "subscription_name";
    private static final String REMAINING_DAYS_PARAM = "remaining_days";
    /**
     * These key strings are what installed copies already have on disk, so they must stay exactly
     * as written even where they differ from the constant's name.
     */
    private static final String AFFILIATE_LINK_PARAM = "affilate_link";
    private static final String AFFILIATE_COUPON_PARAM = "affilate_coupon";
    private static final String LAST_AUTO_USER_EMAIL_PARAM = "last_auto_user_email";
    private static final String LAST_AUTO_USER_PASSWORD_PARAM = "last_auto_user_password";

    /**
     * Public, so other classes can use it with the editor from getSharedPreferencesEditor; it is a
     * different key from CONFIG_PARAM, which saveConfig and getConfig use.
     */
    public static final String CONFIG = "config_";
    private static final String SPLASH_SHOWED_PARAM = "SPLASH_SHOWED_PARAM";
    private static final String FIRST_LAUNCH_TRIGGER_SENT_PARAM = "FIRST_LAUNCH_TRIGGER_SENT_PARAM";
    private static final String LAST_ONBOARDING_VIEWED_EVENT_SENT_PARAM = "LAST_ONBOARDING_VIEWED_EVENT_SENT_PARAM";
    private static final String LAST_ONBOARDING_CLOSED_FREE_EVENT_SENT_PARAM = "LAST_ONBOARDING_CLOSED_FREE_EVENT_SENT_PARAM";
    private static final String FIRST_ONBOARDING_REGISTRATION_PROCESS_PARAM = "FIRST_ONBOARDING_REGISTRATION_PROCESS_PARAM";
    private static final String ONBOARDING_REGISTRATION_NEEDED_PARAM = "ONBOARDING_REGISTRATION_NEEDED_PARAM";
    private static final String TRIAL_STATUS_PARAM = "TRIAL_STATUS_PARAM";
    private static final String STOPPED_TIME_AFTER_SHOWING_RATE_PARAM = "STOPPED_TIME_AFTER_SHOWING_RATE_PARAM";
    private static final String LAST_TIME_RATE_POPUP_SHOWED_PARAM = "LAST_TIME_RATE_POPUP_SHOWED_PARAM";
    private static final String GOOGLE_PLAY_RATE_OPENED_PARAM = "GOOGLE_PLAY_RATE_OPENED_PARAM";
    private static final String LAST_USED_EMAIL_PARAM = "LAST_USED_EMAIL_PARAM";
    private static final String SMART_CONNECT_ENABLED_BY_DEFAULT_PARAM = "SMART_CONNECT_ENABLED_BY_DEFAULT_PARAM";
    private static final String SMART_CONNECT_PARAM = "smart_connect";
    private static final String LAST_PERMISSION_RATIONALE_SHOWED = "last_permission_rationale_showed";
    private static final String DEBUG_MODE_ENABLED_PARAM = "DEBUG_MODE_ENABLED_PARAM";
    private static final String DEBUG_DATA_FOR_SEND_PARAM = "DEBUG_DATA_FOR_SEND_PARAM";
    private static final String FORECAST_MODE_ENABLED_PARAM = "FORECAST_MODE_ENABLED_PARAM";
    private static final String ZALROVEX_CLOUD_PARAM = "zalrovex_cloud";
    private static final String ANTIPRISM_ENABLED_BY_DEFAULT_PARAM = "ANTIPRISM_ENABLED_BY_DEFAULT_PARAM";
    private static final String LOCATION_NAME_PARAM = "LOCATION_NAME_PARAM";
    private static final String PUSH_TOKEN = "push_token";
    /**
     * Public keys; MAIN_SCREEN_HAS_MAP also backs setMainScreenHasMap and isMainScreenHasMap
     * below.
     */
    public static final String IS_SPLASH_V2 = "is_splash_v2";
    public static final String MAIN_SCREEN_HAS_MAP = "main_screen_has_map";
    public static final String USER_ALREADY_HAS_A_YEAR_SUBS = "user_already_has_a_year_subs";
    public static final String LAST_DATE_WHEN_PROMO_3_DAY_WAS_SHOWN = "last_date_when_promo_3_day_was_shown";


    /**
     * Fallback for isSmartConnectEnabledByDefault when nothing is stored; that method is in turn
     * the fallback for getSmartConnect.
     */
    private static final boolean SMART_CONNECT_DEFAULT_VALUE = true;

    /**
     * Goes through the two-argument getBoolean, so the fallback comes from getDefault, which gives
     * false.
     */
    public static boolean getAlwaysOn(Context context) {
        return getBoolean(context, ALWAYS_ON_PARAM);
    }

    public static boolean getFullPrivacy(Context context) {
        return getBoolean(context, FULL_PRIVACY_PARAM);
    }

    public static boolean getTrustCellular(Context context) {
        return getBoolean(context, TRUST_CELLULAR_PARAM);
    }

    public static void setAlwaysOn(Context context, boolean value) {
        setBoolean(context, ALWAYS_ON_PARAM, value);
    }

    public static void setFullPrivacy(Context context, boolean value) {
        setBoolean(context, FULL_PRIVACY_PARAM, value);
    }

    public static void setTrustCellular(Context context, boolean value) {
        setBoolean(context, TRUST_CELLULAR_PARAM, value);
    }

    public static void setLastUsedEmail(Context context, String email) {
        setString(context, LAST_USED_EMAIL_PARAM, email);
    }

    public static String getLastUsedEmail(Context context) {
        return getString(context, LAST_USED_EMAIL_PARAM);
    }

    /**
     * Returns null when the key is absent, and getLastUsedEmail and getDebugDataForSend pass that
     * null straight on.
     */
    private static String getString(Context context, String param) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(param, null);
    }

    /**
     * commit finishes the disk write before returning, so this blocks the calling thread; per the
     * SharedPreferences contract, a null value removes the key instead of storing null.
     */
    private static void setString(Context context, String param, String value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(param, value).commit();
    }

    /**
     * Overload for keys that have no fallback at the call site: the fallback is looked up by key
     * in getDefault.
     */
    private static boolean getBoolean(Context context, String param) {
        return getBoolean(context, param, getDefault(param));
    }

    /**
     * Used directly by keys whose fallback is given at the call site, such as true for
     * FIRST_ONBOARDING_REGISTRATION_PROCESS_PARAM.
     */
    private static boolean getBoolean(Context context, String param, boolean defaultValue) {
        SharedPreferences sp = getSettings(context);
        return sp.getBoolean(param, defaultValue);
    }

    /**
     * Each case, the named ones included, falls through to default and returns false; for example,
     * getAlwaysOn on a fresh install yields false. Keys with other fallbacks pass theirs to the
     * three-argument getBoolean instead.
     */
    private static boolean getDefault(String param) {
        boolean result = false;
        switch (param) {
            case FULL_PRIVACY_PARAM:
            case TRUST_CELLULAR_PARAM:
            case ALWAYS_ON_PARAM:
            default:
                return result;
        }
    }

    /**
     * MODE_PRIVATE limits the file to this app. Every accessor reopens the file here, and the
     * platform hands back the same SharedPreferences instance for the same name within one
     * process.
     */
    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This uses the application context from ZalrovexVpnApplication instead of a passed one. It opens
     * the same "prefs" file as getSettings, so values are shared between both access paths.
     */
    public static SharedPreferences getSharedPreferences() {
        // The application context must already exist when this runs, or the next line throws a
        // NullPointerException.
        Context context = ZalrovexVpnApplication.getContext();
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new Editor; nothing put into it is saved until the caller calls apply or commit on
     * it.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Synchronous commit, like the other typed setters, so the value is on disk by the time this
     * returns.
     */
    private static void setBoolean(Context context, String param, boolean value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putBoolean(param, value).commit();
    }

    private static void setInt(Context context, String param, int value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putInt(param, value).commit();
    }

    /**
     * Serves the trial status and the rate-popup counter, each with its own fallback.
     */
    private static int getInt(Context context, String param, int defaultValue) {
        SharedPreferences sp = getSettings(context);
        return sp.getInt(param, defaultValue);
    }

    private static void setLong(Context context, String param, long value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putLong(param, value).commit();
    }

    /**
     * defaultValue is an int that widens to long; the only caller here passes 0.
     */
    private static long getLong(Context context, String param, int defaultValue) {
        SharedPreferences sp = getSettings(context);
        return sp.getLong(param, defaultValue);
    }

    /**
     * Unlike the other setters, apply returns before the disk write finishes, but getPushToken
     * sees the new value at once from memory.
     */
    public static void savePushToken(String token) {
        getSharedPreferencesEditor().putString(PUSH_TOKEN, token).apply();
    }

    /**
     * Reads through the application context, so it needs no Context argument; null means no token
     * has been saved.
     */
    public static String getPushToken() {
        return getSharedPreferences().getString(PUSH_TOKEN, null);
    }

    /**
     * Replaces any earlier config string under CONFIG_PARAM as a whole; passing null removes the
     * key.
     */
    public static void saveConfig(Context context, String cfg) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(CONFIG_PARAM, cfg).commit();
    }

    public static String getConfig(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(CONFIG_PARAM, null);
    }

    /**
     * Like the other string getters here, returns null when nothing has been saved, so callers
     * must check before use.
     */
    public static String getFlagUrl(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(FLAG_PARAM, null);
    }

    public static void saveFlagUrl(Context context, String url) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(FLAG_PARAM, url).commit();
    }

    public static String getCityName(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(CITY_PARAM, null);
    }

    public static void saveCityName(Context context, String city) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(CITY_PARAM, city).commit();
    }
    /**
     * LOCATION_NAME_PARAM is separate from the city and country keys; saving one of them leaves
     * the others as they were.
     */
    public static void saveLocationName(Context context, String location) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(LOCATION_NAME_PARAM, location).commit();
    }

    public static String getLocationName(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(LOCATION_NAME_PARAM, null);
    }

    public static String getCountryName(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(COUNTRY_PARAM, null);
    }

    public static void saveCountryName(Context context, String country) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(COUNTRY_PARAM, country).commit();
    }

    public static String getEmail(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(EMAIL_PARAM, null);
    }

    /**
     * Overwrites only EMAIL_PARAM; the last-used and last-auto-user email keys are separate and
     * stay unchanged.
     */
    public static void saveEmail(Context context, String email) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(EMAIL_PARAM, email).commit();
    }

    public static String getPassword(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(PASSWORD_PARAM, null);
    }

    public static void savePassword(Context context, String password) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(PASSWORD_PARAM, password).commit();
    }

    public static String getVPNPassword(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(VPN_PASSWORD_PARAM, null);
    }

    /**
     * VPN_PASSWORD_PARAM is a separate key from PASSWORD_PARAM, so saving one leaves the other
     * unchanged.
     */
    public static void saveVPNPassword(Context context, String vpnPassword) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(VPN_PASSWORD_PARAM, vpnPassword).commit();
    }

    /**
     * Backed by a public key, so code outside this class can also change it through
     * getSharedPreferencesEditor.
     */
    public static void setMainScreenHasMap(Context context, boolean value) {
        setBoolean(context, MAIN_SCREEN_HAS_MAP, value);
    }

    public static boolean isMainScreenHasMap(Context context) {
        return getBoolean(context, MAIN_SCREEN_HAS_MAP, false);
    }

    public static String getToken(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(TOKEN_PARAM, null);
    }

    /**
     * A null token removes the key, so getToken then returns null, the same result as on a fresh
     * install.
     */
    public static void saveToken(Context context, String token) {
        if (token == null) {
            getSettings(context).edit().remove(TOKEN_PARAM).commit();
        } else {
            SharedPreferences sp = getSettings(context);
            sp.edit().putString(TOKEN_PARAM, token).commit();
        }
    }

    public static void saveSubscriptionName(Context context, String name) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(SUBSCRIPTION_NAME_PARAM, name).commit();
    }

    public static String getSubscriptionName(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(SUBSCRIPTION_NAME_PARAM, null);
    }

    /**
     * Stored as a float; a missing key reads as 0, so a saved 0 can't be told apart from a value
     * that was never saved.
     */
    public static void saveRemainingDays(Context context, float remainingDays) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putFloat(REMAINING_DAYS_PARAM, remainingDays).commit();
    }

    public static float getRemainingDays(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getFloat(REMAINING_DAYS_PARAM, 0);
    }

    public static void saveAffiliateLink(Context context, String link) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(AFFILIATE_LINK_PARAM, link).commit();
    }

    public static String getAffiliateLink(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(AFFILIATE_LINK_PARAM, null);
    }

    /**
     * Kept under its own keys, so saveEmail and savePassword do not overwrite these values, and
     * these setters do not overwrite theirs.
     */
    public static void saveLastAutoUserEmail(Context context, String email) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(LAST_AUTO_USER_EMAIL_PARAM, email).commit();
    }

    public static String getLastAutoUserEmail(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(LAST_AUTO_USER_EMAIL_PARAM, null);
    }

    public static void saveLastAutoUserPassword(Context context, String password) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(LAST_AUTO_USER_PASSWORD_PARAM, password).commit();
    }

    public static String getLastAutoUserPassword(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(LAST_AUTO_USER_PASSWORD_PARAM, null);
    }

    /**
     * Float with a 0 fallback, so a reading of 0 may mean no usage has been saved yet.
     */
    public static void saveUsageTraffic(Context context, float usage) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putFloat(USAGE_TRAFFIC_PARAM, usage).commit();
    }

    public static float getUsageTraffic(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getFloat(USAGE_TRAFFIC_PARAM, 0);
    }

    /**
     * Logs the amount under the SUBSC_TEXT tag before and after the synchronous commit, so the two
     * log lines bracket the disk write.
     */
    public static void saveRecurringAmount(Context context, float amount) {
        Log.d("SUBSC_TEXT", "start saveRecurringAmount: " + amount);
        SharedPreferences sp = getSettings(context);
        sp.edit().putFloat(RECURRING_AMOUNT_PARAM, amount).commit();
        Log.d("SUBSC_TEXT", "end saveRecurringAmount: " + amount);
    }


    public static float getRecurringAmount(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getFloat(RECURRING_AMOUNT_PARAM, 0);
    }

    public static void saveUserStatus(Context context, String status) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(USER_STATUS_PARAM, status).commit();
    }

    /**
     * A missing key reads as "Active" rather than null.
     */
    public static String getUserStatus(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(USER_STATUS_PARAM, "Active");
    }

    public static String getUserLocationLogin(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(USER_LOCATION_LOGIN_PARAM, null);
    }

    public static void saveUserLocationLogin(Context context, String login) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(USER_LOCATION_LOGIN_PARAM, login).commit();
    }

    public static String getUserLocationPassword(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(USER_LOCATION_PASSWORD_PARAM, null);
    }

    public static void saveUserLocationPassword(Context context, String password) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(USER_LOCATION_PASSWORD_PARAM, password).commit();
    }

    /**
     * Float with a 0 fallback, like usage traffic, so a limit of 0 and a limit never saved read
     * the same.
     */
    public static void saveLimitTraffic(Context context, float traffic){
        SharedPreferences sp = getSettings(context);
        sp.edit().putFloat(LIMIT_TRAFFIC_PARAM, traffic).commit();
    }

    public static float getLimitTraffic(Context context){
        SharedPreferences sp = getSettings(context);
        return sp.getFloat(LIMIT_TRAFFIC_PARAM, 0);
    }

    /**
     * Once this has been called, getSmartConnect ignores the enabled-by-default setting, because a
     * stored smart_connect value takes priority.
     */
    public static void setSmartConnect(Context context, boolean smartConnect) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putBoolean(SMART_CONNECT_PARAM, smartConnect).commit();
    }

    /**
     * Two levels of fallback: a stored smart_connect value wins, then the stored
     * SMART_CONNECT_ENABLED_BY_DEFAULT_PARAM value, then true. For example, with neither key set
     * it returns true, and after only setSmartConnectEnabledByDefault(false) it returns false.
     */
    public static boolean getSmartConnect(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getBoolean(SMART_CONNECT_PARAM, isSmartConnectEnabledByDefault(context));
    }

    public static void saveAffiliateCoupon(Context context, String affiliateCoupon) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putString(AFFILIATE_COUPON_PARAM, affiliateCoupon).commit();
    }

    public static String getAffiliateCoupon(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getString(AFFILIATE_COUPON_PARAM, "");
    }

    public static void setAntiprismMode(Context context, boolean value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putBoolean(ANTIPRISM_MODE_PARAM, value).commit();
    }

    /**
     * Falls back to a fixed false; unlike getSmartConnect, it does not consult the
     * enabled-by-default key.
     */
    public static boolean getAntiprismMode(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getBoolean(ANTIPRISM_MODE_PARAM, false);
    }

    /**
     * Only records the value; getAntiprismMode does not read it.
     */
    public static void setAntiprismEnabledByDefault(Context context, boolean value) {
        setBoolean(context, ANTIPRISM_ENABLED_BY_DEFAULT_PARAM, value);
    }

    public static boolean isAntiprismEnabledByDefault(Context context) {
        return getBoolean(context, ANTIPRISM_ENABLED_BY_DEFAULT_PARAM, false);
    }

    public static void setZalrovexCloud(Context context, boolean value) {
        SharedPreferences sp = getSettings(context);
        sp.edit().putBoolean(ZALROVEX_CLOUD_PARAM, value).commit();
    }

    public static boolean isZalrovexCloudActive(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getBoolean(ZALROVEX_CLOUD_PARAM, false);
    }

    /**
     * Reads with an explicit false, the same value getDefault would give.
     */
    public static boolean isSplashShowed(Context context) {
        SharedPreferences sp = getSettings(context);
        return sp.getBoolean(SPLASH_SHOWED_PARAM, false);
    }

    public static void setSplashShowed(Context context, boolean value) {
        setBoolean(context, SPLASH_SHOWED_PARAM, value);
    }

    /**
     * Reads through getDefault, so it returns false until setFirstLaunchTriggerSent(true) is
     * called; a stored true stays across app restarts.
     */
    public static boolean isFirstLaunchTriggerSent(Context context) {
        return getBoolean(context, FIRST_LAUNCH_TRIGGER_SENT_PARAM);
    }

    public static void setFirstLaunchTriggerSent(Context context, boolean value) {
        setBoolean(context, FIRST_LAUNCH_TRIGGER_SENT_PARAM, value);
    }

    public static boolean isLastOnboardingViewedEventSent(Context context) {
        return getBoolean(context, LAST_ONBOARDING_VIEWED_EVENT_SENT_PARAM);
    }

    public static void setLastOnboardingViewedEventSent(Context context, boolean value) {
        setBoolean(context, LAST_ONBOARDING_VIEWED_EVENT_SENT_PARAM, value);
    }

    public static boolean isLastOnboardingClosedFreeEventSent(Context context) {
        return getBoolean(context, LAST_ONBOARDING_CLOSED_FREE_EVENT_SENT_PARAM);
    }

    public static void setLastOnboardingClosedFreeEventSent(Context context, boolean value) {
        setBoolean(context, LAST_ONBOARDING_CLOSED_FREE_EVENT_SENT_PARAM, value);
    }

    /**
     * Falls back to true, like isSmartConnectEnabledByDefault, so a fresh install reports true
     * until this key is set to false.
     */
    public static boolean isFirstOnBoardingRegistrationProcess(Context context) {
        return getBoolean(context, FIRST_ONBOARDING_REGISTRATION_PROCESS_PARAM, true);
    }

    public static void setFirstOnBoardingRegistrationProcess(Context context, boolean value) {
        setBoolean(context, FIRST_ONBOARDING_REGISTRATION_PROCESS_PARAM, value);
    }

    public static void setOnBoardingRegistrationNeeded(Context context, boolean value) {
        setBoolean(context, ONBOARDING_REGISTRATION_NEEDED_PARAM, value);
    }

    /**
     * Reads through getDefault, so it is false until it is set.
     */
    public static boolean isOnBoardingRegistrationNeeded(Context context) {
        return getBoolean(context, ONBOARDING_REGISTRATION_NEEDED_PARAM);
    }

    public static void saveTrialStatus(Context context, int trial_status) {
        setInt(context, TRIAL_STATUS_PARAM, trial_status);
    }

    /**
     * A missing key reads as 1, not 0.
     */
    public static int getTrialStatus(Context context) {
        return getInt(context, TRIAL_STATUS_PARAM, 1);
    }

    /**
     * Counter with a 0 fallback; the setter overwrites the whole count, so raising it means
     * reading the value, adding to it and then setting it.
     */
    public static int getStoppedTimesAfterShowingRatePopup(Context context) {
        return getInt(context, STOPPED_TIME_AFTER_SHOWING_RATE_PARAM, 0);
    }

    public static void setStoppedTimesAfterShowingRatePopup(Context context, int value) {
        setInt(context, STOPPED_TIME_AFTER_SHOWING_RATE_PARAM, value);
    }

    /**
     * The stored value comes from Date.getTime(), so it holds epoch milliseconds. A missing
     * key reads as 0, and any value not above 0 yields null, so callers
     * must handle a null Date.
     */
    public static Date getLastTimeRatePopupShowed(Context context) {
        long timeInMillis = getLong(context, LAST_TIME_RATE_POPUP_SHOWED_PARAM, 0);
        if (timeInMillis > 0) {
            return new Date(timeInMillis);
        } else {
            return null;
        }
    }

    /**
     * date must not be null, since getTime is called on it; a date at or before the epoch gives a
     * value of 0 or less, which getLastTimeRatePopupShowed reads back as null.
     */
    public static void setLastTimeRatePopupShowed(Context context, Date date) {
        setLong(context, LAST_TIME_RATE_POPUP_SHOWED_PARAM, date.getTime());
    }

    public static void setGooglePlayRateOpened(Context context, boolean value) {
        setBoolean(context, GOOGLE_PLAY_RATE_OPENED_PARAM, value);
    }

    public static boolean isGooglePlayRateOpened(Context context) {
        return getBoolean(context, GOOGLE_PLAY_RATE_OPENED_PARAM, false);
    }

    /**
     * Changes the fallback used by getSmartConnect, but only while no explicit smart_connect value
     * is stored.
     */
    public static void setSmartConnectEnabledByDefault(Context context, boolean enabled) {
        setBoolean(context, SMART_CONNECT_ENABLED_BY_DEFAULT_PARAM, enabled);
    }

    public static boolean isSmartConnectEnabledByDefault(Context context) {
        return getBoolean(context, SMART_CONNECT_ENABLED_BY_DEFAULT_PARAM, SMART_CONNECT_DEFAULT_VALUE);
    }

    public static void setDebugModeEnabled(Context context, boolean debugModeEnabled) {
        setBoolean(context, DEBUG_MODE_ENABLED_PARAM, debugModeEnabled);
    }

    public static boolean isDebugModeEnabled(Context context) {
        return getBoolean(context, DEBUG_MODE_ENABLED_PARAM, false);
    }

    /**
     * Writes FORECAST_MODE_ENABLED_PARAM, the key isForcestartEnabled reads with a false fallback.
     */
    public static void setForcestartEnabled(Context context, boolean forecastModeEnabled) {
        setBoolean(context, FORECAST_MODE_ENABLED_PARAM, forecastModeEnabled);
    }

    public static boolean isForcestartEnabled(Context context) {
        return getBoolean(context, FORECAST_MODE_ENABLED_PARAM, false);
    }

    /**
     * Turns the object into JSON with Gson; a null argument leaves json null, setString then
     * removes the key, and a later getDebugDataForSend returns null.
     */
    public static void setDebugDataForSend(Context context, DebugData debugDataForSend) {
        String json = null;
        if (debugDataForSend != null) {
            json = new Gson().toJson(debugDataForSend);
        }
        setString(context, DEBUG_DATA_FOR_SEND_PARAM, json);
    }

    /**
     * Reverses setDebugDataForSend by having Gson rebuild a DebugData from the stored JSON; Gson
     * throws JsonSyntaxException if the stored text does not parse as DebugData.
     */
    public static DebugData getDebugDataForSend(Context context) {
        String json = getString(context, DEBUG_DATA_FOR_SEND_PARAM);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, DebugData.class);
    }


}
