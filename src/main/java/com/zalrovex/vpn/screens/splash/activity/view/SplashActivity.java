/*
 * Entry screen that decides, after startup checks, whether to show the onboarding pager or jump
 * straight to the map. onCreate starts a remote-config fetch, a push-token check and an
 * attribution listener. When the fetch finishes, whether it succeeds or fails,
 * onAfterReceivingConfig picks the variant from a remote flag, a stored preference or a dynamic
 * link and passes that choice to the presenter's showFirstScreen. The inherited isSplashV2 flag
 * then steers the adapter choice, sign-in routing and the page-3 jump. In the classic flow the
 * pager is wired to four bottom indicators, and the selected page's indicator is highlighted.
 */
package com.zalrovex.vpn.screens.splash.activity.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zalrovex.vpn.firebase.FirebaseRemoteConfigHelper;
import com.zalrovex.vpn.firebase.ZalrovexFirebaseMessagingService;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.MapActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;
import com.zalrovex.vpn.screens.base_onboard.view.BaseOnboardActivity;
import com.zalrovex.vpn.screens.splash.activity.SplashAdapter;
import com.zalrovex.vpn.screens.splash.activity.SplashAdapterV2;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.view.MapView;
import com.zalrovex.vpn.view.OnboardViewPager;

import free.snowd.vpn.R;

import java.util.Map;

import timber.log.Timber;

public class SplashActivity extends BaseOnboardActivity {

    /**
     * Filled by the binding class from the layout ids. The fields stay public so that class can
     * assign them.
     */
    @BindView(R.id.view_pager)
    public OnboardViewPager viewPager;
    @BindView(R.id.slider)
    public LinearLayout slider;
    @BindView(R.id.slider_icon_1)
    public ImageView sliderIcon1;
    @BindView(R.id.slider_icon_2)
    public ImageView sliderIcon2;
    @BindView(R.id.slider_icon_3)
    public ImageView sliderIcon3;
    @BindView(R.id.slider_icon_4)
    public ImageView sliderIcon4;

