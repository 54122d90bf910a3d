/*
 * Fits SingleSubscribePresenter to SubscribeView screens. It forwards paid-purchase analytics to
 * the view and takes the subscription name from the trial info's test name field.
 */
package com.zalrovex.vpn.screens.subscribe.presenter;

import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.screens.base_subscribe.presenter.SingleSubscribePresenter;
import com.zalrovex.vpn.screens.subscribe.view.SubscribeView;

public class SubscribePresenter extends SingleSubscribePresenter<SubscribeView> {

    @Override
    protected void postAnalyticsPayedEvent(String sku, String purchaseToken, String email) {
        // The sku, purchase token and email are dropped. Only the view's no-argument hook runs,
        // sent through the view state.
        getViewState().postAnalyticsPayedEvent();
    }

    @Override
    protected String getSubscriptionName(TrialInfoEntity purchase) {
        // Reads getNameTest rather than any other name on the entity. A null purchase throws here.
        return purchase.getNameTest();
    }
}
