/*
 * Adds two screen-switch calls to LastSubscribeView, each marked one-shot so a queued switch runs
 * once on the next attached view.
 */
package com.zalrovex.vpn.screens.base_subscribe.view;

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

public interface SingleSubscribeView extends LastSubscribeView {
    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRegistrationScreen();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMainScreen();
}
