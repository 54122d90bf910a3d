/*
 * Base MVP presenter that views extending BaseView plug into. Its constructor runs two hooks,
 * initData then onCreate. It offers the application context, a way to post work to the main
 * thread, and forwarding of reauthorization to the view state.
 */
package com.zalrovex.vpn.screens.base.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.arellomobile.mvp.MvpPresenter;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.screens.base.view.BaseView;

public class BasePresenter<T extends BaseView> extends MvpPresenter<T> {
    protected final String TAG = getClass().getSimpleName();

    public BasePresenter() {
        // Both hooks run inside the base constructor, before a subclass's own field initializers,
        // so overrides must not rely on subclass fields set in declarations.
        initData();
        onCreate();
    }

    protected Context getContext() {
        return ZalrovexVpnApplication.getContext();

    }

    protected void onCreate() {
    }

    protected void initData() {
    }

    protected void doInUiThread(Runnable runnable) {
        // Work is always posted to the main looper, so it runs later, even when the caller is
        // already on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    protected void reauthorize(ReauthorizeHelper.UpdateTokenListener updateTokenListener) {
        // The call goes through the view state, so it follows the OneExecution strategy declared
        // in BaseView.
        getViewState().reauthorize(updateTokenListener);
    }
}
