/*
 * Records each call a presenter makes on the subscribe screen's view as a command object and
 * forwards it to every attached view, so that a view attaching later can be brought up to date by
 * replaying the queued commands through their apply methods. Every public method follows the same
 * order: build the command, let mViewCommands file it by its strategy, return early when no view
 * is attached, otherwise call the method on each view, then let mViewCommands finish the command.
 * The strategy given to each command's constructor decides what stays queued:
 * AddToEndSingleStrategy keeps only the latest command of that kind, OneExecutionStateStrategy
 * keeps a command until it has run once, and SkipStrategy never queues it.
 */
package com.zalrovex.vpn.screens.subscribe.view;

import android.content.Intent;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import java.util.Set;

/**
 * Implements SubscribeView itself so a presenter can treat it as its view; the inherited mViews is
 * the set of attached views and mViewCommands the queue that is replayed to a view when it
 * attaches.
 */
public class SubscribeView$$State extends MvpViewState<SubscribeView> implements SubscribeView {
    @Override
    public void showRegistrationScreen() {
        SubscribeView$$State.ShowRegistrationScreenCommand command = new SubscribeView$$State.ShowRegistrationScreenCommand();
        // beforeApply comes before the attached-view check so the call is recorded even when
        // nothing is attached; for this one-execution command that means it is queued and waits
        // for the next view.
        mViewCommands.beforeApply(command);
        // With no view attached, whether the set is null or empty, the method stops here and
        // afterApply is skipped, which is what leaves a one-execution command pending for replay.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        // Attached views get the call directly; the command's apply method is used only when the
        // queue replays to a newly attached view.
        for (SubscribeView view : mViews) {
            view.showRegistrationScreen();
        }

        // After delivery, afterApply lets OneExecutionStateStrategy drop the command, so a view
        // that detaches and reattaches is not sent to registration a second time.
        mViewCommands.afterApply(command);
    }

    /**
     * Replay form of showRegistrationScreen, applied by the queue to a view that attaches while
     * the command is still pending.
     */
    public class ShowRegistrationScreenCommand extends ViewCommand<SubscribeView> {
        ShowRegistrationScreenCommand() {
            super("showRegistrationScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showRegistrationScreen();
        }
    }

    @Override
    public void showMainScreen() {
        SubscribeView$$State.ShowMainScreenCommand command = new SubscribeView$$State.ShowMainScreenCommand();
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showMainScreen();
        }

        // As with registration, this removes the delivered one-execution command so the move to
        // the main screen is not repeated on reattach.
        mViewCommands.afterApply(command);
    }

    public class ShowMainScreenCommand extends ViewCommand<SubscribeView> {
        ShowMainScreenCommand() {
            // A call made while detached survives until a view attaches and receives it, then is
            // removed.
            super("showMainScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showMainScreen();
        }
    }

    @Override
    public void setCloseBtnVisibility(int visible) {
        SubscribeView$$State.SetCloseBtnVisibilityCommand command = new SubscribeView$$State.SetCloseBtnVisibilityCommand(visible);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.setCloseBtnVisibility(visible);
        }

        mViewCommands.afterApply(command);
    }

    public class SetCloseBtnVisibilityCommand extends ViewCommand<SubscribeView> {
        /**
         * Kept on the command so a replay passes the same value the presenter sent.
         */
        public final int visible;

        SetCloseBtnVisibilityCommand(int visible) {
            // Example: calls with VISIBLE and then GONE leave only the GONE command queued, since
            // AddToEndSingleStrategy replaces the earlier one; an attaching view then receives
            // just GONE. The command also stays after delivery, so every reattach re-applies the
            // last value.
            super("setCloseBtnVisibility", AddToEndSingleStrategy.class);
            this.visible = visible;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.setCloseBtnVisibility(visible);
        }
    }

    @Override
    public void showNoPricesError() {
        SubscribeView$$State.ShowNoPricesErrorCommand command = new SubscribeView$$State.ShowNoPricesErrorCommand();
        mViewCommands.beforeApply(command);
        // For a skip command this early return means the error is lost: beforeApply did not queue
        // it, so no later view ever shows it.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showNoPricesError();
        }

