/*
 * Gives the info fragment base class three title strings and three description strings, as
 * resource IDs whose positions match (title 1 with description 1).
 */
package com.zalrovex.vpn.screens.onboard;

import com.zalrovex.vpn.screens.base_onboard.view.BaseInfoFragment;

import free.snowd.vpn.R;

public abstract class OnboardInfoFragment extends BaseInfoFragment {

    @Override
    protected int[] getTitles() {
        // A new array is built on every call, so a caller may change the returned array without
        // affecting later calls.
        return new int[]{
                R.string.subscribe_onboard_title_1_abtest,
                R.string.subscribe_onboard_title_2_abtest,
                R.string.subscribe_onboard_title_3_abtest
        };
    }

    @Override
    protected int[] getDescriptions() {
        return new int[]{
                R.string.subscribe_onboard_description_1_abtest,
                R.string.subscribe_onboard_description_2_abtest,
                R.string.subscribe_onboard_description_3_abtest
        };
    }
}