    /**
     * The pixel margin and colors are read by initResources and stay zero until it runs, so
     * indicator updates must come after it.
     */
    private int marginXXSmall;
    private int activeBGColor;
    private int nonActiveBGColor;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch result drives the first-screen decision, and the two calls that follow do not
        // wait for it.
        checkUpdatesForFirebaseRemoteConfig();
        ZalrovexFirebaseMessagingService.checkPushToken();
        setAppsFlyer();
    }

    /**
     * Left empty because the pager and indicators are set up in showSplashScreen, once the variant
     * is known.
     */
    @Override
    protected void setupView(final Bundle savedInstanceState) {

    }

    @Override
    public void showSplashScreen(final boolean isSplashV2) {
        Timber.d("showSplashScreen. isSplashV2 = " + isSplashV2);
        // The parameter, not the inherited field, picks the branch here. V2 skips the pager and
        // opens the map. The classic flow runs the base setup, then loads resources before wiring
        // the pager, because the indicator code reads them.
        if (isSplashV2) {
            showMapActivity();
        } else {
            super.showSplashScreen(isSplashV2);
            initResources();
            initViewPager();
        }
    }

    @Override
    public void showSignInScreen(final boolean isFirstInstallation) {
        // Branches on the inherited field: V2 opens sign-in through its own entry point and passes
        // on the first-install flag.
        if (isSplashV2) {
            SignInActivity.showActivityForSplashV2(this, isFirstInstallation);
        } else {
            super.showSignInScreen(isFirstInstallation);
        }
    }


    @Override
    protected OnboardViewPager getViewPager() {
        return viewPager;
    }


    @Override
    public void setCurrentPage(final int page) {
        // The V2 adapter has only pages 0 to 2, so a request for page 3 means the user went past
        // the end, and the flow finishes on the map instead of paging.
        if (page == 3 && isSplashV2) {
            showMapActivity();
        } else {
            super.setCurrentPage(page);
        }
    }

    /**
     * Starts the map with a fade-in and finishes this activity so that back does not return to the
     * splash.
     */
    private void showMapActivity() {
        startActivity(new Intent(this, MapActivity.class));
        overridePendingTransition(R.anim.fade_in, 0);
        finish();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Timber.d("onActivityResult. resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // sign-in screen request
        if (requestCode == MapView.SIGN_IN_REQUEST_CODE) {
            Timber.d("onActivityResult. SIGN_IN_REQUEST_CODE");
            // After sign-in, user type 2 with a token goes to the main screen and any other type
            // with a token goes to the map. With no token the splash stays where it was.
            if (Session.getUserType(this) == 2 && Session.getToken(this) != null) {
                showMainScreen(false);
            } else if (Session.getToken(this) != null) {
                showMapActivity();
            }
        }
    }

    @Override
    protected OnboardAdapter createAdapter() {
        // The choice is read from the inherited flag, so the flag must be set before the base
        // class asks for an adapter. V2 gives exactly three pages, while the classic adapter adds
        // a closing page.
        return isSplashV2 ? new SplashAdapterV2(getSupportFragmentManager()) : new SplashAdapter(getSupportFragmentManager());
    }


    private void checkUpdatesForFirebaseRemoteConfig() {
        Timber.d("checkFirebaseRemoteConfig");
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetched values are reused for up to 3600 s (one hour) before a new network fetch, and a
        // fetch gives up after 60 s.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).setFetchTimeoutInSeconds(60).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Flag reads fall back to these defaults when nothing has been fetched and activated.
        mFirebaseRemoteConfig.setDefaultsAsync(FirebaseRemoteConfigHelper.REMOTE_CONFIG_MAP_DEFAULTS);

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            Timber.d("checkFirebaseRemoteConfig onComplete. task.isSuccessful() = " + task.isSuccessful());
            if (task.isSuccessful()) {
                // This is true when newly fetched values were activated and false when the active
                // ones were already current.
                final boolean updated = task.getResult();
                Timber.d("Remote Config successfully fetched and activated: " + updated);
                FirebaseRemoteConfigHelper.saveRemoteConfigValuesSingle(mFirebaseRemoteConfig)
                        .subscribe((aBoolean, throwable) -> {
                            Timber.d("checkFirebaseRemoteConfig saveRemoteConfig");
                            onAfterReceivingConfig();
                        });
            } else {
                Timber.e(task.getException(), "Error fetching remote config");
                // A failed fetch still proceeds, so the splash does not stall on the network
                // result.
                onAfterReceivingConfig();
            }
        });
    }

    private void onAfterReceivingConfig() {
        Timber.d("onAfterReceivingConfig");
        // The remote flag takes priority: when it is set, V2 is chosen without checking
        // preferences or links.
        if (FirebaseRemoteConfigHelper.getBooleanValue("show_map_onboard")) {
            presenter.showFirstScreen(true);
        } else {
            checkFirebaseDeeplink();
        }
    }


    private void setAppsFlyer() {
        // Only logs attribution data; nothing here changes routing or stored state.
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Timber.d("onConversionDataSuccess");
                for (String attrName : conversionData.keySet()) {
                    Timber.d("attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Timber.d("error onConversionDataFail : " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Timber.d("attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Timber.d("error onAttributionFailure : " + errorMessage);
            }
        });
    }


    private void checkFirebaseDeeplink() {
        Timber.d("checkFirebaseDeeplink");
        // This local value, read from preferences, shadows the inherited field. Once it is stored
        // as true, later launches skip the dynamic-link lookup.
        final boolean isSplashV2 = SettingsHelper.getSharedPreferences().getBoolean("is_splash_v2", false);
        Timber.d("checkFirebaseDeeplink. check settings isSplashV2 = " + isSplashV2);
        if (isSplashV2) {
            presenter.showFirstScreen(true);
        } else {
            // Passing the activity ties each listener to it, so the Tasks API drops them when the
            // activity stops.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, pendingDynamicLinkData -> {
                        Timber.d("checkFirebaseDeeplink. onSuccess");
                        // With no pending link the classic flow is used.
                        if (pendingDynamicLinkData == null) {
                            Timber.d("checkFirebaseDeeplink. onSuccess. pendingDynamicLinkData is null");
                            presenter.showFirstScreen(false);
                            return;
                        }

                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        Timber.d("checkFirebaseDeeplink. onSuccess. deepLink = " + deepLink);
                        // Only a link with the expected suffix switches to V2, and that choice is
                        // saved so it survives restarts. A null link or any other link keeps the
                        // classic flow.
                        if (deepLink != null && deepLink.toString().endsWith("brand.example/testAndroid")) {
                            SettingsHelper.getSharedPreferencesEditor().putBoolean("is_splash_v2", true).apply();
                            presenter.showFirstScreen(true);
                        } else {
                            presenter.showFirstScreen(false);
                        }
                    })
                    .addOnFailureListener(this, e -> {
                        Timber.d("checkFirebaseDeeplink. onFailure = " + e.getMessage());
                        // Lookup errors fall back to the classic flow, so each outcome ends in a
                        // showFirstScreen call.
                        presenter.showFirstScreen(false);
                    });
        }

    }

    private void initResources() {
        marginXXSmall = getResources().getDimensionPixelOffset(R.dimen.margin_xxsmall);
        activeBGColor = ContextCompat.getColor(this, R.color.white);
        nonActiveBGColor = ContextCompat.getColor(this, R.color.splash_clider_icon_non_active);
    }

    private void initViewPager() {
        slider.setVisibility(View.VISIBLE);
        // The fourth indicator is hidden when the V2 flag is set, since that adapter has only
        // three pages.
        sliderIcon4.setVisibility(isSplashV2 ? View.GONE : View.VISIBLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // empty stub
            }

            @Override
            public void onPageSelected(final int position) {
                // only updating icons
                updateBottomSlider(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // empty stub
            }
        });
    }

    private void updateBottomSlider(final int currentPosition) {
        // All four indicators are reset first so only the selected one stands out, and a position
        // beyond 3 leaves all of them inactive. For example, selecting position 2 resets icons 1
        // to 4 and then highlights icon 3.
        disableBottomSliders();

        switch (currentPosition) {
            case 0: {
                enableSlider(sliderIcon1);
                break;
            }
            case 1: {
                enableSlider(sliderIcon2);
                break;
            }
            case 2: {
                enableSlider(sliderIcon3);
                break;
            }
            case 3: {
                enableSlider(sliderIcon4);
                break;
            }
            default:
                break;
        }
    }

    private void enableSlider(final ImageView sliderIcon) {
        // The cast needs each icon's parent to be a FrameLayout, otherwise it throws
        // ClassCastException. Zero margins and white mark the active indicator.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sliderIcon.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        sliderIcon.setLayoutParams(params);
        sliderIcon.setBackgroundColor(activeBGColor);
    }

    private void disableBottomSliders() {
        disableSlider(sliderIcon1);
        disableSlider(sliderIcon2);
        disableSlider(sliderIcon3);
        disableSlider(sliderIcon4);
    }

    private void disableSlider(final ImageView sliderIcon) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sliderIcon.getLayoutParams();
        // Inactive icons get the small margin on every side and the inactive color.
        // setLayoutParams is called so the changed margins are applied.
        params.setMargins(marginXXSmall, marginXXSmall, marginXXSmall, marginXXSmall);
        sliderIcon.setLayoutParams(params);
        sliderIcon.setBackgroundColor(nonActiveBGColor);
    }


    @Override
    public void finish() {
        super.finish();
        Timber.d("finish");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }
}
