/*
 * Moxy view state for FeedBackView. Each interface method wraps its call in a ViewCommand and
 * passes it to mViewCommands.beforeApply so the command's strategy can queue it. It then calls the
 * method on every attached view and calls afterApply so the strategy can drop what was delivered.
 * The strategy is fixed in each command's constructor: SkipStrategy keeps nothing, so the call
 * reaches only views attached at that moment. OneExecutionStateStrategy keeps the command until it
 * has run once, and AddToEndSingleStrategy keeps only the newest command of its kind. Views that
 * attach later get the kept commands replayed.
 */
package com.zalrovex.vpn.screens.feedback;

import android.content.Intent;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.arellomobile.mvp.viewstate.strategy.SkipStrategy;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import java.util.Iterator;

public class FeedBackView$$State extends MvpViewState<FeedBackView> implements FeedBackView {
    public FeedBackView$$State() {
    }

    public void showFeedbackEmptyError() {
        FeedBackView$$State.ShowFeedbackEmptyErrorCommand command = new FeedBackView$$State.ShowFeedbackEmptyErrorCommand();
        // Runs before delivery even when no view is attached, so a keeping strategy can store the
        // command for later views.
        this.mViewCommands.beforeApply(command);
        // mViews is null or empty when no view is attached. Then nothing is delivered and
        // afterApply is skipped, so a kept command stays queued.
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showFeedbackEmptyError();
            }

