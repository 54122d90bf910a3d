/*
 * Supplies the Moxy view state for SubscribePresenter. getViewState builds a SubscribeView$$State,
 * which commands to the view go through.
 */
package com.zalrovex.vpn.screens.subscribe.presenter;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.zalrovex.vpn.screens.subscribe.view.SubscribeView$$State;

public class SubscribePresenter$$ViewStateProvider extends ViewStateProvider
{
  public MvpViewState<? extends MvpView> getViewState()
  {
    // A new instance on every call, so each caller gets its own state object.
    return new SubscribeView$$State();
  }
}
