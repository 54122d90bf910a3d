/*
 * Decides at splash time how a user without a stored token gets one. If a last auto-created
 * account is remembered, it logs that account back in; otherwise it runs automatic registration.
 * In both cases it saves the resulting account into Session and loads traffic limits before
 * reporting success. Results, progress and errors go only to the IRegisterListener, and 401, 403
 * and 404 responses all end up as unknown errors. The class itself is the common request callback
 * for registration, while login uses its own forwarding callback.
 */
package com.zalrovex.vpn.screens.splash;

import android.content.Context;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.processor.AbstractProcessor;
import com.zalrovex.vpn.api.processor.AuthenticateProcessor;
import com.zalrovex.vpn.api.processor.AutoRegistrationProcessor;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.async.AutoRegisterAsyncTask;
import com.zalrovex.vpn.async.LoginAsyncTask;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.session.Session;

public class AutoRegisterProcessor implements AbstractProcessor.ICommonAPIRequestCallback {
    public interface IRegisterListener {
        void onUserAlreadyRegistered();
        void onTaskStarted();
        void onTaskFinished();
        void onErrorDuringRequest(ServerAnswer serverAnswer);
        void onUnknownError(ServerAnswer serverAnswer);
        void onAutoUserLoggedIn();
    }

    private final Context context;
    private final IRegisterListener listener;

