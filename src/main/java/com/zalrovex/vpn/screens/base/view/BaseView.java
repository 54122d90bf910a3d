/*
 * Commands shared by every MVP view. Each command carries a Moxy state strategy that decides
 * whether a view attaching later replays it. Progress commands are stored in the view state.
 * Toasts, errors and URLs use SkipStrategy and are lost if no view is attached. Navigation,
 * finishing, keyboard hiding and reauthorization are delivered once only.
 */
package com.zalrovex.vpn.screens.base.view;

import android.content.Intent;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

public interface BaseView extends MvpView {

    /**
     * With AddToEndSingle, only the latest call of this command is kept, so a recreated view gets
     * the current progress state back.
     */
    @StateStrategyType(AddToEndSingleStrategy.class)
    void showProgress(boolean cancelable);

    @StateStrategyType(AddToEndSingleStrategy.class)
    void hideProgress();

    @StateStrategyType(SkipStrategy.class)
    void showToastShort(String message);

    @StateStrategyType(SkipStrategy.class)
    void showToastShort(int message);

    @StateStrategyType(SkipStrategy.class)
    void showToastLong(String message);

    @StateStrategyType(SkipStrategy.class)
    void showToastLong(int message);

    /**
     * OneExecution keeps a rotation or view recreation from starting the same activity twice.
     */
    @StateStrategyType(OneExecutionStateStrategy.class)
    void openActivity(Intent intent);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void openActivity(Intent intent, boolean clearTask);

    @StateStrategyType(SkipStrategy.class)
    void showUnknownError();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void finish();

    @StateStrategyType(SkipStrategy.class)
    void showNoInternetConnectionError();

    /**
     * SkipStrategy drops this call when no view is attached, so a URL requested while the screen
     * is gone is never opened.
     */
    @StateStrategyType(SkipStrategy.class)
    void openUrl(String url);

    @StateStrategyType(OneExecutionStateStrategy.class)
    void hideSoftKeyboard();

    @StateStrategyType(OneExecutionStateStrategy.class)
    void reauthorize(ReauthorizeHelper.UpdateTokenListener updateTokenListener);

}
