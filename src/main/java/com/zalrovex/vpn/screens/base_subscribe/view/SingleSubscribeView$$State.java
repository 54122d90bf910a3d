/*
 * Records each call made on the subscribe screen's view and forwards it to every attached view, so
 * a presenter can keep issuing calls while no view is attached. Each method wraps its arguments in
 * a command object and hands it to mViewCommands.beforeApply, where the command's strategy queues,
 * replaces or drops it. The method then calls the same method on each view in mViews and finally
 * calls afterApply. The nested command classes keep the arguments and replay the call through
 * apply when a view attaches and the queue is run against it.
 */
package com.zalrovex.vpn.screens.base_subscribe.view;

import android.content.Intent;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import java.util.Set;

/**
 * Implements the view interface itself, so the presenter talks to this object as its view; mViews
 * (the attached views) and mViewCommands (the command queue) are inherited from MvpViewState.
 */
public class SingleSubscribeView$$State extends MvpViewState<SingleSubscribeView> implements SingleSubscribeView {

    @Override
    public void showRegistrationScreen() {
        // The command is built before the view check, so the call is recorded even when no view
        // can receive it.
        ShowRegistrationScreenCommand showRegistrationScreenCommand = new ShowRegistrationScreenCommand();
        // beforeApply lets the strategy edit the queue; with OneExecutionStateStrategy the command
        // is appended, so it waits there for the next view that attaches.
        mViewCommands.beforeApply(showRegistrationScreenCommand);

        // With no views the method returns before afterApply, so a one-shot command stays queued
        // and runs once when a view attaches instead of being lost.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        // Attached views get the call directly, in the order mViews iterates them.
        for (SingleSubscribeView view : mViews) {
            view.showRegistrationScreen();
        }

        // afterApply runs only after delivery; for OneExecutionStateStrategy it removes the
        // command again, so a later reattach does not repeat this navigation.
        mViewCommands.afterApply(showRegistrationScreenCommand);
    }

    @Override
    public void showMainScreen() {
        // Same flow and same one-shot strategy as showRegistrationScreen, so a pending switch to
        // the main screen survives until a view attaches.
        ShowMainScreenCommand showMainScreenCommand = new ShowMainScreenCommand();
        mViewCommands.beforeApply(showMainScreenCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showMainScreen();
        }

        mViewCommands.afterApply(showMainScreenCommand);
    }

    @Override
    public void setCloseBtnVisibility(int visible) {
        // Under AddToEndSingleStrategy a newer visibility call replaces the older one in the
        // queue, so a view that reattaches gets only the latest value.
        SetCloseBtnVisibilityCommand setCloseBtnVisibilityCommand = new SetCloseBtnVisibilityCommand(visible);
        mViewCommands.beforeApply(setCloseBtnVisibilityCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.setCloseBtnVisibility(visible);
        }

        mViewCommands.afterApply(setCloseBtnVisibilityCommand);
    }

    @Override
    public void showNoPricesError() {
        // SkipStrategy keeps nothing in the queue, so with no view attached this error is dropped
        // and never shown later.
        ShowNoPricesErrorCommand showNoPricesErrorCommand = new ShowNoPricesErrorCommand();
        mViewCommands.beforeApply(showNoPricesErrorCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showNoPricesError();
        }

        mViewCommands.afterApply(showNoPricesErrorCommand);
    }

    @Override
    public void showNoPurchasesFound() {
        // Also skipped when no view is attached; a reattached view will not see this message.
        ShowNoPurchasesFoundCommand showNoPurchasesFoundCommand = new ShowNoPurchasesFoundCommand();
        mViewCommands.beforeApply(showNoPurchasesFoundCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showNoPurchasesFound();
        }

        mViewCommands.afterApply(showNoPurchasesFoundCommand);
    }

    @Override
    public void fillFreePrice(String symbol, String price) {
        // The queue keeps only the latest symbol and price pair, so a reattached view shows the
        // last price set rather than every earlier one.
        FillFreePriceCommand fillFreePriceCommand = new FillFreePriceCommand(symbol, price);
        mViewCommands.beforeApply(fillFreePriceCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.fillFreePrice(symbol, price);
        }

        mViewCommands.afterApply(fillFreePriceCommand);
    }

    @Override
    public void initCheckout() {
        // The command stays at the end of the queue after it runs, so each view that attaches
        // later, including a recreated one, runs initCheckout again on replay.
        InitCheckoutCommand initCheckoutCommand = new InitCheckoutCommand();
        mViewCommands.beforeApply(initCheckoutCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.initCheckout();
        }

        mViewCommands.afterApply(initCheckoutCommand);
    }

