/*
 * Splash-screen variant of the subscription presenter that changes one thing only: a subscription
 * is named by the trial entity's own name, and all other flow stays in LastSubscribePresenter.
 */
package com.zalrovex.vpn.screens.splash.fragments.presenter;

import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.screens.base_subscribe.presenter.LastSubscribePresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.LastSubscribeView;

public class LastSplashPresenter extends LastSubscribePresenter<LastSubscribeView> {


    @Override
    protected String getSubscriptionName(TrialInfoEntity trialInfoEntity) {
        return trialInfoEntity.getName();
    }
}
