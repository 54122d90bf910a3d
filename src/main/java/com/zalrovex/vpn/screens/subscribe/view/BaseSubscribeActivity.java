/*
 * Shared base for the numbered subscribe screens. Moxy injects a SubscribePresenter, which
 * getPresenter hands to the generic subscribe activity. The class also supplies the abtest
 * variants of the no-prices, no-purchases and trial-price strings.
 */
package com.zalrovex.vpn.screens.subscribe.view;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.zalrovex.vpn.screens.base_subscribe.presenter.SingleSubscribePresenter;
import com.zalrovex.vpn.screens.subscribe.presenter.SubscribePresenter;

import free.snowd.vpn.R;

public abstract class BaseSubscribeActivity extends com.zalrovex.vpn.screens.base_subscribe.view.BaseSubscribeActivity implements SubscribeView {

    /**
     * Package-private so the generated binder in this package can assign it. It is null until Moxy
     * binds it.
     */
    @InjectPresenter
    SubscribePresenter presenter;

    @Override
    protected SingleSubscribePresenter getPresenter() {
        return presenter;
    }

    @Override
    protected String getNoPricesError() {
        // Each string getter reads its resource on every call, so it needs the activity's live
        // Resources.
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
