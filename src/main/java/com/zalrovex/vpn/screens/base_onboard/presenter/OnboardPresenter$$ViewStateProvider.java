/*
 * Gives Moxy a new OnboardView$$State to buffer and replay view commands issued by
 * OnboardPresenter.
 */
package com.zalrovex.vpn.screens.base_onboard.presenter;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State;

public class OnboardPresenter$$ViewStateProvider extends ViewStateProvider {
  @Override
  public MvpViewState<? extends MvpView> getViewState() {
    return new OnboardView$$State();
  }
}