        mViewCommands.afterApply(command);
    }

    public class ShowNoPricesErrorCommand extends ViewCommand<SubscribeView> {
        ShowNoPricesErrorCommand() {
            // SkipStrategy keeps nothing in the queue, so a reattached view never repeats this
            // error.
            super("showNoPricesError", SkipStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showNoPricesError();
        }
    }

    @Override
    public void showNoPurchasesFound() {
        SubscribeView$$State.ShowNoPurchasesFoundCommand command = new SubscribeView$$State.ShowNoPurchasesFoundCommand();
        mViewCommands.beforeApply(command);
        // As with the prices error, a call made while detached is dropped here rather than shown
        // later.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showNoPurchasesFound();
        }

        mViewCommands.afterApply(command);
    }

    public class ShowNoPurchasesFoundCommand extends ViewCommand<SubscribeView> {
        ShowNoPurchasesFoundCommand() {
            // Not queued, so the message appears only on views attached at the moment of the call.
            super("showNoPurchasesFound", SkipStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showNoPurchasesFound();
        }
    }

    @Override
    public void fillFreePrice(String symbol, String price) {
        SubscribeView$$State.FillFreePriceCommand command = new SubscribeView$$State.FillFreePriceCommand(symbol, price);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.fillFreePrice(symbol, price);
        }

        mViewCommands.afterApply(command);
    }

    public class FillFreePriceCommand extends ViewCommand<SubscribeView> {
        /**
         * symbol and price are stored together so a replay shows a matching pair.
         */
        public final String symbol;
        public final String price;

        FillFreePriceCommand(String symbol, String price) {
            // Only the newest symbol and price pair stays queued; after several updates a
            // reattached view receives just the latest, not each one in turn.
            super("fillFreePrice", AddToEndSingleStrategy.class);
            this.symbol = symbol;
            this.price = price;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.fillFreePrice(symbol, price);
        }
    }

    @Override
    public void initCheckout() {
        SubscribeView$$State.InitCheckoutCommand command = new SubscribeView$$State.InitCheckoutCommand();
        mViewCommands.beforeApply(command);
        // With no view attached the command still sits in the queue from beforeApply and will run
        // when a view attaches.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.initCheckout();
        }

        mViewCommands.afterApply(command);
    }

    public class InitCheckoutCommand extends ViewCommand<SubscribeView> {
        InitCheckoutCommand() {
            // Stays queued after delivery, so each newly attached view receives initCheckout again
            // on attach.
            super("initCheckout", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.initCheckout();
        }
    }

    @Override
    public void loadPrice(Set<String> listSku) {
        SubscribeView$$State.LoadPriceCommand command = new SubscribeView$$State.LoadPriceCommand(listSku);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.loadPrice(listSku);
        }

        mViewCommands.afterApply(command);
    }

    public class LoadPriceCommand extends ViewCommand<SubscribeView> {
        /**
         * Holds the caller's set reference, with no copy made here, so a replay passes whatever
         * that set contains at replay time.
         */
        public final Set<String> listSku;

        LoadPriceCommand(Set<String> listSku) {
            // Like initCheckout, the latest loadPrice request is re-applied on each attach, after
            // any commands queued before it.
            super("loadPrice", AddToEndSingleStrategy.class);
            this.listSku = listSku;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.loadPrice(listSku);
        }
    }

    @Override
    public void makePurchase(String freePlanSku) {
        // A purchase requested while no view is attached is kept and started on the next attached
        // view.
        SubscribeView$$State.MakePurchaseCommand command = new SubscribeView$$State.MakePurchaseCommand(freePlanSku);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.makePurchase(freePlanSku);
        }

        mViewCommands.afterApply(command);
    }

    public class MakePurchaseCommand extends ViewCommand<SubscribeView> {
        public final String freePlanSku;

        MakePurchaseCommand(String freePlanSku) {
            // One execution: once delivered the command is removed, so reattaching does not start
            // the same purchase twice.
            super("makePurchase", OneExecutionStateStrategy.class);
            this.freePlanSku = freePlanSku;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.makePurchase(freePlanSku);
        }
    }

    @Override
    public void setLoadingVisibility(boolean isVisible) {
        // Example: setLoadingVisibility(true) followed by setLoadingVisibility(false) leaves only
        // the false command queued, so an attaching view ends with loading hidden.
        SubscribeView$$State.SetLoadingVisibilityCommand command = new SubscribeView$$State.SetLoadingVisibilityCommand(isVisible);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.setLoadingVisibility(isVisible);
        }

        mViewCommands.afterApply(command);
    }

    public class SetLoadingVisibilityCommand extends ViewCommand<SubscribeView> {
        /**
         * Stored so replay restores the last requested visibility.
         */
        public final boolean isVisible;

        SetLoadingVisibilityCommand(boolean isVisible) {
            super("setLoadingVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.setLoadingVisibility(isVisible);
        }
    }

    @Override
    public void showProgress(boolean isCancelable) {
        SubscribeView$$State.ShowProgressCommand command = new SubscribeView$$State.ShowProgressCommand(isCancelable);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showProgress(isCancelable);
        }

        mViewCommands.afterApply(command);
    }

    public class ShowProgressCommand extends ViewCommand<SubscribeView> {
        /**
         * Stored so a replayed progress dialog keeps the same cancelability.
         */
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable) {
            // showProgress and hideProgress are different command kinds, so both can sit in the
            // queue and replay in their queued order.
            super("showProgress", AddToEndSingleStrategy.class);
            this.isCancelable = isCancelable;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showProgress(isCancelable);
        }
    }

    @Override
    public void hideProgress() {
        SubscribeView$$State.HideProgressCommand command = new SubscribeView$$State.HideProgressCommand();
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.hideProgress();
        }

        mViewCommands.afterApply(command);
    }

    public class HideProgressCommand extends ViewCommand<SubscribeView> {
        HideProgressCommand() {
            // Example: show, hide, show in that order leaves hide then show queued, because the
            // second showProgress replaces the first and goes to the end; replay then ends with
            // progress shown.
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.hideProgress();
        }
    }

    @Override
    public void showToastShort(String message) {
        SubscribeView$$State.ShowToastShortCommand command = new SubscribeView$$State.ShowToastShortCommand(message);
        mViewCommands.beforeApply(command);
        // Toasts use SkipStrategy, so one requested while no view is attached is never shown, and
        // reattaching does not repeat an earlier one.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showToastShort(message);
        }

        mViewCommands.afterApply(command);
    }

    public class ShowToastShortCommand extends ViewCommand<SubscribeView> {
        public final String message;

        ShowToastShortCommand(String message) {
            super("showToastShort", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showToastShort(message);
        }
    }

    @Override
    public void showToastShort(int stringResId) {
        SubscribeView$$State.ShowToastShort1Command command = new SubscribeView$$State.ShowToastShort1Command(stringResId);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showToastShort(stringResId);
        }

        mViewCommands.afterApply(command);
    }

    /**
     * Separate command class for the int overload, carrying the string resource id instead of
     * text.
     */
    public class ShowToastShort1Command extends ViewCommand<SubscribeView> {
        public final int stringResId;

        ShowToastShort1Command(int stringResId) {
            // Uses the same tag as the String form; with SkipStrategy nothing is queued either
            // way.
            super("showToastShort", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showToastShort(stringResId);
        }
    }

    @Override
    public void showToastLong(String message) {
        SubscribeView$$State.ShowToastLongCommand command = new SubscribeView$$State.ShowToastLongCommand(message);
        mViewCommands.beforeApply(command);
        // Dropped, not deferred, when no view is attached, like the short toasts.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showToastLong(message);
        }

        mViewCommands.afterApply(command);
    }

    public class ShowToastLongCommand extends ViewCommand<SubscribeView> {
        public final String message;

        ShowToastLongCommand(String message) {
            super("showToastLong", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showToastLong(message);
        }
    }

    @Override
    public void showToastLong(int stringResId) {
        SubscribeView$$State.ShowToastLong1Command command = new SubscribeView$$State.ShowToastLong1Command(stringResId);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showToastLong(stringResId);
        }

        mViewCommands.afterApply(command);
    }

    public class ShowToastLong1Command extends ViewCommand<SubscribeView> {
        public final int stringResId;

        ShowToastLong1Command(int stringResId) {
            // Same tag as the String form of showToastLong; neither overload is queued.
            super("showToastLong", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showToastLong(stringResId);
        }
    }

    @Override
    public void openActivity(Intent intent) {
        // The Intent is held by this command while it is pending, until a view receives it once.
        SubscribeView$$State.OpenActivityCommand command = new SubscribeView$$State.OpenActivityCommand(intent);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.openActivity(intent);
        }

        mViewCommands.afterApply(command);
    }

    public class OpenActivityCommand extends ViewCommand<SubscribeView> {
        public final Intent intent;

        OpenActivityCommand(Intent intent) {
            // One execution: an activity requested while detached starts on the next attached
            // view, and a delivered request is not started again on reattach.
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.openActivity(intent);
        }
    }

    @Override
    public void openActivity(Intent intent, boolean clearBackStack) {
        SubscribeView$$State.OpenActivity1Command command = new SubscribeView$$State.OpenActivity1Command(intent, clearBackStack);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.openActivity(intent, clearBackStack);
        }

        mViewCommands.afterApply(command);
    }

    public class OpenActivity1Command extends ViewCommand<SubscribeView> {
        public final Intent intent;
        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent, boolean clearBackStack) {
            // Shares the openActivity tag with the single-argument form; OneExecutionStateStrategy
            // queues each call on its own, so pending calls of either overload keep their own
            // arguments.
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.openActivity(intent, clearBackStack);
        }
    }

    @Override
    public void showUnknownError() {
        SubscribeView$$State.ShowUnknownErrorCommand command = new SubscribeView$$State.ShowUnknownErrorCommand();
        mViewCommands.beforeApply(command);
        // A skip command, so an unknown error raised while detached is never shown.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showUnknownError();
        }

        mViewCommands.afterApply(command);
    }

    public class ShowUnknownErrorCommand extends ViewCommand<SubscribeView> {
        ShowUnknownErrorCommand() {
            super("showUnknownError", SkipStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showUnknownError();
        }
    }

    @Override
    public void finish() {
        SubscribeView$$State.FinishCommand command = new SubscribeView$$State.FinishCommand();
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.finish();
        }

        mViewCommands.afterApply(command);
    }

    public class FinishCommand extends ViewCommand<SubscribeView> {
        FinishCommand() {
            // A finish requested while detached stays queued and runs when a view next attaches;
            // once run it is removed.
            super("finish", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.finish();
        }
    }

    @Override
    public void showNoInternetConnectionError() {
        SubscribeView$$State.ShowNoInternetConnectionErrorCommand command = new SubscribeView$$State.ShowNoInternetConnectionErrorCommand();
        mViewCommands.beforeApply(command);
        // Dropped when no view is attached, like the other error messages.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.showNoInternetConnectionError();
        }

        mViewCommands.afterApply(command);
    }

    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<SubscribeView> {
        ShowNoInternetConnectionErrorCommand() {
            // SkipStrategy, so the connection error is not repeated when a view reattaches.
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.showNoInternetConnectionError();
        }
    }

    @Override
    public void openUrl(String url) {
        SubscribeView$$State.OpenUrlCommand command = new SubscribeView$$State.OpenUrlCommand(url);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.openUrl(url);
        }

        mViewCommands.afterApply(command);
    }

    public class OpenUrlCommand extends ViewCommand<SubscribeView> {
        /**
         * Stored only for the duration of this call, since SkipStrategy never queues the command.
         */
        public final String url;

        OpenUrlCommand(String url) {
            // A URL requested while no view is attached is dropped rather than opened later.
            super("openUrl", SkipStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.openUrl(url);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        SubscribeView$$State.HideSoftKeyboardCommand command = new SubscribeView$$State.HideSoftKeyboardCommand();
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.hideSoftKeyboard();
        }

        mViewCommands.afterApply(command);
    }

    public class HideSoftKeyboardCommand extends ViewCommand<SubscribeView> {
        HideSoftKeyboardCommand() {
            // One execution: a pending request reaches the next attached view once and is then
            // removed.
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.hideSoftKeyboard();
        }
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener) {
        SubscribeView$$State.ReauthorizeCommand command = new SubscribeView$$State.ReauthorizeCommand(listener);
        mViewCommands.beforeApply(command);
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.reauthorize(listener);
        }

        mViewCommands.afterApply(command);
    }

    public class ReauthorizeCommand extends ViewCommand<SubscribeView> {
        /**
         * The listener reference stays in the command until it has run once.
         */
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener) {
            // A reauthorization requested while detached still hands the same listener to the next
            // attached view, and is not run again on later reattaches.
            super("reauthorize", OneExecutionStateStrategy.class);
            this.listener = listener;
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.reauthorize(listener);
        }
    }

    @Override
    public void postAnalyticsPayedEvent() {
        SubscribeView$$State.PostAnalyticsPayedEventCommand command = new SubscribeView$$State.PostAnalyticsPayedEventCommand();
        mViewCommands.beforeApply(command);
        // Here the early return keeps the event queued, so it is posted when a view attaches.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SubscribeView view : mViews) {
            view.postAnalyticsPayedEvent();
        }

        mViewCommands.afterApply(command);
    }

    public class PostAnalyticsPayedEventCommand extends ViewCommand<SubscribeView> {
        PostAnalyticsPayedEventCommand() {
            // Runs once: delivered while attached it is removed at once, so reattaching never
            // posts the same event twice.
            super("postAnalyticsPayedEvent", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SubscribeView mvpView) {
            mvpView.postAnalyticsPayedEvent();
        }
    }
}