    @Override
    public void loadPrice(Set<String> listSku) {
        // The command keeps the same Set reference it is given, so a later replay passes whatever
        // that set holds at replay time.
        LoadPriceCommand loadPriceCommand = new LoadPriceCommand(listSku);
        mViewCommands.beforeApply(loadPriceCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.loadPrice(listSku);
        }

        mViewCommands.afterApply(loadPriceCommand);
    }

    @Override
    public void makePurchase(String freePlanSku) {
        // One-shot: a purchase requested with no view attached starts once on the next attach and
        // is then removed, so later reattaches do not start it again.
        MakePurchaseCommand makePurchaseCommand = new MakePurchaseCommand(freePlanSku);
        mViewCommands.beforeApply(makePurchaseCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.makePurchase(freePlanSku);
        }

        mViewCommands.afterApply(makePurchaseCommand);
    }

    @Override
    public void setLoadingVisibility(boolean isVisible) {
        // Only the latest loading flag stays queued; calling with true and then false leaves just
        // false for replay.
        SetLoadingVisibilityCommand setLoadingVisibilityCommand = new SetLoadingVisibilityCommand(isVisible);
        mViewCommands.beforeApply(setLoadingVisibilityCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.setLoadingVisibility(isVisible);
        }

        mViewCommands.afterApply(setLoadingVisibilityCommand);
    }

    @Override
    public void showProgress(boolean isCancelable) {
        // The cancelable flag is stored in the command and passed again on replay.
        ShowProgressCommand showProgressCommand = new ShowProgressCommand(isCancelable);
        mViewCommands.beforeApply(showProgressCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showProgress(isCancelable);
        }

        mViewCommands.afterApply(showProgressCommand);
    }

    @Override
    public void hideProgress() {
        // hideProgress has its own command class, so the queue can hold one show and one hide at
        // once; after show then hide it holds show, hide, and a replay shows then hides the
        // progress, while a further show moves the show command to the end.
        HideProgressCommand hideProgressCommand = new HideProgressCommand();
        mViewCommands.beforeApply(hideProgressCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.hideProgress();
        }

        mViewCommands.afterApply(hideProgressCommand);
    }

    @Override
    public void showToastShort(String message) {
        // A message sent with no view attached is dropped because of SkipStrategy.
        ShowToastShortCommand showToastShortCommand = new ShowToastShortCommand(message);
        mViewCommands.beforeApply(showToastShortCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showToastShort(message);
        }

        mViewCommands.afterApply(showToastShortCommand);
    }

    @Override
    public void showToastShort(int stringResId) {
        // The resource-id overload gets its own command class, ShowToastShort1Command, so its
        // argument is kept apart from the string overload's.
        ShowToastShort1Command showToastShort1Command = new ShowToastShort1Command(stringResId);
        mViewCommands.beforeApply(showToastShort1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showToastShort(stringResId);
        }

        mViewCommands.afterApply(showToastShort1Command);
    }

    @Override
    public void showToastLong(String message) {
        // Like the short toast, a long toast with no view attached is dropped.
        ShowToastLongCommand showToastLongCommand = new ShowToastLongCommand(message);
        mViewCommands.beforeApply(showToastLongCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showToastLong(message);
        }

        mViewCommands.afterApply(showToastLongCommand);
    }

    @Override
    public void showToastLong(int stringResId) {
        // Separate command class for the resource-id overload of showToastLong.
        ShowToastLong1Command showToastLong1Command = new ShowToastLong1Command(stringResId);
        mViewCommands.beforeApply(showToastLong1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showToastLong(stringResId);
        }

        mViewCommands.afterApply(showToastLong1Command);
    }

    @Override
    public void openActivity(Intent intent) {
        // One-shot: an intent sent with no view attached launches once on the next attach, and the
        // command is then removed.
        OpenActivityCommand openActivityCommand = new OpenActivityCommand(intent);
        mViewCommands.beforeApply(openActivityCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.openActivity(intent);
        }

        mViewCommands.afterApply(openActivityCommand);
    }

    @Override
    public void openActivity(Intent intent, boolean clearBackStack) {
        // The two-argument overload has its own command class carrying both values; it is also
        // one-shot.
        OpenActivity1Command openActivity1Command = new OpenActivity1Command(intent, clearBackStack);
        mViewCommands.beforeApply(openActivity1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.openActivity(intent, clearBackStack);
        }

        mViewCommands.afterApply(openActivity1Command);
    }

