/*
 * Gives Moxy a new FeedBackView$$State for FeedBackPresenter; the presenter's getViewState()
 * returns that object and forwards its calls to views.
 */
package com.zalrovex.vpn.screens.feedback;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;

public class FeedBackPresenter$$ViewStateProvider extends ViewStateProvider {
    public FeedBackPresenter$$ViewStateProvider() {
    }

    public MvpViewState<? extends MvpView> getViewState() {
        return new FeedBackView$$State();
    }
}
