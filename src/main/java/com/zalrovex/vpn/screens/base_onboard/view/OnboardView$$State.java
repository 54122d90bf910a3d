/*
 * Records every call made on the onboarding screen's view contract and forwards it to each
 * attached view, so a presenter can issue commands whether or not a screen is currently attached.
 * Each interface method wraps its arguments in a small ViewCommand subclass, passes it to
 * mViewCommands.beforeApply, calls the same method on every view in mViews, and only then calls
 * afterApply. The strategy class given to each command's constructor decides what the shared
 * command queue keeps for views that attach later. OneExecutionStateStrategy keeps a command until
 * it has run once, AddToEndSingleStrategy keeps only the newest command with a given tag, and
 * SkipStrategy keeps nothing. Because each method returns before afterApply when no view is
 * attached, a one-shot command issued then stays queued and runs on the next attach.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

import android.content.Intent;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

/**
 * The command classes are inner, non-static classes, so each instance holds a reference to this
 * state object. Their apply methods are what the base class calls when it replays the queue into a
 * newly attached view.
 */
public class OnboardView$$State extends MvpViewState<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> implements com.zalrovex.vpn.screens.base_onboard.view.OnboardView
{
    /**
     * Queues a one-shot navigation to the main screen. The flag is forwarded unchanged to each
     * view and also stored in the command for a later replay.
     */
    @Override
    public void showMainScreen(boolean checkForceStart) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowMainScreenCommand showMainScreenCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowMainScreenCommand(checkForceStart);
        // beforeApply must run before the views are touched, so the command is in the queue even
        // when the loop below never runs. With OneExecutionStateStrategy this appends it to the
        // end of the queue.
        mViewCommands.beforeApply(showMainScreenCommand);