    @Override
    public void showUnknownError() {
        // Skipped when no view is attached, like the other error calls.
        ShowUnknownErrorCommand showUnknownErrorCommand = new ShowUnknownErrorCommand();
        mViewCommands.beforeApply(showUnknownErrorCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showUnknownError();
        }

        mViewCommands.afterApply(showUnknownErrorCommand);
    }

    @Override
    public void finish() {
        // One-shot: if no view is attached, finish waits in the queue and closes the next view
        // that attaches.
        FinishCommand finishCommand = new FinishCommand();
        mViewCommands.beforeApply(finishCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.finish();
        }

        mViewCommands.afterApply(finishCommand);
    }

    @Override
    public void showNoInternetConnectionError() {
        // Dropped when no view is attached, like the other error calls.
        ShowNoInternetConnectionErrorCommand showNoInternetConnectionErrorCommand = new ShowNoInternetConnectionErrorCommand();
        mViewCommands.beforeApply(showNoInternetConnectionErrorCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.showNoInternetConnectionError();
        }

        mViewCommands.afterApply(showNoInternetConnectionErrorCommand);
    }

    @Override
    public void openUrl(String url) {
        // Unlike openActivity this uses SkipStrategy, so a URL requested with no view attached is
        // never opened.
        OpenUrlCommand openUrlCommand = new OpenUrlCommand(url);
        mViewCommands.beforeApply(openUrlCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.openUrl(url);
        }

        mViewCommands.afterApply(openUrlCommand);
    }

