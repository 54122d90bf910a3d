/*
 * Records each call made on the screen's view as a command object, hands it to the command queue
 * and forwards the call to every attached view, so that a view which attaches later, or again
 * after being recreated, can be brought up to date. Each interface method builds its matching
 * inner command, calls beforeApply so the queue's strategy can store or ignore it, returns early
 * if no view is attached, and otherwise calls the method on each view and then afterApply. The
 * strategy class named by each command decides what stays queued: AddToEndSingle keeps the newest
 * command per tag, Skip keeps nothing, and OneExecution keeps a command only until it has run
 * once.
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
 * mViews and mViewCommands are inherited from MvpViewState: the first holds the views attached
 * right now, the second the command queue replayed to a view when it attaches. The queue matches
 * commands by the tag string each command passes to its constructor, not by class.
 */
public class LastSubscribeView$$State extends MvpViewState<LastSubscribeView> implements LastSubscribeView {

    @Override
    public void setCloseBtnVisibility(int visible) {
        SetCloseBtnVisibilityCommand command = new SetCloseBtnVisibilityCommand(visible);
        // beforeApply runs before the attached-view check so the command reaches the queue even
        // when no view is attached; the latest close-button visibility is then shown as soon as a
        // view attaches.
        mViewCommands.beforeApply(command);

        // With no attached view the call ends here and afterApply is skipped. For a Skip command
        // this means the call is lost, while a OneExecution command stays queued until a view
        // attaches and runs it.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.setCloseBtnVisibility(visible);
        }