        // When no view is attached, the command stays queued and afterApply is skipped, so the
        // next view to attach receives showMainScreen exactly once on replay. A null mViews is
        // treated the same as an empty set.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        // Every attached view gets the call directly, in the set's iteration order, rather than
        // through the queue.
        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showMainScreen(checkForceStart);
        }

        // afterApply lets the strategy drop the command now that it has reached the views. Under
        // this one-shot strategy it is removed, so a view attaching later does not navigate again.
        mViewCommands.afterApply(showMainScreenCommand);
    }

    /**
     * Holds the arguments of one showMainScreen call so it can be replayed. The tag string passed
     * to super identifies the command within the queue.
     */
    public class ShowMainScreenCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final boolean checkForceStart;

        ShowMainScreenCommand(boolean checkForceStart)
        {
            super("showMainScreen", OneExecutionStateStrategy.class);

            this.checkForceStart = checkForceStart;
        }

        /**
         * Replay path: this runs on a view that attaches while the command is still queued, with
         * the value captured at call time.
         */
        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showMainScreen(checkForceStart);
        }
    }



    /**
     * Follows the same one-shot flow as showMainScreen. If no view is attached, the splash request
     * waits in the queue and is delivered once to the first view that attaches.
     */
    @Override
    public void showSplashScreen(boolean isZalrovexV2) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowSplashScreenCommand showSplashScreenCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowSplashScreenCommand(isZalrovexV2);
        mViewCommands.beforeApply(showSplashScreenCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showSplashScreen(isZalrovexV2);
        }

        mViewCommands.afterApply(showSplashScreenCommand);
    }

    public class ShowSplashScreenCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final boolean isZalrovexV2;

        ShowSplashScreenCommand(boolean isZalrovexV2)
        {
            super("showSplashScreen", OneExecutionStateStrategy.class);

            this.isZalrovexV2 = isZalrovexV2;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showSplashScreen(isZalrovexV2);
        }
    }



    /**
     * Page changes are kept as state rather than run once, so a recreated view is restored to the
     * last page requested. Example: setCurrentPage(1) then setCurrentPage(3) leaves only the
     * page-3 command queued, and a newly attached view receives setCurrentPage(3) alone.
     */
    @Override
    public void setCurrentPage(int page) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.SetCurrentPageCommand setCurrentPageCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.SetCurrentPageCommand(page);
        // With AddToEndSingleStrategy, this first removes any queued command tagged setCurrentPage
        // and then appends this one, so at most one page command is kept.
        mViewCommands.beforeApply(setCurrentPageCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.setCurrentPage(page);
        }

        // For this strategy afterApply leaves the command in the queue, which is what lets the
        // last page survive view re-attachment.
        mViewCommands.afterApply(setCurrentPageCommand);
    }

    public class SetCurrentPageCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        /**
         * The page argument is stored under this field name. The value is not checked here, so any
         * int, including a negative one, reaches the view as given.
         */
        public final int position;

        SetCurrentPageCommand(int position)
        {
            super("setCurrentPage", AddToEndSingleStrategy.class);

            this.position = position;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.setCurrentPage(position);
        }
    }



    /**
     * One-shot like the other navigation calls. The boolean is stored in the command as
     * showRegistrationBtn and handed back to the view unchanged on replay.
     */
    @Override
    public void showSignInScreen(boolean hasRegistrationBtn) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowSignInScreenCommand showSignInScreenCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowSignInScreenCommand(hasRegistrationBtn);
        mViewCommands.beforeApply(showSignInScreenCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showSignInScreen(hasRegistrationBtn);
        }

        mViewCommands.afterApply(showSignInScreenCommand);
    }

    public class ShowSignInScreenCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final boolean showRegistrationBtn;

        ShowSignInScreenCommand(boolean showRegistrationBtn)
        {
            super("showSignInScreen", OneExecutionStateStrategy.class);

            this.showRegistrationBtn = showRegistrationBtn;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showSignInScreen(showRegistrationBtn);
        }
    }



    /**
     * Takes no arguments, so the command carries no fields. Each call still creates a new command
     * object, so two calls made while no view is attached queue two entries that both replay in
     * order.
     */
    @Override
    public void showRegistrationScreen() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowRegistrationScreenCommand showRegistrationScreenCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowRegistrationScreenCommand();
        mViewCommands.beforeApply(showRegistrationScreenCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showRegistrationScreen();
        }

        mViewCommands.afterApply(showRegistrationScreenCommand);
    }

    public class ShowRegistrationScreenCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        ShowRegistrationScreenCommand()
        {
            super("showRegistrationScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showRegistrationScreen();
        }
    }



    /**
     * A dialog requested while the screen is detached is shown once after a view attaches, and not
     * again on later attaches.
     */
    @Override
    public void showPaymentDialog() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowPaymentDialogCommand showPaymentDialogCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowPaymentDialogCommand();
        mViewCommands.beforeApply(showPaymentDialogCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showPaymentDialog();
        }

        mViewCommands.afterApply(showPaymentDialogCommand);
    }

    public class ShowPaymentDialogCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        ShowPaymentDialogCommand()
        {
            super("showPaymentDialog", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showPaymentDialog();
        }
    }



    /**
     * Same one-shot queueing as showPaymentDialog, with no arguments to capture.
     */
    @Override
    public void showPromo3Day() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowPromo3DayCommand showPromo3DayCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowPromo3DayCommand();
        mViewCommands.beforeApply(showPromo3DayCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showPromo3Day();
        }

        mViewCommands.afterApply(showPromo3DayCommand);
    }

    public class ShowPromo3DayCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        ShowPromo3DayCommand()
        {
            super("showPromo3Day", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showPromo3Day();
        }
    }





    /**
     * Progress uses AddToEndSingleStrategy under the tag showProgress, separate from the
     * hideProgress tag, so both can sit in the queue and whichever was called last ends up last.
     * Example: showProgress(true) then hideProgress() gives [showProgress, hideProgress], and a
     * replaying view shows and then hides the progress. A further showProgress(false) removes the
     * old showProgress and appends the new one, giving [hideProgress, showProgress], so the view
     * ends with progress shown.
     */
    @Override
    public void showProgress(boolean isCancelable) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowProgressCommand showProgressCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowProgressCommand(isCancelable);
        mViewCommands.beforeApply(showProgressCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showProgress(isCancelable);
        }

        mViewCommands.afterApply(showProgressCommand);
    }

    public class ShowProgressCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        /**
         * Only the latest isCancelable value survives, because a new showProgress call replaces
         * the queued command with the same tag.
         */
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable)
        {
            super("showProgress", AddToEndSingleStrategy.class);

            this.isCancelable = isCancelable;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showProgress(isCancelable);
        }
    }



    /**
     * Does not remove a queued showProgress. The two commands only cancel out through their order
     * in the queue during replay.
     */
    @Override
    public void hideProgress() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.HideProgressCommand hideProgressCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.HideProgressCommand();
        mViewCommands.beforeApply(hideProgressCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.hideProgress();
        }

        mViewCommands.afterApply(hideProgressCommand);
    }

    public class HideProgressCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        HideProgressCommand()
        {
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.hideProgress();
        }
    }



    /**
     * Toasts use SkipStrategy, so the queue keeps nothing. A toast requested while no view is
     * attached is lost rather than shown later, and an attaching view never sees an old message.
     */
    @Override
    public void showToastShort(String text) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastShortCommand showToastShortCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastShortCommand(text);
        mViewCommands.beforeApply(showToastShortCommand);

        // Returning early here discards the toast entirely, since SkipStrategy did not queue it in
        // beforeApply.
        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showToastShort(text);
        }

        mViewCommands.afterApply(showToastShortCommand);
    }

    public class ShowToastShortCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final String message;

        ShowToastShortCommand(String message)
        {
            super("showToastShort", SkipStrategy.class);

            this.message = message;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showToastShort(message);
        }
    }



    /**
     * This overload takes a string resource id. Its command class gets a numbered name to avoid
     * clashing with the String variant, while both keep the tag showToastShort. The shared tag has
     * no effect under SkipStrategy, because nothing is queued.
     */
    @Override
    public void showToastShort(int resInt) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastShort1Command showToastShort1Command
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastShort1Command(resInt);
        mViewCommands.beforeApply(showToastShort1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showToastShort(resInt);
        }

        mViewCommands.afterApply(showToastShort1Command);
    }

    public class ShowToastShort1Command extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final int stringResId;

        ShowToastShort1Command(int stringResId)
        {
            super("showToastShort", SkipStrategy.class);

            this.stringResId = stringResId;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showToastShort(stringResId);
        }
    }



    /**
     * Long toasts follow the same rule as the short ones: they are discarded when no view is
     * attached.
     */
    @Override
    public void showToastLong(String text) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastLongCommand showToastLongCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastLongCommand(text);
        mViewCommands.beforeApply(showToastLongCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showToastLong(text);
        }

        mViewCommands.afterApply(showToastLongCommand);
    }

    public class ShowToastLongCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final String message;

        ShowToastLongCommand(String message)
        {
            super("showToastLong", SkipStrategy.class);

            this.message = message;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showToastLong(message);
        }
    }



    /**
     * Resource-id overload of showToastLong. The id is stored as stringResId and forwarded without
     * lookup here, so turning it into text is left to the view.
     */
    @Override
    public void showToastLong(int resInt) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastLong1Command showToastLong1Command
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowToastLong1Command(resInt);
        mViewCommands.beforeApply(showToastLong1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showToastLong(resInt);
        }

        mViewCommands.afterApply(showToastLong1Command);
    }

    public class ShowToastLong1Command extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final int stringResId;

        ShowToastLong1Command(int stringResId)
        {
            super("showToastLong", SkipStrategy.class);

            this.stringResId = stringResId;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showToastLong(stringResId);
        }
    }



    /**
     * Activity launches are one-shot. An Intent requested while detached is kept in the queue,
     * started once by the next attached view, and then dropped by afterApply after that replay.
     */
    @Override
    public void openActivity(Intent intent) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenActivityCommand openActivityCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenActivityCommand(intent);
        mViewCommands.beforeApply(openActivityCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.openActivity(intent);
        }

        mViewCommands.afterApply(openActivityCommand);
    }

    public class OpenActivityCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        /**
         * The command keeps a reference to the Intent object passed in. Changes made to that
         * Intent after the call but before a replay are therefore seen by the replayed launch.
         */
        public final Intent intent;

        OpenActivityCommand(Intent intent)
        {
            super("openActivity", OneExecutionStateStrategy.class);

            this.intent = intent;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.openActivity(intent);
        }
    }



    /**
     * Two-argument overload with its own command class. resetStack is stored as clearBackStack and
     * passed back as the second argument on replay.
     */
    @Override
    public void openActivity(Intent intent, boolean resetStack) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenActivity1Command openActivity1Command
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenActivity1Command(intent, resetStack);
        mViewCommands.beforeApply(openActivity1Command);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.openActivity(intent, resetStack);
        }

        mViewCommands.afterApply(openActivity1Command);
    }

    public class OpenActivity1Command extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final Intent intent;
        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent, boolean clearBackStack)
        {
            // Shares the tag openActivity with the one-argument variant. Under
            // OneExecutionStateStrategy tags do not merge commands, so both kinds can be queued
            // together and replay in call order.
            super("openActivity", OneExecutionStateStrategy.class);

            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.openActivity(intent, clearBackStack);
        }
    }



    /**
     * Error messages use SkipStrategy, so one raised while no view is attached is never shown
     * later.
     */
    @Override
    public void showUnknownError() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowUnknownErrorCommand showUnknownErrorCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowUnknownErrorCommand();
        mViewCommands.beforeApply(showUnknownErrorCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showUnknownError();
        }

        mViewCommands.afterApply(showUnknownErrorCommand);
    }

    public class ShowUnknownErrorCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        ShowUnknownErrorCommand()
        {
            super("showUnknownError", SkipStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showUnknownError();
        }
    }



    /**
     * finish is one-shot. Called while detached, it waits in the queue and runs on the next view
     * that attaches.
     */
    @Override
    public void finish() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.FinishCommand finishCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.FinishCommand();
        mViewCommands.beforeApply(finishCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.finish();
        }

        mViewCommands.afterApply(finishCommand);
    }

    public class FinishCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        FinishCommand()
        {
            super("finish", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.finish();
        }
    }



    /**
     * Like showUnknownError, this is dropped when no view is attached.
     */
    @Override
    public void showNoInternetConnectionError() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowNoInternetConnectionErrorCommand showNoInternetConnectionErrorCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ShowNoInternetConnectionErrorCommand();
        mViewCommands.beforeApply(showNoInternetConnectionErrorCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.showNoInternetConnectionError();
        }

        mViewCommands.afterApply(showNoInternetConnectionErrorCommand);
    }

    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        ShowNoInternetConnectionErrorCommand()
        {
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.showNoInternetConnectionError();
        }
    }



    /**
     * Unlike openActivity, openUrl uses SkipStrategy, so a URL requested while detached is never
     * opened. The string is passed on unchanged, with no check for null or empty values.
     */
    @Override
    public void openUrl(String url) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenUrlCommand openUrlCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.OpenUrlCommand(url);
        mViewCommands.beforeApply(openUrlCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.openUrl(url);
        }

        mViewCommands.afterApply(openUrlCommand);
    }

    public class OpenUrlCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final String url;

        OpenUrlCommand(String url)
        {
            super("openUrl", SkipStrategy.class);

            this.url = url;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.openUrl(url);
        }
    }



    /**
     * Keyboard hiding is one-shot, so a request made while detached still reaches the next
     * attached view once.
     */
    @Override
    public void hideSoftKeyboard() {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.HideSoftKeyboardCommand hideSoftKeyboardCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.HideSoftKeyboardCommand();
        mViewCommands.beforeApply(hideSoftKeyboardCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.hideSoftKeyboard();
        }

        mViewCommands.afterApply(hideSoftKeyboardCommand);
    }

    public class HideSoftKeyboardCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        HideSoftKeyboardCommand()
        {
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            mvpView.hideSoftKeyboard();
        }
    }



    /**
     * The listener object itself is stored in the command. If the call happens while no view is
     * attached, the queue keeps the command and its listener referenced until a view attaches and
     * the replay removes it.
     */
    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener) {
        com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ReauthorizeCommand reauthorizeCommand
                = new com.zalrovex.vpn.screens.base_onboard.view.OnboardView$$State.ReauthorizeCommand(listener);
        mViewCommands.beforeApply(reauthorizeCommand);

        if (mViews == null || mViews.isEmpty()) {
            return;
        }

        for(com.zalrovex.vpn.screens.base_onboard.view.OnboardView view : mViews) {
            view.reauthorize(listener);
        }

        mViewCommands.afterApply(reauthorizeCommand);
    }

    public class ReauthorizeCommand extends ViewCommand<com.zalrovex.vpn.screens.base_onboard.view.OnboardView> {
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener)
        {
            super("reauthorize", OneExecutionStateStrategy.class);

            this.listener = listener;
        }

        @Override
        public void apply(com.zalrovex.vpn.screens.base_onboard.view.OnboardView mvpView) {
            // On replay the view receives the same listener instance that was captured at call
            // time.
            mvpView.reauthorize(listener);
        }
    }
}