    @Override
    public void hideSoftKeyboard() {
        // One-shot, so a pending keyboard hide runs once on the next attach.
        HideSoftKeyboardCommand hideSoftKeyboardCommand = new HideSoftKeyboardCommand();
        mViewCommands.beforeApply(hideSoftKeyboardCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.hideSoftKeyboard();
        }

        mViewCommands.afterApply(hideSoftKeyboardCommand);
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener) {
        // If no view is attached the command stays queued and holds the listener reference until a
        // view attaches and the command runs.
        ReauthorizeCommand reauthorizeCommand = new ReauthorizeCommand(listener);
        mViewCommands.beforeApply(reauthorizeCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for (SingleSubscribeView view : mViews) {
            view.reauthorize(listener);
        }

        mViewCommands.afterApply(reauthorizeCommand);
    }

    /**
     * Each command passes a tag string and a strategy class to ViewCommand; the strategy decides
     * how mViewCommands handles it, and apply replays the call on one view.
     */
    public class ShowRegistrationScreenCommand extends ViewCommand<SingleSubscribeView> {
        ShowRegistrationScreenCommand() {
            super("showRegistrationScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showRegistrationScreen();
        }
    }

    public class ShowMainScreenCommand extends ViewCommand<SingleSubscribeView> {
        ShowMainScreenCommand() {
            super("showMainScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showMainScreen();
        }
    }

    public class SetCloseBtnVisibilityCommand extends ViewCommand<SingleSubscribeView> {
        /**
         * Final, so a replay passes the same value the presenter gave.
         */
        public final int visible;

        SetCloseBtnVisibilityCommand(int visible) {
            super("setCloseBtnVisibility", AddToEndSingleStrategy.class);
            this.visible = visible;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.setCloseBtnVisibility(visible);
        }
    }

    /**
     * Nothing is stored; SkipStrategy means apply runs only if the queue ever holds this command,
     * which it does not.
     */
    public class ShowNoPricesErrorCommand extends ViewCommand<SingleSubscribeView> {
        ShowNoPricesErrorCommand() {
            super("showNoPricesError", SkipStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showNoPricesError();
        }
    }

    public class ShowNoPurchasesFoundCommand extends ViewCommand<SingleSubscribeView> {
        ShowNoPurchasesFoundCommand() {
            super("showNoPurchasesFound", SkipStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showNoPurchasesFound();
        }
    }

    /**
     * Holds both price strings for replay; replaced as a whole by the next fillFreePrice call.
     */
    public class FillFreePriceCommand extends ViewCommand<SingleSubscribeView> {
        public final String symbol;

        public final String price;

        FillFreePriceCommand(String symbol,String price) {
            super("fillFreePrice", AddToEndSingleStrategy.class);
            this.symbol = symbol;
            this.price = price;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.fillFreePrice(symbol, price);
        }
    }

    /**
     * With no arguments, replay simply calls initCheckout again on the attached view.
     */
    public class InitCheckoutCommand extends ViewCommand<SingleSubscribeView> {
        InitCheckoutCommand() {
            super("initCheckout", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.initCheckout();
        }
    }

    public class LoadPriceCommand extends ViewCommand<SingleSubscribeView> {
        /**
         * Kept for replay on views that attach later.
         */
        public final Set<String> listSku;

        LoadPriceCommand(Set<String> listSku) {
            super("loadPrice", AddToEndSingleStrategy.class);
            this.listSku = listSku;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.loadPrice(listSku);
        }
    }

    public class MakePurchaseCommand extends ViewCommand<SingleSubscribeView> {
        /**
         * Kept until the one-shot command runs.
         */
        public final String freePlanSku;

        MakePurchaseCommand(String freePlanSku) {
            super("makePurchase", OneExecutionStateStrategy.class);
            this.freePlanSku = freePlanSku;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.makePurchase(freePlanSku);
        }
    }

    /**
     * Replaced in the queue by each newer SetLoadingVisibilityCommand.
     */
    public class SetLoadingVisibilityCommand extends ViewCommand<SingleSubscribeView> {
        public final boolean isVisible;

        SetLoadingVisibilityCommand(boolean isVisible) {
            super("setLoadingVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.setLoadingVisibility(isVisible);
        }
    }

    /**
     * Replaced in the queue by the next showProgress call but not by hideProgress, which is a
     * different class.
     */
    public class ShowProgressCommand extends ViewCommand<SingleSubscribeView> {
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable) {
            super("showProgress", AddToEndSingleStrategy.class);
            this.isCancelable = isCancelable;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showProgress(isCancelable);
        }
    }

    /**
     * Kept in the queue next to ShowProgressCommand rather than replacing it.
     */
    public class HideProgressCommand extends ViewCommand<SingleSubscribeView> {
        HideProgressCommand() {
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.hideProgress();
        }
    }

    public class ShowToastShortCommand extends ViewCommand<SingleSubscribeView> {
        public final String message;

        ShowToastShortCommand(String message) {
            super("showToastShort", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showToastShort(message);
        }
    }

    /**
     * Shares the tag with ShowToastShortCommand; with SkipStrategy neither is queued, so the
     * shared tag does not matter on replay.
     */
    public class ShowToastShort1Command extends ViewCommand<SingleSubscribeView> {
        public final int stringResId;

        ShowToastShort1Command(int stringResId) {
            super("showToastShort", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showToastShort(stringResId);
        }
    }

    public class ShowToastLongCommand extends ViewCommand<SingleSubscribeView> {
        public final String message;

        ShowToastLongCommand(String message) {
            super("showToastLong", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showToastLong(message);
        }
    }

    /**
     * Shares the showToastLong tag with ShowToastLongCommand and is likewise never queued.
     */
    public class ShowToastLong1Command extends ViewCommand<SingleSubscribeView> {
        public final int stringResId;

        ShowToastLong1Command(int stringResId) {
            super("showToastLong", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showToastLong(stringResId);
        }
    }

    public class OpenActivityCommand extends ViewCommand<SingleSubscribeView> {
        public final Intent intent;

        OpenActivityCommand(Intent intent) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.openActivity(intent);
        }
    }

    public class OpenActivity1Command extends ViewCommand<SingleSubscribeView> {
        /**
         * Both fields are kept so a delayed launch uses the same intent and back-stack flag.
         */
        public final Intent intent;

        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent,boolean clearBackStack) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.openActivity(intent, clearBackStack);
        }
    }

    public class ShowUnknownErrorCommand extends ViewCommand<SingleSubscribeView> {
        ShowUnknownErrorCommand() {
            super("showUnknownError", SkipStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showUnknownError();
        }
    }

    /**
     * Removed after it runs once, so a view recreated afterwards is not finished again.
     */
    public class FinishCommand extends ViewCommand<SingleSubscribeView> {
        FinishCommand() {
            super("finish", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.finish();
        }
    }

    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<SingleSubscribeView> {
        ShowNoInternetConnectionErrorCommand() {
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.showNoInternetConnectionError();
        }
    }

    public class OpenUrlCommand extends ViewCommand<SingleSubscribeView> {
        /**
         * Only used if a view is attached at call time, since SkipStrategy never queues it.
         */
        public final String url;

        OpenUrlCommand(String url) {
            super("openUrl", SkipStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.openUrl(url);
        }
    }

    public class HideSoftKeyboardCommand extends ViewCommand<SingleSubscribeView> {
        HideSoftKeyboardCommand() {
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.hideSoftKeyboard();
        }
    }

    /**
     * Holds the listener for as long as the command sits in the queue.
     */
    public class ReauthorizeCommand extends ViewCommand<SingleSubscribeView> {
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener) {
            super("reauthorize", OneExecutionStateStrategy.class);
            this.listener = listener;
        }

        @Override
        public void apply(SingleSubscribeView mvpView) {
            mvpView.reauthorize(listener);
        }
    }
}
