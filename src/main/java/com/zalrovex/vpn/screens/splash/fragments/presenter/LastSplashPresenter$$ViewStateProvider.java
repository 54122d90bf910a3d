/*
 * Gives the Moxy framework the view state for LastSplashPresenter. Each call returns a new
 * LastSubscribeView$$State, which holds view commands and replays them to attached views.
 */
package com.zalrovex.vpn.screens.splash.fragments.presenter;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.zalrovex.vpn.screens.base_subscribe.view.LastSubscribeView$$State;

public class LastSplashPresenter$$ViewStateProvider extends ViewStateProvider {

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new LastSubscribeView$$State();
    }
}
