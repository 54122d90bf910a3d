/*
 * Reuses the shared last-subscribe presenter logic for this screen, naming the subscription from
 * the name carried in the trial info.
 */
package com.zalrovex.vpn.screens.onboard;

import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.screens.base_subscribe.presenter.LastSubscribePresenter;

public class LastOnboardPresenter extends LastSubscribePresenter<OnboardLastView> {

    @Override
    protected String getSubscriptionName(TrialInfoEntity info) {
        return info.getName();
    }
}
