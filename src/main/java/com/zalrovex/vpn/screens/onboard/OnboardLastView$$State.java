/*
 * Records and forwards every OnboardLastView call so that a presenter can drive the screen whether
 * or not a view is attached. Each interface method wraps its arguments in a matching ViewCommand
 * and lets the mViewCommands queue apply that command's strategy. It then calls the same method on
 * each attached view and reports completion to the queue. The queue replays stored commands to a
 * view when it attaches, so the strategy named in each command's constructor decides what a new or
 * recreated screen sees. Nothing here synchronises access to mViews or mViewCommands.
 */
package com.zalrovex.vpn.screens.onboard;

import android.content.Intent;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import java.util.Set;

/**
 * Implements the view interface itself so the presenter can treat this object as its view; mViews
 * and mViewCommands are inherited from MvpViewState.
 */
public class OnboardLastView$$State extends MvpViewState<OnboardLastView> implements OnboardLastView
{
    @Override
    public void setCloseBtnVisibility(int visible)
    {
        // The command is built before the view check, so the call is recorded even when no view is
        // attached.
        SetCloseBtnVisibilityCommand setCloseBtnVisibilityCommand = new SetCloseBtnVisibilityCommand(visible);
        // beforeApply runs the strategy first: AddToEndSingleStrategy drops any queued command
        // tagged setCloseBtnVisibility and appends this one, so only the latest value is replayed.
        this.mViewCommands.beforeApply(setCloseBtnVisibilityCommand);

        // With no attached view the method returns before afterApply, which leaves the queued
        // command waiting for replay; a null mViews counts as empty.
        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        // Every attached view gets the same int unchanged; this class does not interpret it.
        for(OnboardLastView view : this.mViews)
        {
            view.setCloseBtnVisibility(visible);
        }

        // afterApply lets the strategy react to delivery; AddToEndSingleStrategy keeps the command
        // queued for later replays.
        this.mViewCommands.afterApply(setCloseBtnVisibilityCommand);
    }

    @Override
    public void showNoPricesError()
    {
        ShowNoPricesErrorCommand showNoPricesErrorCommand = new ShowNoPricesErrorCommand();
        // SkipStrategy never queues the command, so with no view attached this error is lost and a
        // view that attaches later never sees it.
        this.mViewCommands.beforeApply(showNoPricesErrorCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showNoPricesError();
        }

        this.mViewCommands.afterApply(showNoPricesErrorCommand);
    }

    @Override
    public void showNoPurchasesFound()
    {
        ShowNoPurchasesFoundCommand showNoPurchasesFoundCommand = new ShowNoPurchasesFoundCommand();
        // Like the no-prices error, this message reaches only views attached at the moment of the
        // call.
        this.mViewCommands.beforeApply(showNoPurchasesFoundCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showNoPurchasesFound();
        }

        this.mViewCommands.afterApply(showNoPurchasesFoundCommand);
    }

    @Override
    public void fillFreePrice(String symbol, String price)
    {
        FillFreePriceCommand fillFreePriceCommand = new FillFreePriceCommand(symbol, price);
        // Only the newest symbol and price pair stays queued, because each call replaces the
        // earlier fillFreePrice command.
        this.mViewCommands.beforeApply(fillFreePriceCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.fillFreePrice(symbol, price);
        }

        this.mViewCommands.afterApply(fillFreePriceCommand);
    }

    @Override
    public void initCheckout()
    {
        InitCheckoutCommand initCheckoutCommand = new InitCheckoutCommand();
        // Repeated calls leave one initCheckout command in the queue, so a reattached view runs
        // checkout setup once per replay.
        this.mViewCommands.beforeApply(initCheckoutCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.initCheckout();
        }

        this.mViewCommands.afterApply(initCheckoutCommand);
    }

    @Override
    public void loadPrice(Set<String> listSku)
    {
        LoadPriceCommand loadPriceCommand = new LoadPriceCommand(listSku);
        // The command stores the caller's Set reference, so later changes the caller makes to that
        // set show up when the command is replayed.
        this.mViewCommands.beforeApply(loadPriceCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.loadPrice(listSku);
        }

        this.mViewCommands.afterApply(loadPriceCommand);
    }

    @Override
    public void makePurchase(String freePlanSku)
    {
        MakePurchaseCommand makePurchaseCommand = new MakePurchaseCommand(freePlanSku);
        // OneExecutionStateStrategy queues the purchase here and removes it in afterApply once
        // views have received it. With no view attached it waits and runs once on the next attach,
        // and it is not repeated on later attaches.
        this.mViewCommands.beforeApply(makePurchaseCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.makePurchase(freePlanSku);
        }

        this.mViewCommands.afterApply(makePurchaseCommand);
    }

