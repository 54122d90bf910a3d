/*
 * Adds three screen events to BaseView, each with SkipStrategy. FeedBackView$$State delivers them
 * only to views attached at the call and never replays them.
 */
package com.zalrovex.vpn.screens.feedback;

import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;
import com.zalrovex.vpn.screens.base.view.BaseView;

public interface FeedBackView extends BaseView {

    @StateStrategyType(SkipStrategy.class)
    void showFeedbackEmptyError();

    @StateStrategyType(SkipStrategy.class)
    void showInvalidEmailError();

    @StateStrategyType(SkipStrategy.class)
    void showSuccessMessage();
}
