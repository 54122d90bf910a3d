/*
 * Feedback screen. Every edit in the feedback and email fields goes to FeedBackPresenter, and
 * submit and back taps are forwarded to it. Its error and success callbacks come back as short
 * toasts. setupView sets the header, pads the container and then attaches the text listeners;
 * these use the bound views, so the views must be set before it runs.
 */
package com.zalrovex.vpn.screens.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.zalrovex.vpn.screens.base.view.BaseActivityView;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.ViewUtils;

import free.snowd.vpn.R;

public class FeedBackActivity extends BaseActivityView implements FeedBackView {

    /**
     * The Intent gets no FLAG_ACTIVITY_NEW_TASK, so context is expected to be an Activity.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        context.startActivity(intent);
    }

    /**
     * Package-private so FeedBackActivity$$PresentersBinder can assign it; it is null until Moxy
     * binds.
     */
    @InjectPresenter
    FeedBackPresenter presenter;

    /**
     * Set and cleared by FeedBackActivity_ViewBinding, which also needs package access to these
     * fields.
     */
    @BindView(R.id.feedback_et)
    EditText feedbackET;

    @BindView(R.id.email_et)
    EditText emailET;

    @BindView(R.id.header_title)
    TextView headerTV;

    @BindView(R.id.mainContainer)
    FrameLayout mainContainer;

    @Override
    protected void setupView(Bundle savedInstanceState) {
        headerTV.setText(R.string.feed_back_screen_titile);
        // Top padding equal to the status bar height keeps the content from drawing under the
        // status bar.
        ViewUtils.setTopPadding(mainContainer, DeviceUtils.getStatusBarHeight());
        setupListeners();
    }

    private void setupListeners() {
        feedbackET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) { presenter.setFeedback(editable); }
        });
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) { presenter.setEmail(editable); }
        });
    }

    @OnClick(R.id.submit_btn)
    public void onSubmitBtnClicked() { presenter.onSubmitBtnClicked(); }

    @OnClick(R.id.header_left_button)
    public void onBackBtnClicked() { presenter.onBackBtnClicked(); }

    @Override
    public void showFeedbackEmptyError() { showToastShort(R.string.feed_back_screen_feedback_empty_error); }

    @Override
    public void showInvalidEmailError() {
        showToastShort(R.string.feed_back_screen_email_invalid_error);
    }

    @Override
    public void showSuccessMessage() {
        showToastShort(R.string.feed_back_screen_thank);
    }

    @Override
    protected int getLayoutResId() { return R.layout.activity_feedback; }
}
