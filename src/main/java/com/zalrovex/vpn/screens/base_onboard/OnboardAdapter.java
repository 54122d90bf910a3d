/*
 * Supplies the four pages of the onboarding pager: three info pages followed by a subscribe page.
 * Subclasses create the fragments, and getItem maps positions 0 to 3 to the matching factory
 * method. Any other position throws IllegalStateException. Other classes use the public position
 * constants to recognise pages.
 */
package com.zalrovex.vpn.screens.base_onboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class OnboardAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of positions handled in getItem; a larger count would make the pager
     * ask for a position that throws.
     */
    private static final int PAGES_COUNT = 4;

    public static final int FIRST_INFO_SCREEN = 0;
    public static final int SECOND_INFO_SCREEN = 1;
    public static final int THIRD_INFO_SCREEN = 2;
    public static final int LAST_SUBSCRIBE_SCREEN = 3;

    public OnboardAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case FIRST_INFO_SCREEN:
                return getFirstFragment();
            case SECOND_INFO_SCREEN:
                return getSecondFragment();
            case THIRD_INFO_SCREEN:
                return getThirdFragment();
            case LAST_SUBSCRIBE_SCREEN:
                return getLastFragment();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public int getCount() {
        return PAGES_COUNT;
    }

    protected abstract Fragment getFirstFragment();

    protected abstract Fragment getSecondFragment();

    protected abstract Fragment getThirdFragment();

    protected abstract Fragment getLastFragment();
}
