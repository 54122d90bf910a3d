/*
 * A three-page variant of the splash adapter that overrides the base paging to serve only the
 * indexed info fragments 0, 1 and 2, with no closing page. getCount and getItem must stay in step,
 * because any position outside the count reaches the throwing default branch.
 */
package com.zalrovex.vpn.screens.splash.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrovex.vpn.screens.base_onboard.OnboardAdapter;
import com.zalrovex.vpn.screens.splash.fragments.view.SplashInfoFragment;

public class SplashAdapterV2 extends OnboardAdapter {

    public SplashAdapterV2(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case 0:
                return getFirstFragment();
            case 1:
                return getSecondFragment();
            case 2:
                return getThirdFragment();
            default:
                // Positions above 2 fail loudly rather than returning a missing page.
                throw new IllegalStateException();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    protected Fragment getLastFragment() {
        // This variant has no closing page, and getItem here never calls this hook, so the null is
        // not handed out through paging.
        return null;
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
