/*
 * Gives the subscribe fragment base class its texts for a missing price list, no previous
 * purchases and the trial plan price, each read from string resources when asked.
 */
package com.zalrovex.vpn.screens.onboard;

import com.zalrovex.vpn.screens.base_subscribe.view.BaseSubscribeFragment;

import free.snowd.vpn.R;

public abstract class OnboardLastFragment extends BaseSubscribeFragment implements OnboardLastView {

    @Override
    protected String getNoPricesError() {
        return getResources().getString(R.string.subscribe_no_prices_error_abtest);
    }

    @Override
    protected String getNotHavePurchases() {
        return getResources().getString(R.string.subscribe_not_have_purchases_abtest);
    }

    @Override
    protected String getTrialPlanPrice() {
        return getResources().getString(R.string.subscribe_trial_plan_price_abtest);
    }
}
