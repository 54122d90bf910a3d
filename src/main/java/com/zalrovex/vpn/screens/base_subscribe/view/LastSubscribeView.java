/*
 * Declares the subscription screen's own view calls on top of BaseView and gives each a state
 * strategy, which the view state's commands repeat: AddToEndSingle for values the screen must show
 * again after re-attaching, Skip for one-off messages, and OneExecution for starting a purchase
 * exactly once.
 */
package com.zalrovex.vpn.screens.base_subscribe.view;

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;
import com.zalrovex.vpn.screens.base.view.BaseView;

import java.util.Set;

public interface LastSubscribeView extends BaseView {

    @StateStrategyType(AddToEndSingleStrategy.class)
    void setCloseBtnVisibility(int visible);

    @StateStrategyType(SkipStrategy.class)
    void showNoPricesError();

    @StateStrategyType(SkipStrategy.class)
    void showNoPurchasesFound();

    @StateStrategyType(AddToEndSingleStrategy.class)
    void fillFreePrice(String symbol, String price);

    @StateStrategyType(AddToEndSingleStrategy.class)
    void initCheckout();

    @StateStrategyType(AddToEndSingleStrategy.class)
    void loadPrice(Set<String> listSku);

    /**
     * OneExecution keeps a purchase requested while detached queued until a view runs it, then
     * drops it.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void makePurchase(String freePlanSku);

    @StateStrategyType(AddToEndSingleStrategy.class)
    void setLoadingVisibility(boolean isVisible);

}
