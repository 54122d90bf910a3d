/*
 * Hosts a LastSplashFragment and turns the fragment's close, payment and restore callbacks into a
 * result for whichever screen started this activity. onCreate puts the fragment into
 * R.id.container and keeps a reference to it. The two listener getters build new anonymous objects
 * on each call. The info listener only logs or does nothing, while the last-splash listener
 * finishes with RESULT_CANCELED on close and RESULT_OK after a payment or a restore. Activity
 * results are passed on to the kept fragment.
 */
package com.zalrovex.vpn.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrovex.vpn.screens.base.view.BaseActivityView;
import com.zalrovex.vpn.screens.base_onboard.view.IGetInfoListener;
import com.zalrovex.vpn.screens.base_onboard.view.IGetLastListener;
import com.zalrovex.vpn.screens.base_onboard.view.IInfoListener;
import com.zalrovex.vpn.screens.base_onboard.view.ILastListener;
import com.zalrovex.vpn.screens.splash.fragments.view.LastSplashFragment;
import com.zalrovex.vpn.utils.AnalyticUtils;

import free.snowd.vpn.R;

import timber.log.Timber;

public class LastSplashActivity extends BaseActivityView implements IGetInfoListener, IGetLastListener {
    private LastSplashFragment fragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_last_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so onActivityResult can forward results to this same instance.
        fragment = new LastSplashFragment();
        // replace removes whatever fragment is already in R.id.container; the class name doubles
        // as the fragment tag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, LastSplashFragment.class.getName())
                .commit();
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {

    }

    @Override
    public IInfoListener getSplashInfoListener() {
        return new IInfoListener() {
            @Override
            public void onNextBtnClicked(int screenType) {
                Timber.d("onNextBtnClicked");
            }

            @Override
            public void onLoginBtnClicked() {

            }
        };
    }

    @Override
    public ILastListener getLastSplashListener() {
        return new ILastListener() {
            @Override
            public void onCloseClicked(boolean forcestartOn) {
                Timber.d("onCloseClicked");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

            @Override
            public void onPayedSuccessfully() {
                Timber.d("onPayedSuccessfully");
                // The same event name goes to both analytics services before the result is set and
                // the activity closes.
                AnalyticUtils.sendAmplitudeTrigger("subscription_trial_map");
                AnalyticUtils.sendAppsflyerTrigger("subscription_trial_map");
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onActivePurchasesRestored() {
                Timber.d("onActivePurchasesRestored");
                // A restore is reported to the caller exactly like a fresh payment.
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult. resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only forwards once onCreate has created the fragment; before that the result reaches
        // only the base class.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
