/*
 * Holds the latest feedback and email text from the view and, on submit, checks the feedback first
 * and then the email before sending. The request runs on a new thread, and its answer is handled
 * on the UI thread. A 200 shows thanks and closes the screen, a 401 refreshes the token and sends
 * again, and any other code shows a generic error.
 */
package com.zalrovex.vpn.screens.feedback;

import android.text.Editable;
import android.text.TextUtils;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.base.presenter.BasePresenter;
import com.zalrovex.vpn.utils.ValidatorUtils;

public class FeedBackPresenter extends BasePresenter<FeedBackView> {

    /**
     * Both stay null until the first edit. TextUtils.isEmpty counts null as empty, so an untouched
     * form gets the feedback error.
     */
    private String feedback;
    private String email;

    public void onSubmitBtnClicked() {
        if (TextUtils.isEmpty(feedback)) { getViewState().showFeedbackEmptyError(); }
        else if (!ValidatorUtils.isValidEmail(email)) { getViewState().showInvalidEmailError(); }
        else { sendFeedback(); }
    }

    private void sendFeedback() {
        // false asks for a progress indicator the user cannot cancel while the request runs.
        getViewState().showProgress(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the fields on the worker thread at send time, so a resend after 401
                // carries the current text.
                ServerAnswer<Void> answer = API.sendFeedback(feedback, SettingsHelper.getEmail(getContext()), email);
                onRequestSent(answer);
            }
        }).start();
    }

    private void onRequestSent(final ServerAnswer<Void> answer) {
        // The answer arrives on the worker thread, and view-state calls are moved to the UI thread
        // before they reach the views.
        doInUiThread(new Runnable() {
            @Override
            public void run() {
                getViewState().hideProgress();
                if (answer.responseCode == 200) {
                    getViewState().showSuccessMessage();
                    getViewState().finish();
                } else if (answer.responseCode == 401) {
                    // Refresh the token, then resend the feedback
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            sendFeedback();
                        }
                    });
                } else {
                    getViewState().showUnknownError();
                }
            }
        });
    }

    public void setFeedback(Editable editable) { this.feedback = editable.toString(); }

    public void setEmail(Editable editable) { this.email = editable.toString(); }

    public void onBackBtnClicked() { getViewState().finish(); }
}