    @Override
    public void setLoadingVisibility(boolean isVisible)
    {
        SetLoadingVisibilityCommand setLoadingVisibilityCommand = new SetLoadingVisibilityCommand(isVisible);
        // The loading indicator state is kept as the single latest value for replay.
        this.mViewCommands.beforeApply(setLoadingVisibilityCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.setLoadingVisibility(isVisible);
        }

        this.mViewCommands.afterApply(setLoadingVisibilityCommand);
    }

    @Override
    public void showProgress(boolean isCancelable)
    {
        ShowProgressCommand showProgressCommand = new ShowProgressCommand(isCancelable);
        // showProgress and hideProgress use different tags, so both can sit in the queue. Example:
        // show then hide leaves [show, hide], which replays as shown then hidden; another show
        // moves it to the end, giving [hide, show].
        this.mViewCommands.beforeApply(showProgressCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showProgress(isCancelable);
        }

        this.mViewCommands.afterApply(showProgressCommand);
    }

    @Override
    public void hideProgress()
    {
        HideProgressCommand hideProgressCommand = new HideProgressCommand();
        // The hide command is replayed in queue order after or before showProgress, depending on
        // which was called last.
        this.mViewCommands.beforeApply(hideProgressCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.hideProgress();
        }

        this.mViewCommands.afterApply(hideProgressCommand);
    }

    @Override
    public void showToastShort(String message)
    {
        ShowToastShortCommand showToastShortCommand = new ShowToastShortCommand(message);
        // String and resource-ID toasts use separate command classes but the same tag; under
        // SkipStrategy neither is stored, so toasts reach only currently attached views.
        this.mViewCommands.beforeApply(showToastShortCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showToastShort(message);
        }

        this.mViewCommands.afterApply(showToastShortCommand);
    }

    @Override
    public void showToastShort(int stringResId)
    {
        ShowToastShort1Command showToastShort1Command = new ShowToastShort1Command(stringResId);
        // The 1 suffix in the class name only separates this int overload's command from the
        // String one.
        this.mViewCommands.beforeApply(showToastShort1Command);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showToastShort(stringResId);
        }

