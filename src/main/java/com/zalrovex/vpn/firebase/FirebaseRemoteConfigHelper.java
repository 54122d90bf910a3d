/*
 * Copies four remote config values into shared preferences under keys prefixed "config_" and reads
 * them back from there. Readers get the last saved value or, when none was saved, the entry in
 * REMOTE_CONFIG_MAP_DEFAULTS. The save runs through a Single on the io scheduler and delivers the
 * commit result on the main thread. The getters never touch the remote config itself.
 */
package com.zalrovex.vpn.firebase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zalrovex.vpn.helper.SettingsHelper;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class FirebaseRemoteConfigHelper {

    public static final String DISCOUNT_SUBS_SCREEN_TYPE = "discount_subs_screen_type";

    public static final String SHOW_PROMO_3_DAY = "show_promo_3_day";
    public static final String SHOW_MAP_ONBOARD = "show_map_onboard";
    public static final String SHOW_PROMO_3_DAY_PROMO_NUM = "show_promo_3_day_promo_num";

    /**
     * This is the fallback for each key when no saved value exists. The getters cast it to the
     * type they return, so a key's default must match the getter used for it.
     */
    public static final Map<String, Object> REMOTE_CONFIG_MAP_DEFAULTS = new HashMap<>();

    static {
        REMOTE_CONFIG_MAP_DEFAULTS.put(DISCOUNT_SUBS_SCREEN_TYPE, 0);
        REMOTE_CONFIG_MAP_DEFAULTS.put(SHOW_PROMO_3_DAY, false);
        REMOTE_CONFIG_MAP_DEFAULTS.put(SHOW_MAP_ONBOARD, false);
        REMOTE_CONFIG_MAP_DEFAULTS.put(SHOW_PROMO_3_DAY_PROMO_NUM, 1);
    }


    /**
     * The integer values are read as long and narrowed with an int cast, and both flags go through
     * getBoolean. commit writes synchronously and returns whether the write succeeded, and that
     * result becomes the Single's value.
     */
    private static Boolean saveRemoteConfigValues(FirebaseRemoteConfig firebaseRemoteConfig) {
        int discountSubsScreenType = (int) firebaseRemoteConfig.getLong(DISCOUNT_SUBS_SCREEN_TYPE);
        boolean showPromo3Day = getBoolean(firebaseRemoteConfig, SHOW_PROMO_3_DAY);
        boolean showMapOnboard = getBoolean(firebaseRemoteConfig, SHOW_MAP_ONBOARD);
        int showPromo3DayPromoNum = (int) firebaseRemoteConfig.getLong(SHOW_PROMO_3_DAY_PROMO_NUM);

        return SettingsHelper.getSharedPreferencesEditor()
                .putInt("config_" + DISCOUNT_SUBS_SCREEN_TYPE, discountSubsScreenType)
                .putBoolean("config_" + SHOW_PROMO_3_DAY, showPromo3Day)
                .putBoolean("config_" + SHOW_MAP_ONBOARD, showMapOnboard)
                .putInt("config_" + SHOW_PROMO_3_DAY_PROMO_NUM, showPromo3DayPromoNum)
                .commit();
    }

    public static Single<Boolean> saveRemoteConfigValuesSingle(FirebaseRemoteConfig firebaseRemoteConfig) {
        // defer postpones the read and the commit until subscription, so they run on the io
        // thread. With Single.just alone, the save would run at once on the calling thread.
        return Single.defer(() -> Single.just(saveRemoteConfigValues(firebaseRemoteConfig)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Flags are stored remotely as numbers. Only a value of exactly 1 yields true, so 0, 2 or -1
     * all give false.
     */
    private static boolean getBoolean(FirebaseRemoteConfig firebaseRemoteConfig, String key) {
        long value = firebaseRemoteConfig.getLong(key);
        Timber.d(String.format("getBoolean. key = %s, value = %d", key, value));

        return value == 1;
    }

    public static boolean getBooleanValue(String key) {
        // The key must have a Boolean default in the map, because for a key missing from it the
        // null default cannot be unboxed.
        return SettingsHelper.getSharedPreferences().getBoolean("config_" + key, (Boolean) REMOTE_CONFIG_MAP_DEFAULTS.get(key));
    }

    /**
     * This is the same lookup as getBooleanValue, for keys whose default is an Integer. For
     * example, SHOW_PROMO_3_DAY_PROMO_NUM falls back to 1 until a save happens.
     */
    public static int getIntValue(String key) {
        return SettingsHelper.getSharedPreferences().getInt("config_" + key, (Integer) REMOTE_CONFIG_MAP_DEFAULTS.get(key));
    }

    public static String getStringValue(String key) {
        return SettingsHelper.getSharedPreferences().getString("config_" + key, (String) REMOTE_CONFIG_MAP_DEFAULTS.get(key));
    }

}
