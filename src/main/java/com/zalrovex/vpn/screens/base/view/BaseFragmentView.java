/*
 * Fragment counterpart of BaseActivityView. onCreateView inflates the subclass layout, builds a
 * progress dialog on the host activity, binds ButterKnife views, then calls setupView.
 * onDestroyView undoes this: it hides the keyboard, unbinds the views and dismisses the dialog.
 * Keyboard hiding and URL opening go through the host, which must be a BaseActivityView.
 */
package com.zalrovex.vpn.screens.base.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.arellomobile.mvp.MvpAppCompatFragment;
import com.zalrovex.vpn.helper.ReauthorizeHelper;

import free.snowd.vpn.R;

import timber.log.Timber;

public abstract class BaseFragmentView extends MvpAppCompatFragment implements BaseView {
    protected final String TAG = getClass().getSimpleName();

    private ProgressDialog progressDialog;
    private Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        prepareProgressDialog();
        unbinder = ButterKnife.bind(this, view);
        setupView(savedInstanceState);
        return view;
    }

    protected abstract int getLayoutResId();

    protected abstract void setupView(Bundle savedInstanceState);

    private void prepareProgressDialog() {
        // The dialog uses the host activity as its context, which is available while onCreateView
        // runs.
        progressDialog = new ProgressDialog(getActivity(), R.style.BaseProgressDialog);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
    }

    @Override
    public void showProgress(boolean cancelable) {
        Timber.d("showProgress");
        // Any exception from the dialog, such as a failure to show it, is caught and printed
        // instead of crashing the screen.
        try {
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void hideProgress() {
        Timber.d("hideProgress");
        try {
            progressDialog.hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void dismissProgress() {
        Timber.d("dismissProgress");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideSoftKeyboard();
        // After unbind, the bound view fields are cleared and must not be used until the view is
        // created again.
        unbinder.unbind();
        dismissProgress();
    }

    @Override
    public void showToastShort(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastShort(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastLong(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showToastLong(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openActivity(Intent intent) {
        openActivity(intent, false);
    }

    @Override
    public void openActivity(Intent intent, boolean clearTask) {
        if (!clearTask) {
            startActivity(intent);
        } else {
            // NEW_TASK with CLEAR_TASK empties the task, so the target becomes its root; the host
            // activity is then finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void showUnknownError() {
        showToastShort(R.string.unknown_error);
    }

    @Override
    public void finish() {
        // finish closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    @Override
    public void showNoInternetConnectionError() {
        showToastShort(R.string.check_internet);
    }

    /**
     * The host is cast to BaseActivityView, so hosting this fragment in any other activity throws
     * ClassCastException here and in hideSoftKeyboard.
     */
    @Override
    public void openUrl(String url) {
        ((BaseActivityView) getActivity()).openUrl(url);
    }

    @Override
    public void hideSoftKeyboard() {
        ((BaseActivityView) getActivity()).hideSoftKeyboard();
    }

    @Override
    public void reauthorize(ReauthorizeHelper.UpdateTokenListener updateTokenListener) {
        // The host activity is passed as the context for the reauthorization flow.
        ReauthorizeHelper.startReauthorize(getActivity(), updateTokenListener);
    }

}