    public AutoRegisterProcessor(Context context, IRegisterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private boolean isAutoRegisterRunning;

    /**
     * There are three cases: a stored token means the user is already registered, no token but a
     * remembered auto-user email means log in again, and neither means register a new user.
     */
    public void startCheck() {
        if (Session.getToken(context) == null) {
            if (Session.getLastAutoUserEmail(context) != null) {
                loginAutoUser();
            } else {
                tryAutoRegister();
            }
        } else {
            listener.onUserAlreadyRegistered();
        }
    }

    private void tryAutoRegister() {
        // The flag skips a second registration while one is in flight; it is set before execute
        // and cleared only in finishAsyncTask, which registration reports through this object.
        if (!isAutoRegisterRunning) {
            AutoRegisterAsyncTask autoRegisterAsyncTask = new AutoRegisterAsyncTask(context, new AutoRegistrationProcessor(new AutoRegistrationProcessor.IAutoRegistrationCallback() {
                @Override
                public void successAutoRegistrate(AutoUserInfoMD autoUserInfoMD) {
                    autoUserLoggedIn(autoUserInfoMD, true);
                }

                @Override
                public void showNoSubscriptionError403(ServerAnswer serverAnswer) {
                    showUnknownError(serverAnswer);
                }
            }, this));
            isAutoRegisterRunning = true;
            autoRegisterAsyncTask.execute();
        }
    }

    private void autoUserLoggedIn(AutoUserInfoMD autoUserInfoMD, boolean newlyRegistered) {
        if(autoUserInfoMD != null) {
            // An account without products is treated as a failed response, because the first
            // product is saved as the subscription below.
            if(autoUserInfoMD.products == null || autoUserInfoMD.products.size() == 0) {
                showUnknownError(ServerAnswer.ERROR_DURING_PROCESS_RESPONSE);
                return;
            }
            Session.setCurrentUser(context, autoUserInfoMD);
            Session.saveEmail(context, autoUserInfoMD.email);
            Session.saveSubscription(context, autoUserInfoMD.products.get(0), true);
            // Remembering this auto user lets the next startCheck without a token log it back in
            // instead of registering again.
            Session.saveLastAutoUser(context, autoUserInfoMD);
            loadLimitInfo();
        } else {
            showUnknownError(ServerAnswer.ERROR_DURING_PROCESS_RESPONSE);
        }
    }

    private void loadLimitInfo() {
        // Premium accounts skip the limit request and report success at once, on the calling
        // thread.
        if (Session.isPremiumAccount(context)) {
            listener.onAutoUserLoggedIn();
            return;
        }

        // The limit request runs on a plain background thread, so in this branch
        // onAutoUserLoggedIn is called from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAnswer serverAnswer = API.getTrafficLimit(Session.getToken(context));
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    LimitInfoEntity limitInfo = (LimitInfoEntity) serverAnswer.responseServerAnswer;
                    Session.saveLimitTraffic(context, limitInfo.getLimitmb());
                    Session.saveUsageTraffic(context, limitInfo.getUsage());
                } else {
                    // On any failed or empty answer, fixed fallback values are stored: zero usage
                    // and a limit of 1000.
                    Session.saveUsageTraffic(context, 0.0F);
                    Session.saveLimitTraffic(context, 1000.0F);
                }
                listener.onAutoUserLoggedIn();
            }
        }).start();
    }

    private void loginAutoUser() {
        final String email = Session.getLastAutoUserEmail(context);
        final String password = Session.getLastAutoUserPassword(context);
        // Login reuses the stored credentials with a separate callback that forwards progress and
        // errors but never touches isAutoRegisterRunning.
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context, email, password, new AuthenticateProcessor(new AuthenticateProcessor.ILoginCallback() {
            @Override
            public void showUnauthorizedError401(ServerAnswer serverAnswer) {
                showTokenExpiredError401(serverAnswer);
            }

            @Override
            public void showNoSubscriptionError403(ServerAnswer serverAnswer) {
                // A 403 on login goes through the 404 handler, which, like the 401 path, ends in
                // onUnknownError.
                showNoSuchUrlError404(serverAnswer);
            }

            @Override
            public void authorizeSuccessfully200(UserInfoMD userInfoMD) {
                autoUserLoggedIn(generateAutoUserInfoMD(userInfoMD, email, password), false);
            }
        }, new AbstractProcessor.ICommonAPIRequestCallback() {
            @Override
            public void startAsyncTask() {
                listener.onTaskStarted();
            }

            @Override
            public void finishAsyncTask() {
                listener.onTaskFinished();
            }

            @Override
            public void showErrorDuringRequest(ServerAnswer serverAnswer) {
                AutoRegisterProcessor.this.showErrorDuringRequest(serverAnswer);
            }

            @Override
            public void showUnknownError(ServerAnswer serverAnswer) {
                AutoRegisterProcessor.this.showUnknownError(serverAnswer);
            }

            @Override
            public void showTokenExpiredError401(ServerAnswer serverAnswer) {
                AutoRegisterProcessor.this.showTokenExpiredError401(serverAnswer);
            }

            @Override
            public void showNoSuchUrlError404(ServerAnswer serverAnswer) {
                AutoRegisterProcessor.this.showNoSuchUrlError404(serverAnswer);
            }
        }));
        loginAsyncTask.execute();
    }

    /**
     * Wraps the login result with the credentials that were used, so the saved auto user keeps
     * them for the next login.
     */
    private AutoUserInfoMD generateAutoUserInfoMD(UserInfoMD userInfoMD, String email, String password) {
        AutoUserInfoMD autoUserInfoMD = new AutoUserInfoMD();
        autoUserInfoMD.email = email;
        autoUserInfoMD.password = password;
        autoUserInfoMD.setUserInfo(userInfoMD);

        return autoUserInfoMD;
    }

    @Override
    public void startAsyncTask() {
        listener.onTaskStarted();
    }

    @Override
    public void finishAsyncTask() {
        // Clearing the flag here, after registration finishes, is what lets tryAutoRegister run
        // again.
        isAutoRegisterRunning = false;
        listener.onTaskFinished();
    }

    @Override
    public void showErrorDuringRequest(ServerAnswer serverAnswer) {
        listener.onErrorDuringRequest(serverAnswer);
    }

    @Override
    public void showUnknownError(ServerAnswer serverAnswer) {
        listener.onUnknownError(serverAnswer);
    }

    @Override
    public void showTokenExpiredError401(ServerAnswer serverAnswer) {
        showUnknownError(serverAnswer);
    }

    @Override
    public void showNoSuchUrlError404(ServerAnswer serverAnswer) {
        showUnknownError(serverAnswer);
    }
}
