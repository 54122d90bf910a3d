/*
 * Declares the onboarding screen's navigation and paging calls on top of the shared BaseView
 * contract. Each call is annotated with the strategy that decides whether it is replayed once,
 * kept as the latest state, or dropped for views that attach later.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;
import com.zalrovex.vpn.screens.base.view.BaseView;

public interface OnboardView extends BaseView {

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showMainScreen(boolean checkForceStart);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showSplashScreen(boolean isZalrovexV2);

    /**
     * Only the most recent page is kept for replay.
     */
    @StateStrategyType(AddToEndSingleStrategy.class)
    void setCurrentPage(int page);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showSignInScreen(boolean hasRegistrationBtn);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showRegistrationScreen();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPaymentDialog();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void showPromo3Day();

}
