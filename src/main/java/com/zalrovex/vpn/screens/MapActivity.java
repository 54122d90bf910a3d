/*
 * Map start screen that routes the user according to UserUtils.isPremiumUser and
 * UserUtils.isAuthorizingUser. onCreate binds the views with ButterKnife, records in
 * SettingsHelper that the main screen has a map, and moves straight on to MainActivityNew when
 * both checks pass. The MapView listener and the header buttons open sign-in, sign-up, the
 * LastSplashActivity paywall or settings for a result. onActivityResult refreshes the header and
 * checks the user state again to decide whether to move on.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.view.MapView;
import com.zalrovex.vpn.view.MapViewListener;

import free.snowd.vpn.R;

import timber.log.Timber;

public class MapActivity extends AppCompatActivity {
    /**
     * The four request codes let onActivityResult tell the child screens apart, so they must stay
     * distinct.
     */
    private static final int SIGN_IN_REQUEST_CODE = 11111;
    private static final int SIGN_UP_REQUEST_CODE = 11112;
    private static final int GO_TO_PREMIUM_REQUEST_CODE = 11114;
    private static final int SETTINGS_REQUEST_CODE = 11115;

    @BindView(R.id.menu_btn)
    ImageView menuBtn;
    @BindView(R.id.go_premium_btn)
    FrameLayout goPremiumBtn;
    @BindView(R.id.map_view)
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Must run before mapView or the header buttons are touched below, since ButterKnife fills
        // those fields here.
        ButterKnife.bind(this);
        SettingsHelper.setMainScreenHasMap(ZalrovexVpnApplication.getContext(), true);

        // finish() does not end onCreate, so the observer, listener and header setup below still
        // run in this case.
        if (UserUtils.isPremiumUser() && UserUtils.isAuthorizingUser()) {
            showMainActivity();
        }
        // MapView receives this activity's lifecycle events as an observer.
        getLifecycle().addObserver(mapView);
        mapView.setMapViewListener(mapViewListener);
        checkHeaderVisibility();
    }

    /**
     * Field initializer, so the listener already exists when onCreate hands it to mapView. Each
     * override calls the MapViewListener version before its own handling.
     */
    private MapViewListener mapViewListener = new MapViewListener() {
        @Override
        public void onPickPlanClick() {
            super.onPickPlanClick();
            onGoPremiumClick();
        }

        @Override
        public void onSignInBtnClick() {
            super.onSignInBtnClick();
            Intent intent = new Intent(MapActivity.this, SignInActivity.class);
            // Marks the launch as coming from this screen; the result comes back under
            // SIGN_IN_REQUEST_CODE.
            intent.putExtra("return_result_to_map_activity", true);
            startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
        }

        @Override
        public void onSignUpBtnClick() {
            super.onSignUpBtnClick();
            Intent intent = new Intent(MapActivity.this, SignUpActivity.class);
            intent.putExtra("return_result_to_map_activity", true);
            startActivityForResult(intent, SIGN_UP_REQUEST_CODE);
        }

        @Override
        public void onConnectBtnClick() {
            super.onConnectBtnClick();
            // Checks run in order: authorizing users go to the paywall, otherwise premium users go
            // to the main screen, and the rest take the sign-up path. For example, a user who is
            // neither authorizing nor premium sends "map_try_connect" to both analytics services
            // and then gets SignUpActivity.
            if (UserUtils.isAuthorizingUser()) {
                Timber.d("onConnectBtnClick. токен null. открываем регистрацию");
                onGoPremiumClick();
                return;
            }

            if (UserUtils.isPremiumUser()) {
                Timber.d("onConnectBtnClick. это премиум юзер. открываем главный экран");
                showMainActivity();
            } else {
                Timber.d("onConnectBtnClick. это free юзер. открываем экран подписки");
                AnalyticUtils.sendAmplitudeTrigger("map_try_connect");
                AnalyticUtils.sendAppsflyerTrigger("map_try_connect");
                onSignUpBtnClick();
            }
        }
    };

    /**
     * Also reached from the listener's pick-plan and connect paths. The paywall result comes back
     * under GO_TO_PREMIUM_REQUEST_CODE.
     */
    @OnClick(R.id.go_premium_btn)
    public void onGoPremiumClick() {
        Timber.d("onGoToPremiumClick");
        AnalyticUtils.sendAmplitudeTrigger("map_choose_plan");
        AnalyticUtils.sendAppsflyerTrigger("map_choose_plan");
        startActivityForResult(new Intent(this, LastSplashActivity.class), GO_TO_PREMIUM_REQUEST_CODE);
    }

    @OnClick(R.id.menu_btn)
    public void onMenuBtnClick() {
        Timber.d("onMenuBtnClick");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    /**
     * Finishing removes the map from the back stack, so back from MainActivityNew does not return
     * here.
     */
    private void showMainActivity() {
        startActivity(new Intent(this, MainActivityNew.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult. resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, including unknown ones, because a child screen may have
        // changed the authorization state the header depends on.
        checkHeaderVisibility();
        switch (requestCode) {
            case SIGN_IN_REQUEST_CODE:
                Timber.d("onActivityResult. SIGN_IN_REQUEST_CODE");
                // resultCode is not read; only the current user state decides. Premium and
                // authorizing opens the main screen, while authorizing alone clears the map pin
                // selection.
                if (UserUtils.isPremiumUser() && UserUtils.isAuthorizingUser()) {
                    showMainActivity();
                } else if (UserUtils.isAuthorizingUser()) {
                    mapView.clearPinSelection();
                }
                break;
            case SIGN_UP_REQUEST_CODE:
                Timber.d("onActivityResult. SIGN_UP_REQUEST_CODE");
                if (UserUtils.isPremiumUser() && UserUtils.isAuthorizingUser()) {
                    showMainActivity();
                } else if (UserUtils.isAuthorizingUser()) {
                    mapView.clearPinSelection();
                }
                break;
            case GO_TO_PREMIUM_REQUEST_CODE:
                Timber.d("onActivityResult. GO_TO_PREMIUM_REQUEST_CODE");
                // Here being premium is enough, without the authorization check used after sign-in
                // or sign-up.
                if (UserUtils.isPremiumUser()) {
                    showMainActivity();
                }
                break;
            case SETTINGS_REQUEST_CODE:
                Timber.d("onActivityResult. SETTINGS_REQUEST_CODE");
                if (UserUtils.isPremiumUser()) {
                    showMainActivity();
                }
                break;
        }
    }

    /**
     * The two header buttons are always opposite: an authorizing user sees the menu button and not
     * the premium button, and every other user sees the reverse.
     */
    private void checkHeaderVisibility() {
        goPremiumBtn.setVisibility(UserUtils.isAuthorizingUser()
                ? View.GONE
                : View.VISIBLE);
        menuBtn.setVisibility(UserUtils.isAuthorizingUser()
                ? View.VISIBLE
                : View.GONE);
    }
}
