/*
 * Prepares process-wide services before any activity runs. Multidex is installed in
 * attachBaseContext. onCreate then sets, in this order, a static context, the in-app billing
 * object, the Twitter kits through Fabric, the AppsFlyer, Amplitude and Adjust analytics, the
 * Facebook SDK, the Sugar ORM database context and mobile ads. Activities reach the billing object
 * through get(activity).getBilling(), and other code reaches the context through getContext().
 */
package com.zalrovex.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.stetho.Stetho;
import com.google.android.gms.ads.MobileAds;
import com.orm.SugarContext;
import com.zalrovex.vpn.helper.BillingHelper;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

import timber.log.Timber;

public class ZalrovexVpnApplication extends Application {

    private static final String TAG = ZalrovexVpnApplication.class.getSimpleName();
    private static Context context;
    public static final int REQUEST_AUTHENTICATE = 965876;
    private Billing billing;
    private static final String twitter_api_key = "TWITTER_API_KEY_PLACEHOLDER";
    private static final String twitter_secret_key = "TWITTER_SECRET_KEY_PLACEHOLDER";

    @Override
    public void attachBaseContext(Context base) {
        // Installing multidex before super.attachBaseContext lets classes in secondary dex files
        // load before onCreate or anything else touches them.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any init call, so getContext() is non-null for everything started below;
        // before onCreate runs it returns null.
        context = this;
        initBilling();
        initFabric();
        initAnalytics();
        initFacebook();
        initSugar();
        initAd();
    }

    private void initTimber() {
        Timber.plant(new Timber.DebugTree());
    }

    private void initStetho() {
        Stetho.InitializerBuilder builder = Stetho.newInitializerBuilder(this);
        builder.enableWebKitInspector(
                Stetho.defaultInspectorModulesProvider(this)
        );
        builder.enableDumpapp(
                Stetho.defaultDumperPluginsProvider(this)
        );
        Stetho.initialize(builder.build());
    }

    private void initAd() {
        MobileAds.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initAdjust() {
        String appToken = "ADJUST_APP_TOKEN_PLACEHOLDER";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
        // Registering the callbacks on the application applies them to every activity started
        // afterwards.
        initAdjustLifecycleCallback();
    }

    private void initAdjustLifecycleCallback() {
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    private void initBilling() {
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public @Nonnull String getPublicKey() {
                // The Checkout library uses this key when verifying purchase signatures.
                return BillingHelper.getBase64PublicKey();
            }
        });
    }

    /**
     * Casts the activity's application, so it throws ClassCastException if the process runs a
     * different Application class.
     */
    public static ZalrovexVpnApplication get(Activity activity) {
        return (ZalrovexVpnApplication) activity.getApplication();
    }

    public Billing getBilling() {
        return billing;
    }

    private void initSugar() {
        SugarContext.init(this);
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Returns the application context.
     */
    public static Context getContext() {
        return context;
    }

    private void initAnalytics() {
        initAppsFlyer();
        initAmplitude();
        initAdjust();
    }

    private void initAmplitude() {
        String AMPLITUDE_API_KEY = "AMPLITUDE_API_KEY_PLACEHOLDER";
        Amplitude.getInstance()
                .initialize(this, AMPLITUDE_API_KEY)
                .enableForegroundTracking(this);
    }

    private void initAppsFlyer() {
        String DEV_KEY = "APPSFLYER_DEV_KEY_PLACEHOLDER";
        // No conversion data listener is passed, and tracking starts only on the following
        // startTracking call.
        AppsFlyerLib.getInstance().init(DEV_KEY, null, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }

    private void initFabric() {
        TwitterAuthConfig config = new TwitterAuthConfig(twitter_api_key, twitter_secret_key);
        Fabric.with(this, new Twitter(config));
        Fabric.with(this, new TweetComposer());
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so on real phones the Sugar context is not released here.
        super.onTerminate();
        SugarContext.terminate();
    }

}
