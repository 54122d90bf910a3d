/*
 * Specializes the shared single-subscribe presenter for the premium plan: the plan name comes from
 * the trial info's premium field, and a completed purchase sends only a real-purchase analytics
 * trigger, ignoring the sku, token and email.
 */
package com.zalrovex.vpn.screens.premium_subscribe.presenter;

import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.screens.base_subscribe.presenter.SingleSubscribePresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.SingleSubscribeView;
import com.zalrovex.vpn.utils.AnalyticUtils;

public class PremiumSubscribePresenter extends SingleSubscribePresenter<SingleSubscribeView> {
    @Override
    protected String getSubscriptionName(TrialInfoEntity trialInfo) {
        return trialInfo.getNamePremium();
    }

    @Override
    protected void postAnalyticsPayedEvent(String sku, String purchaseToken, String email) {
        AnalyticUtils.sendTriggerForRealPurchase(getContext());
    }
}