        this.mViewCommands.afterApply(showToastShort1Command);
    }

    @Override
    public void showToastLong(String message)
    {
        ShowToastLongCommand showToastLongCommand = new ShowToastLongCommand(message);
        // Long toasts follow the same rule as short ones and are dropped when no view is attached.
        this.mViewCommands.beforeApply(showToastLongCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showToastLong(message);
        }

        this.mViewCommands.afterApply(showToastLongCommand);
    }

    @Override
    public void showToastLong(int stringResId)
    {
        ShowToastLong1Command showToastLong1Command = new ShowToastLong1Command(stringResId);
        this.mViewCommands.beforeApply(showToastLong1Command);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showToastLong(stringResId);
        }

        this.mViewCommands.afterApply(showToastLong1Command);
    }

    @Override
    public void openActivity(Intent intent)
    {
        OpenActivityCommand openActivityCommand = new OpenActivityCommand(intent);
        // Opening an activity is delivered once: a call made while detached waits for the next
        // attached view and is then removed.
        this.mViewCommands.beforeApply(openActivityCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.openActivity(intent);
        }

        this.mViewCommands.afterApply(openActivityCommand);
    }

    @Override
    public void openActivity(Intent intent, boolean clearBackStack)
    {
        OpenActivity1Command openActivity1Command = new OpenActivity1Command(intent, clearBackStack);
        // Both openActivity command types share a tag, but OneExecutionStateStrategy appends
        // without replacing by tag, so a pending plain open and a back-stack-clearing open can
        // both wait and run in call order.
        this.mViewCommands.beforeApply(openActivity1Command);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.openActivity(intent, clearBackStack);
        }

        this.mViewCommands.afterApply(openActivity1Command);
    }

    @Override
    public void showUnknownError()
    {
        ShowUnknownErrorCommand showUnknownErrorCommand = new ShowUnknownErrorCommand();
        // Unknown errors are not stored, so they are shown only to views attached at call time.
        this.mViewCommands.beforeApply(showUnknownErrorCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showUnknownError();
        }

        this.mViewCommands.afterApply(showUnknownErrorCommand);
    }

    @Override
    public void finish()
    {
        FinishCommand finishCommand = new FinishCommand();
        // A finish requested while detached is kept and delivered once to the next attached view.
        this.mViewCommands.beforeApply(finishCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.finish();
        }

        this.mViewCommands.afterApply(finishCommand);
    }

    @Override
    public void showNoInternetConnectionError()
    {
        ShowNoInternetConnectionErrorCommand showNoInternetConnectionErrorCommand = new ShowNoInternetConnectionErrorCommand();
        // The no-connection error is skipped for views that attach later.
        this.mViewCommands.beforeApply(showNoInternetConnectionErrorCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.showNoInternetConnectionError();
        }

        this.mViewCommands.afterApply(showNoInternetConnectionErrorCommand);
    }

    @Override
    public void openUrl(String url)
    {
        OpenUrlCommand openUrlCommand = new OpenUrlCommand(url);
        // SkipStrategy means a URL requested while no view is attached is never opened.
        this.mViewCommands.beforeApply(openUrlCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.openUrl(url);
        }

        this.mViewCommands.afterApply(openUrlCommand);
    }

    @Override
    public void hideSoftKeyboard()
    {
        HideSoftKeyboardCommand hideSoftKeyboardCommand = new HideSoftKeyboardCommand();
        // Hiding the keyboard is queued for a single delivery, so a pending request reaches the
        // next attached view once.
        this.mViewCommands.beforeApply(hideSoftKeyboardCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.hideSoftKeyboard();
        }

        this.mViewCommands.afterApply(hideSoftKeyboardCommand);
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener)
    {
        ReauthorizeCommand reauthorizeCommand = new ReauthorizeCommand(listener);
        // The listener is held by the queued command until a view receives it, then released with
        // the command in afterApply.
        this.mViewCommands.beforeApply(reauthorizeCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.reauthorize(listener);
        }

        this.mViewCommands.afterApply(reauthorizeCommand);
    }

    @Override
    public void postAnalyticsPayedEvent()
    {
        PostAnalyticsPayedEventCommand postAnalyticsPayedEventCommand = new PostAnalyticsPayedEventCommand();
        // The analytics event is delivered once, so a view that reattaches later does not post it
        // again.
        this.mViewCommands.beforeApply(postAnalyticsPayedEventCommand);

        if (this.mViews == null || this.mViews.isEmpty())
        {
            return;
        }

        for(OnboardLastView view : this.mViews)
        {
            view.postAnalyticsPayedEvent();
        }

        this.mViewCommands.afterApply(postAnalyticsPayedEventCommand);
    }

    /**
     * Inner command for setCloseBtnVisibility; as a non-static inner class each instance keeps a
     * reference to its enclosing state object.
     */
    public class SetCloseBtnVisibilityCommand extends ViewCommand<OnboardLastView>
    {
        public final int visible;

        SetCloseBtnVisibilityCommand(int visible)
        {
            // The tag given to super is what AddToEndSingleStrategy compares to find and remove
            // earlier copies.
            super("setCloseBtnVisibility", AddToEndSingleStrategy.class);
            this.visible = visible;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            // The state methods above call views directly, so apply is used when the queue replays
            // this stored command to a view.
            mvpView.setCloseBtnVisibility(this.visible);
        }
    }


    /**
     * Carries no data; under SkipStrategy it is never kept in the queue.
     */
    public class ShowNoPricesErrorCommand extends ViewCommand<OnboardLastView>
    {
        ShowNoPricesErrorCommand()
        {
            super("showNoPricesError", SkipStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showNoPricesError();
        }
    }


    /**
     * Carries no data and, like the no-prices error, is never queued.
     */
    public class ShowNoPurchasesFoundCommand extends ViewCommand<OnboardLastView>
    {
        ShowNoPurchasesFoundCommand()
        {
            super("showNoPurchasesFound", SkipStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showNoPurchasesFound();
        }
    }


    /**
     * Keeps symbol and price together so a replay restores a matching pair.
     */
    public class FillFreePriceCommand extends ViewCommand<OnboardLastView>
    {
        public final String symbol;
        public final String price;

        FillFreePriceCommand(String symbol, String price)
        {
            super("fillFreePrice", AddToEndSingleStrategy.class);
            this.symbol = symbol;
            this.price = price;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.fillFreePrice(this.symbol, this.price);
        }
    }


    /**
     * Carries no data; the single queued copy re-runs checkout setup on replay.
     */
    public class InitCheckoutCommand extends ViewCommand<OnboardLastView>
    {
        InitCheckoutCommand()
        {
            super("initCheckout", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.initCheckout();
        }
    }


    /**
     * Holds the SKU set for replay to a newly attached view.
     */
    public class LoadPriceCommand extends ViewCommand<OnboardLastView>
    {
        public final Set<String> listSku;

        LoadPriceCommand(Set<String> listSku)
        {
            super("loadPrice", AddToEndSingleStrategy.class);
            this.listSku = listSku;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.loadPrice(this.listSku);
        }
    }


    /**
     * Holds the SKU to buy until one delivery completes.
     */
    public class MakePurchaseCommand extends ViewCommand<OnboardLastView>
    {
        public final String freePlanSku;

        MakePurchaseCommand(String freePlanSku)
        {
            super("makePurchase", OneExecutionStateStrategy.class);
            this.freePlanSku = freePlanSku;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.makePurchase(this.freePlanSku);
        }
    }


    /**
     * Holds the latest loading flag for replay.
     */
    public class SetLoadingVisibilityCommand extends ViewCommand<OnboardLastView>
    {
        public final boolean isVisible;

        SetLoadingVisibilityCommand(boolean isVisible)
        {
            super("setLoadingVisibility", AddToEndSingleStrategy.class);
            this.isVisible = isVisible;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.setLoadingVisibility(this.isVisible);
        }
    }


    /**
     * Holds whether the progress shown on replay can be cancelled.
     */
    public class ShowProgressCommand extends ViewCommand<OnboardLastView>
    {
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable)
        {
            super("showProgress", AddToEndSingleStrategy.class);
            this.isCancelable = isCancelable;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showProgress(this.isCancelable);
        }
    }


    /**
     * Carries no data; its own tag keeps it separate from showProgress in the queue.
     */
    public class HideProgressCommand extends ViewCommand<OnboardLastView>
    {
        HideProgressCommand()
        {
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.hideProgress();
        }
    }


    /**
     * Holds the toast text for the String overload.
     */
    public class ShowToastShortCommand extends ViewCommand<OnboardLastView>
    {
        public final String message;

        ShowToastShortCommand(String message)
        {
            super("showToastShort", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showToastShort(this.message);
        }
    }


    /**
     * Holds the string resource ID for the int overload; it shares the showToastShort tag with the
     * String command.
     */
    public class ShowToastShort1Command extends ViewCommand<OnboardLastView>
    {
        public final int stringResId;

        ShowToastShort1Command(int stringResId)
        {
            super("showToastShort", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showToastShort(this.stringResId);
        }
    }


    /**
     * Holds the long toast text for the String overload.
     */
    public class ShowToastLongCommand extends ViewCommand<OnboardLastView>
    {
        public final String message;

        ShowToastLongCommand(String message)
        {
            super("showToastLong", SkipStrategy.class);
            this.message = message;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showToastLong(this.message);
        }
    }


    /**
     * Holds the string resource ID for the long toast overload.
     */
    public class ShowToastLong1Command extends ViewCommand<OnboardLastView>
    {
        public final int stringResId;

        ShowToastLong1Command(int stringResId)
        {
            super("showToastLong", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showToastLong(this.stringResId);
        }
    }


    /**
     * Holds the Intent until it is delivered once.
     */
    public class OpenActivityCommand extends ViewCommand<OnboardLastView>
    {
        public final Intent intent;

        OpenActivityCommand(Intent intent)
        {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.openActivity(this.intent);
        }
    }


    /**
     * Holds the Intent and the back-stack flag together so a delayed delivery uses the values from
     * the call.
     */
    public class OpenActivity1Command extends ViewCommand<OnboardLastView>
    {
        public final Intent intent;
        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent, boolean clearBackStack)
        {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.openActivity(this.intent, this.clearBackStack);
        }
    }


    /**
     * Carries no data and is never queued.
     */
    public class ShowUnknownErrorCommand extends ViewCommand<OnboardLastView>
    {
        ShowUnknownErrorCommand()
        {
            super("showUnknownError", SkipStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showUnknownError();
        }
    }


    /**
     * Carries no data; queued for a single delivery.
     */
    public class FinishCommand extends ViewCommand<OnboardLastView>
    {
        FinishCommand()
        {
            super("finish", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.finish();
        }
    }


    /**
     * Carries no data and is never queued.
     */
    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<OnboardLastView>
    {
        ShowNoInternetConnectionErrorCommand()
        {
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.showNoInternetConnectionError();
        }
    }


    /**
     * Holds the URL, though SkipStrategy means it is never kept for replay.
     */
    public class OpenUrlCommand extends ViewCommand<OnboardLastView>
    {
        public final String url;

        OpenUrlCommand(String url)
        {
            super("openUrl", SkipStrategy.class);
            this.url = url;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.openUrl(this.url);
        }
    }


    /**
     * Carries no data; queued for a single delivery.
     */
    public class HideSoftKeyboardCommand extends ViewCommand<OnboardLastView>
    {
        HideSoftKeyboardCommand()
        {
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.hideSoftKeyboard();
        }
    }


    /**
     * Holds the token update listener until a view receives it once.
     */
    public class ReauthorizeCommand extends ViewCommand<OnboardLastView>
    {
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener)
        {
            super("reauthorize", OneExecutionStateStrategy.class);
            this.listener = listener;
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.reauthorize(this.listener);
        }
    }


    /**
     * Carries no data; queued so the event is posted by exactly one delivery.
     */
    public class PostAnalyticsPayedEventCommand extends ViewCommand<OnboardLastView>
    {
        PostAnalyticsPayedEventCommand()
        {
            super("postAnalyticsPayedEvent", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(OnboardLastView mvpView)
        {
            mvpView.postAnalyticsPayedEvent();
        }
    }
}
