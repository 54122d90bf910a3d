/*
 * Tells the MVP library which view state to build for LastOnboardPresenter: each getViewState call
 * returns a fresh OnboardLastView$$State.
 */
package com.zalrovex.vpn.screens.onboard;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;

public class LastOnboardPresenter$$ViewStateProvider extends ViewStateProvider
{
    @Override
    public MvpViewState<? extends MvpView> getViewState()
    {
        return new OnboardLastView$$State();
    }
}