        // afterApply lets the strategy act once the views have handled the call; under
        // AddToEndSingleStrategy the command stays queued, so a view that attaches again later
        // gets the same visibility value.
        mViewCommands.afterApply(command);
    }

    @Override
    public void showNoPricesError() {
        // Skip commands are never stored, so if no view is attached when prices fail, this error
        // is not shown later.
        ShowNoPricesErrorCommand command = new ShowNoPricesErrorCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showNoPricesError();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showNoPurchasesFound() {
        ShowNoPurchasesFoundCommand command = new ShowNoPurchasesFoundCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showNoPurchasesFound();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void fillFreePrice(String symbol, String price) {
        // Symbol and price travel together in one command, so replay always shows a matching pair;
        // calling again with new values replaces the queued pair rather than adding a second one.
        FillFreePriceCommand command = new FillFreePriceCommand(symbol, price);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.fillFreePrice(symbol, price);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void initCheckout() {
        // Queued under AddToEndSingleStrategy with no arguments, so a view that attaches later
        // repeats the checkout setup once, however many times it was requested before.
        InitCheckoutCommand command = new InitCheckoutCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.initCheckout();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void loadPrice(Set<String> listSku) {
        // The command keeps the same Set instance it receives, so changes the caller makes to that
        // set after this call are what a later replay passes to the view.
        LoadPriceCommand command = new LoadPriceCommand(listSku);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.loadPrice(listSku);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void makePurchase(String freePlanSku) {
        // A purchase requested while no view is attached waits in the queue and is started by the
        // next view to attach, then removed after it has run, so it is not started again on a
        // further re-attach.
        MakePurchaseCommand command = new MakePurchaseCommand(freePlanSku);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.makePurchase(freePlanSku);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void setLoadingVisibility(boolean isVisible) {
        // Only the newest value survives in the queue: setLoadingVisibility(true) followed by
        // setLoadingVisibility(false) leaves just the false command, so a view attaching
        // afterwards is told to hide loading.
        SetLoadingVisibilityCommand command = new SetLoadingVisibilityCommand(isVisible);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.setLoadingVisibility(isVisible);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showProgress(boolean isCancelable) {
        // showProgress and hideProgress carry different tags, so both stay queued in the order of
        // their latest calls. showProgress(true) then hideProgress() replays as show then hide,
        // ending hidden; a further showProgress(false) moves the show command to the end, so
        // replay ends with progress shown and not cancelable.
        ShowProgressCommand command = new ShowProgressCommand(isCancelable);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showProgress(isCancelable);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void hideProgress() {
        // Kept in the queue alongside the latest showProgress command, so the one called last
        // decides whether progress is visible after a replay.
        HideProgressCommand command = new HideProgressCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.hideProgress();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showToastShort(String message) {
        // Toasts use SkipStrategy, so a message sent while no view is attached is dropped, and
        // none is shown again when the view is recreated.
        ShowToastShortCommand command = new ShowToastShortCommand(message);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showToastShort(message);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showToastShort(int stringResId) {
        // Shares the showToastShort tag with the String overload; since Skip commands are never
        // stored, the shared tag has no effect on what either overload shows.
        ShowToastShort1Command command = new ShowToastShort1Command(stringResId);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showToastShort(stringResId);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showToastLong(String message) {
        ShowToastLongCommand command = new ShowToastLongCommand(message);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showToastLong(message);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showToastLong(int stringResId) {
        ShowToastLong1Command command = new ShowToastLong1Command(stringResId);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showToastLong(stringResId);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void openActivity(Intent intent) {
        // Opening another screen runs at most once per request: queued if no view is attached,
        // removed once a view has handled it.
        OpenActivityCommand command = new OpenActivityCommand(intent);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.openActivity(intent);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void openActivity(Intent intent, boolean clearBackStack) {
        // Uses the same openActivity tag as the single-argument form; both are OneExecution, so
        // each request is queued separately and runs once.
        OpenActivity1Command command = new OpenActivity1Command(intent, clearBackStack);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.openActivity(intent, clearBackStack);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showUnknownError() {
        ShowUnknownErrorCommand command = new ShowUnknownErrorCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showUnknownError();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void finish() {
        // A finish requested while the view is detached stays queued and closes the screen as soon
        // as a view attaches.
        FinishCommand command = new FinishCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.finish();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void showNoInternetConnectionError() {
        ShowNoInternetConnectionErrorCommand command = new ShowNoInternetConnectionErrorCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.showNoInternetConnectionError();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void openUrl(String url) {
        // Unlike openActivity, opening a URL uses SkipStrategy, so a URL requested while no view
        // is attached is never opened.
        OpenUrlCommand command = new OpenUrlCommand(url);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.openUrl(url);
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void hideSoftKeyboard() {
        HideSoftKeyboardCommand command = new HideSoftKeyboardCommand();
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.hideSoftKeyboard();
        }

        mViewCommands.afterApply(command);
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener) {
        // The listener is held by the queued command until a view runs it, so it stays referenced
        // for as long as the request waits in the queue.
        ReauthorizeCommand command = new ReauthorizeCommand(listener);
        mViewCommands.beforeApply(command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(LastSubscribeView view: mViews) {
            view.reauthorize(listener);
        }

        mViewCommands.afterApply(command);
    }

    /**
     * Each command stores its arguments in public final fields so apply can repeat the exact same
     * call on any view attached later.
     */
    public class SetCloseBtnVisibilityCommand extends ViewCommand<LastSubscribeView> {
        public final int visible;

        SetCloseBtnVisibilityCommand(int visible) {
            // The tag passed here is what AddToEndSingleStrategy uses to find and drop the
            // previous close-button command.
            super("setCloseBtnVisibility", AddToEndSingleStrategy.class);
            this.visible = visible;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.setCloseBtnVisibility(visible);
        }
    }

    /**
     * Carries no arguments; it exists so the error call goes through the same queue path as every
     * other call, where Skip leaves it unstored.
     */
    public class ShowNoPricesErrorCommand extends ViewCommand<LastSubscribeView> {
        ShowNoPricesErrorCommand() {
            super("showNoPricesError", SkipStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showNoPricesError();
        }
    }

    public class ShowNoPurchasesFoundCommand extends ViewCommand<LastSubscribeView> {
        ShowNoPurchasesFoundCommand() {
            super("showNoPurchasesFound", SkipStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showNoPurchasesFound();
        }
    }

    /**
     * Symbol and price are held unchanged as given; an older fillFreePrice command is replaced
     * because it shares this tag.
     */
    public class FillFreePriceCommand extends ViewCommand<LastSubscribeView> {
        public final String symbol;
        public final String price;

        FillFreePriceCommand(String symbol, String price) {
            super("fillFreePrice", AddToEndSingleStrategy.class);
            this.symbol = symbol;
            this.price = price;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.fillFreePrice(symbol, price);
        }
    }

    public class InitCheckoutCommand extends ViewCommand<LastSubscribeView> {
        InitCheckoutCommand() {
            super("initCheckout", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.initCheckout();
        }
    }

    /**
     * Holds the given set by reference; the view receives that same set again on replay.
     */
    public class LoadPriceCommand extends ViewCommand<LastSubscribeView> {
        public final Set<String> listSku;

        LoadPriceCommand(Set<String> listSku) {
            super("loadPrice", AddToEndSingleStrategy.class);
            this.listSku = listSku;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.loadPrice(listSku);
        }
    }

    /**
     * The SKU is held so the purchase started on a late-attaching view uses the value from the
     * original request.
     */
    public class MakePurchaseCommand extends ViewCommand<LastSubscribeView> {
        public final String freePlanSku;

        MakePurchaseCommand(String freePlanSku) {
            super("makePurchase", OneExecutionStateStrategy.class);
            this.freePlanSku = freePlanSku;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.makePurchase(freePlanSku);
        }
    }

    public class SetLoadingVisibilityCommand extends ViewCommand<LastSubscribeView> {
        public final boolean isVisible;

        SetLoadingVisibilityCommand(boolean isVisible) {
            super("setLoadingVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.setLoadingVisibility(isVisible);
        }
    }

    public class ShowProgressCommand extends ViewCommand<LastSubscribeView> {
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable) {
            super("showProgress", AddToEndSingleStrategy.class);
            this.isCancelable = isCancelable;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showProgress(isCancelable);
        }
    }

    public class HideProgressCommand extends ViewCommand<LastSubscribeView> {
        HideProgressCommand() {
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.hideProgress();
        }
    }

    public class ShowToastShortCommand extends ViewCommand<LastSubscribeView> {
        public final String message;

        ShowToastShortCommand(String message) {
            super("showToastShort", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showToastShort(message);
        }
    }

    /**
     * The "1" suffix only separates this int overload's command class from the String one; the tag
     * stays showToastShort.
     */
    public class ShowToastShort1Command extends ViewCommand<LastSubscribeView> {
        public final int stringResId;

        ShowToastShort1Command(int stringResId) {
            super("showToastShort", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showToastShort(stringResId);
        }
    }

    public class ShowToastLongCommand extends ViewCommand<LastSubscribeView> {
        public final String message;

        ShowToastLongCommand(String message) {
            super("showToastLong", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showToastLong(message);
        }
    }

    /**
     * Carries a string resource id rather than text, so the view resolves the message itself when
     * the toast is shown.
     */
    public class ShowToastLong1Command extends ViewCommand<LastSubscribeView> {
        public final int stringResId;

        ShowToastLong1Command(int stringResId) {
            super("showToastLong", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showToastLong(stringResId);
        }
    }

    public class OpenActivityCommand extends ViewCommand<LastSubscribeView> {
        public final Intent intent;

        OpenActivityCommand(Intent intent) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.openActivity(intent);
        }
    }

    /**
     * Keeps both the intent and the back-stack flag so a queued request is replayed with the same
     * flag it was made with.
     */
    public class OpenActivity1Command extends ViewCommand<LastSubscribeView> {
        public final Intent intent;
        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent, boolean clearBackStack) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.openActivity(intent, clearBackStack);
        }
    }

    public class ShowUnknownErrorCommand extends ViewCommand<LastSubscribeView> {
        ShowUnknownErrorCommand() {
            super("showUnknownError", SkipStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showUnknownError();
        }
    }

    /**
     * OneExecution ensures that a recreated screen is not closed again once this command has run.
     */
    public class FinishCommand extends ViewCommand<LastSubscribeView> {
        FinishCommand() {
            super("finish", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.finish();
        }
    }

    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<LastSubscribeView> {
        ShowNoInternetConnectionErrorCommand() {
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.showNoInternetConnectionError();
        }
    }

    public class OpenUrlCommand extends ViewCommand<LastSubscribeView> {
        public final String url;

        OpenUrlCommand(String url) {
            super("openUrl", SkipStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.openUrl(url);
        }
    }

    /**
     * Queued as OneExecution, so a keyboard hide requested while detached runs once on the next
     * attached view.
     */
    public class HideSoftKeyboardCommand extends ViewCommand<LastSubscribeView> {
        HideSoftKeyboardCommand() {
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.hideSoftKeyboard();
        }
    }

    /**
     * apply passes the stored listener unchanged, so the view reports the token update to whoever
     * made the original request.
     */
    public class ReauthorizeCommand extends ViewCommand<LastSubscribeView> {
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener) {
            super("reauthorize", OneExecutionStateStrategy.class);
            this.listener = listener;
        }

        @Override
        public void apply(LastSubscribeView mvpView) {
            mvpView.reauthorize(listener);
        }
    }
}
