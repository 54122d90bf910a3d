/*
 * Supplies the splash pager's pages to the base onboarding adapter: the first, second and third
 * hooks each build a new info fragment with index 0, 1 and 2, and the last hook builds a separate
 * closing fragment. Each call creates a fresh fragment, so nothing is cached here.
 */
package com.zalrovex.vpn.screens.splash.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;
import com.zalrovex.vpn.screens.splash.fragments.view.LastSplashFragment;
import com.zalrovex.vpn.screens.splash.fragments.view.SplashInfoFragment;

public class SplashAdapter extends OnboardAdapter {

    public SplashAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    protected Fragment getLastFragment() {
        return new LastSplashFragment();
    }


    @Override
    protected Fragment getThirdFragment() {
        return SplashInfoFragment.createInstance(2);
    }

    @Override
    protected Fragment getSecondFragment() {
        return SplashInfoFragment.createInstance(1);
    }

    @Override
    protected Fragment getFirstFragment() {
        return SplashInfoFragment.createInstance(0);
    }
}