            // Called only after at least one view received the call, so OneExecutionStateStrategy
            // removes the command here.
            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Skip strategy: the error reaches only views attached now and is not replayed. The presenter
     * calls it only after the feedback check has passed.
     */
    public void showInvalidEmailError() {
        FeedBackView$$State.ShowInvalidEmailErrorCommand command = new FeedBackView$$State.ShowInvalidEmailErrorCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showInvalidEmailError();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Skip strategy, while finish is one-shot. After a 200 with no view attached, the thanks toast
     * is lost, but finish stays queued and closes the screen when a view attaches.
     */
    public void showSuccessMessage() {
        FeedBackView$$State.ShowSuccessMessageCommand command = new FeedBackView$$State.ShowSuccessMessageCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showSuccessMessage();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * AddToEndSingle: showProgress then hideProgress leaves [show, hide] queued. A second
     * showProgress drops the older show and appends, giving [hide, show], so a reattaching view
     * ends in the latest state.
     */
    public void showProgress(boolean isCancelable) {
        FeedBackView$$State.ShowProgressCommand command = new FeedBackView$$State.ShowProgressCommand(isCancelable);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showProgress(isCancelable);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Kept next to the last showProgress command; their order in the queue decides which one a
     * reattached view applies last.
     */
    public void hideProgress() {
        FeedBackView$$State.HideProgressCommand command = new FeedBackView$$State.HideProgressCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.hideProgress();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Text overload with Skip strategy, so a toast fired while no view is attached is never shown.
     */
    public void showToastShort(String message) {
        FeedBackView$$State.ShowToastShortCommand command = new FeedBackView$$State.ShowToastShortCommand(message);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showToastShort(message);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * The resource-id overload gets its own command class, ShowToastShort1Command, though both
     * share the tag showToastShort.
     */
    public void showToastShort(int stringResId) {
        FeedBackView$$State.ShowToastShort1Command command = new FeedBackView$$State.ShowToastShort1Command(stringResId);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showToastShort(stringResId);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Same Skip behavior as the short toasts: delivered only to views attached now.
     */
    public void showToastLong(String message) {
        FeedBackView$$State.ShowToastLongCommand command = new FeedBackView$$State.ShowToastLongCommand(message);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showToastLong(message);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Resource-id overload of showToastLong, backed by ShowToastLong1Command.
     */
    public void showToastLong(int stringResId) {
        FeedBackView$$State.ShowToastLong1Command command = new FeedBackView$$State.ShowToastLong1Command(stringResId);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showToastLong(stringResId);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * One-shot: with no view attached, the intent waits in the queue and is delivered once a view
     * attaches, then removed.
     */
    public void openActivity(Intent intent) {
        FeedBackView$$State.OpenActivityCommand command = new FeedBackView$$State.OpenActivityCommand(intent);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.openActivity(intent);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Same one-shot handling as openActivity(Intent), carrying clearBackStack through to the view
     * unchanged.
     */
    public void openActivity(Intent intent, boolean clearBackStack) {
        FeedBackView$$State.OpenActivity1Command command = new FeedBackView$$State.OpenActivity1Command(intent, clearBackStack);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.openActivity(intent, clearBackStack);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Reached from FeedBackPresenter for any response code other than 200 or 401; dropped if no
     * view is attached.
     */
    public void showUnknownError() {
        FeedBackView$$State.ShowUnknownErrorCommand command = new FeedBackView$$State.ShowUnknownErrorCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showUnknownError();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * One-shot, so a finish issued while the activity is detached is still applied to the next
     * view that attaches.
     */
    public void finish() {
        FeedBackView$$State.FinishCommand command = new FeedBackView$$State.FinishCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.finish();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Skip strategy: dropped when no view is attached.
     */
    public void showNoInternetConnectionError() {
        FeedBackView$$State.ShowNoInternetConnectionErrorCommand command = new FeedBackView$$State.ShowNoInternetConnectionErrorCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.showNoInternetConnectionError();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * The URL is delivered as given. With Skip strategy, only views attached at this moment
     * receive it.
     */
    public void openUrl(String url) {
        FeedBackView$$State.OpenUrlCommand command = new FeedBackView$$State.OpenUrlCommand(url);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.openUrl(url);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * One-shot: queued until a view attaches, then removed after it runs.
     */
    public void hideSoftKeyboard() {
        FeedBackView$$State.HideSoftKeyboardCommand command = new FeedBackView$$State.HideSoftKeyboardCommand();
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.hideSoftKeyboard();
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * One-shot: if no view is attached after a 401, this command and its resending listener stay
     * queued until a view attaches and applies it.
     */
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener listener) {
        FeedBackView$$State.ReauthorizeCommand command = new FeedBackView$$State.ReauthorizeCommand(listener);
        this.mViewCommands.beforeApply(command);
        if (this.mViews != null && !this.mViews.isEmpty()) {
            Iterator iterator = this.mViews.iterator();

            while(iterator.hasNext()) {
                FeedBackView view = (FeedBackView)iterator.next();
                view.reauthorize(listener);
            }

            this.mViewCommands.afterApply(command);
        }
    }

    /**
     * Holds the listener until the command is applied, which keeps the listener and anything it
     * references reachable while queued.
     */
    public class ReauthorizeCommand extends ViewCommand<FeedBackView> {
        public final ReauthorizeHelper.UpdateTokenListener listener;

        ReauthorizeCommand(ReauthorizeHelper.UpdateTokenListener listener) {
            super("reauthorize", OneExecutionStateStrategy.class);
            this.listener = listener;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.reauthorize(this.listener);
        }
    }

    /**
     * One-shot like FinishCommand: kept until a view applies it once.
     */
    public class HideSoftKeyboardCommand extends ViewCommand<FeedBackView> {
        HideSoftKeyboardCommand() {
            super("hideSoftKeyboard", OneExecutionStateStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.hideSoftKeyboard();
        }
    }

    /**
     * apply forwards the stored URL. With SkipStrategy the command is never kept, so replay never
     * reaches it.
     */
    public class OpenUrlCommand extends ViewCommand<FeedBackView> {
        public final String url;

        OpenUrlCommand(String url) {
            super("openUrl", SkipStrategy.class);
            this.url = url;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.openUrl(this.url);
        }
    }

    /**
     * Skip strategy, the same as the other error commands here.
     */
    public class ShowNoInternetConnectionErrorCommand extends ViewCommand<FeedBackView> {
        ShowNoInternetConnectionErrorCommand() {
            super("showNoInternetConnectionError", SkipStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showNoInternetConnectionError();
        }
    }

    /**
     * Tag finish with the one-shot strategy; this command closes the screen after success or a
     * back tap.
     */
    public class FinishCommand extends ViewCommand<FeedBackView> {
        FinishCommand() {
            super("finish", OneExecutionStateStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.finish();
        }
    }

    /**
     * Skip strategy: a failed request with no view attached leaves no error for the next view.
     */
    public class ShowUnknownErrorCommand extends ViewCommand<FeedBackView> {
        ShowUnknownErrorCommand() {
            super("showUnknownError", SkipStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showUnknownError();
        }
    }

    /**
     * Shares the tag openActivity with OpenActivityCommand; the class tells the two overloads
     * apart.
     */
    public class OpenActivity1Command extends ViewCommand<FeedBackView> {
        public final Intent intent;
        public final boolean clearBackStack;

        OpenActivity1Command(Intent intent, boolean clearBackStack) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
            this.clearBackStack = clearBackStack;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.openActivity(this.intent, this.clearBackStack);
        }
    }

    /**
     * One-shot: the stored intent is applied once, then the strategy removes the command.
     */
    public class OpenActivityCommand extends ViewCommand<FeedBackView> {
        public final Intent intent;

        OpenActivityCommand(Intent intent) {
            super("openActivity", OneExecutionStateStrategy.class);
            this.intent = intent;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.openActivity(this.intent);
        }
    }

    /**
     * Stores the resource id as an int, passed unchanged to showToastLong(int).
     */
    public class ShowToastLong1Command extends ViewCommand<FeedBackView> {
        public final int stringResId;

        ShowToastLong1Command(int stringResId) {
            super("showToastLong", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showToastLong(this.stringResId);
        }
    }

    /**
     * Text form of the long toast. With Skip strategy, its stored message is used only by apply.
     */
    public class ShowToastLongCommand extends ViewCommand<FeedBackView> {
        public final String message;

        ShowToastLongCommand(String message) {
            super("showToastLong", SkipStrategy.class);
            this.message = message;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showToastLong(this.message);
        }
    }

    /**
     * Stores the resource id; apply calls the int overload of showToastShort.
     */
    public class ShowToastShort1Command extends ViewCommand<FeedBackView> {
        public final int stringResId;

        ShowToastShort1Command(int stringResId) {
            super("showToastShort", SkipStrategy.class);
            this.stringResId = stringResId;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showToastShort(this.stringResId);
        }
    }

    /**
     * Text form; it shares the tag showToastShort with ShowToastShort1Command.
     */
    public class ShowToastShortCommand extends ViewCommand<FeedBackView> {
        public final String message;

        ShowToastShortCommand(String message) {
            super("showToastShort", SkipStrategy.class);
            this.message = message;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showToastShort(this.message);
        }
    }

    /**
     * Its own class, so AddToEndSingleStrategy keeps one hide entry apart from the show entry.
     */
    public class HideProgressCommand extends ViewCommand<FeedBackView> {
        HideProgressCommand() {
            super("hideProgress", AddToEndSingleStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.hideProgress();
        }
    }

    /**
     * isCancelable is captured so a replayed command restores the same cancelable setting.
     */
    public class ShowProgressCommand extends ViewCommand<FeedBackView> {
        public final boolean isCancelable;

        ShowProgressCommand(boolean isCancelable) {
            super("showProgress", AddToEndSingleStrategy.class);
            this.isCancelable = isCancelable;
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showProgress(this.isCancelable);
        }
    }

    public class ShowSuccessMessageCommand extends ViewCommand<FeedBackView> {
        ShowSuccessMessageCommand() {
            super("showSuccessMessage", SkipStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showSuccessMessage();
        }
    }

    /**
     * Skip strategy, as declared on FeedBackView.showInvalidEmailError.
     */
    public class ShowInvalidEmailErrorCommand extends ViewCommand<FeedBackView> {
        ShowInvalidEmailErrorCommand() {
            super("showInvalidEmailError", SkipStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showInvalidEmailError();
        }
    }

    /**
     * apply is what replay would call, but Skip means this command is never kept, so it runs only
     * through the direct loop in showFeedbackEmptyError.
     */
    public class ShowFeedbackEmptyErrorCommand extends ViewCommand<FeedBackView> {
        ShowFeedbackEmptyErrorCommand() {
            super("showFeedbackEmptyError", SkipStrategy.class);
        }

        public void apply(FeedBackView mvpView) {
            mvpView.showFeedbackEmptyError();
        }
    }
}
