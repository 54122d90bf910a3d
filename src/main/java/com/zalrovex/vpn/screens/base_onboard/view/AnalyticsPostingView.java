package com.zalrovex.vpn.screens.base_onboard.view;

import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;

/**
 * Views that report a successful payment. The event is not replayed when a view reattaches.
 */
public interface AnalyticsPostingView {
    //отправка события аналитики об успешной оплате, выполняется один раз
    @StateStrategyType(OneExecutionStateStrategy.class)
    void postAnalyticsPayedEvent();
}
