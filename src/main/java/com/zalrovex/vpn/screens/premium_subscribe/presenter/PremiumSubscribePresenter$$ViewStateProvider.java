/*
 * Supplies the Moxy view state for the premium presenter by reusing the shared single-subscribe
 * view state, so commands sent to the view can be replayed.
 */
package com.zalrovex.vpn.screens.premium_subscribe.presenter;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.zalrovex.vpn.screens.base_subscribe.view.SingleSubscribeView$$State;

public class PremiumSubscribePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new SingleSubscribeView$$State();
    }
}
