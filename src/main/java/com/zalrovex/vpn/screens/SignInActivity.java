/*
 * Runs the sign-in screen: the email and password typed in go to a LoginAsyncTask, whose
 * AuthenticateProcessor reports back to this activity through both callback interfaces it
 * implements. The email captured at tap time is kept in a field and saved to the session when the
 * server returns a user with at least one product. Two flags set in onCreate choose how the screen
 * exits after success or back: result mode returns RESULT_OK to the caller, reauthorize mode
 * restarts the main screen, and otherwise the main screen opens in a cleared task. The sign-up
 * button can be hidden by an extra.
 */
package com.zalrovex.vpn.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.processor.AbstractProcessor;
import com.zalrovex.vpn.api.processor.AuthenticateProcessor;
import com.zalrovex.vpn.async.LoginAsyncTask;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.view.MapView;

import free.snowd.vpn.R;

import timber.log.Timber;

public class SignInActivity extends LoadingScreenActivity implements AbstractProcessor.ICommonAPIRequestCallback,
        AuthenticateProcessor.ILoginCallback {

    /**
     * Intent action checked by parseIntent; only an exact match turns on reauthorize mode.
     */
    public static final String NEED_REAUTHORIZE = "NEED_REAUTORIZE";
    /**
     * Read by setupView with a default of true, so a caller that omits this extra keeps the
     * sign-up button visible.
     */
    private static final String EXTRA_REGISTRATION_BTN_VISIBLE = "EXTRA_REGISTRATION_BTN_VISIBLE";

    private EditText emailET;
    private EditText passwordET;
    private View signInBtn;
    private View signUpBtn;
    private View backButton;
    private View resetPasswordBtn;
    private String password;
    /**
     * Set in tryToAuthenticateUser and read later by authorizeSuccessfully200, so the saved email
     * is the field's value at tap time, not at response time.
     */
    private String email;
    private LoginAsyncTask loginAsyncTask;
    /**
     * Set only by parseIntent; it changes both the back button and the exit route after a
     * successful sign-in.
     */
    private boolean isNeedReauthorize;
    /**
     * True only when the intent carries the return_result_to_map_activity extra, as
     * showActivityForSplashV2 and SignUpActivity set it.
     */
    private boolean toReturnResultToMapActivity;

    public static void showActivity(Context context, boolean signUpBtnVisible) {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra(EXTRA_REGISTRATION_BTN_VISIBLE, signUpBtnVisible);
        context.startActivity(intent);
    }

    /**
     * Starts this screen for a result under SIGN_IN_REQUEST_CODE, so the calling activity learns
     * from RESULT_OK that sign-in succeeded.
     */
    public static void showActivityForSplashV2(Activity activity, boolean signUpBtnVisible) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra(EXTRA_REGISTRATION_BTN_VISIBLE, signUpBtnVisible);
        intent.putExtra("return_result_to_map_activity", true);
        activity.startActivityForResult(intent, MapView.SIGN_IN_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);
        toReturnResultToMapActivity = getIntent().getBooleanExtra("return_result_to_map_activity",
                false);
        // Must come before setupListeners and setupView, which use the view fields it fills;
        // otherwise they would hit null views.
        initView();
        setupListeners();
        setupView();
        // Runs after setupView, so with the NEED_REAUTHORIZE action the session email replaces the
        // last used email that setupView prefilled.
        parseIntent();

        AnalyticUtils.sendTrigger(this, "page_login_view"); //analytics
    }

    private void parseIntent() {
        Intent intent = getIntent();
        boolean isNullIntent = intent == null;
        // An intent without an action means a normal sign-in, so reauthorize mode stays off.
        if (isNullIntent || intent.getAction() == null) {
            return;
        }
        // Only the exact NEED_REAUTHORIZE action enters reauthorize mode; any other action is
        // ignored.
        boolean isTokenExpired = intent.getAction().equals(NEED_REAUTHORIZE);
        if (isTokenExpired) {
            showErrorMessageWithWrongToken();
            isNeedReauthorize = true;
            inputOldLoginAndPassword();
        }

    }

    private void setupView() {
        String lastUsedEmail = SettingsHelper.getLastUsedEmail(this);
        if (lastUsedEmail != null) {
            emailET.setText(lastUsedEmail);
            // When a last email is prefilled, focus moves to the password field, since only that
            // field is still left to fill in.
            passwordET.requestFocus();
        }
        if (getIntent() != null) {
            if (!getIntent().getBooleanExtra(EXTRA_REGISTRATION_BTN_VISIBLE, true)) {
                signUpBtn.setVisibility(View.GONE);
            }
        }

    }

    private void setupListeners() {
        resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToAuthenticateUser();
            }
        });
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToGoToSignUp();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        resetPasswordBtn = findViewById(R.id.reset_password_btn);
        signInBtn = findViewById(R.id.sign_in_btn);
        signUpBtn = findViewById(R.id.sign_up_btn);
        backButton = findViewById(R.id.back_btn);
        emailET = findViewById(R.id.email_et);
        passwordET = findViewById(R.id.password_et);
    }

    private void showErrorMessageWithWrongToken() {
        Toast.makeText(this, getString(R.string.token_expired_error_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // In reauthorize mode, back does not return to the previous screen but restarts the main
        // screen in a new, cleared task.
        if (isNeedReauthorize) {
            goToMainScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When notNeedAuthorize is true, the main screen gets the NOT_NEED_AUTHORIZE extra. With
     * forcestart on, the intent also gets the launch action and smart connect is switched on.
     * NEW_TASK with CLEAR_TASK removes this screen and everything below it.
     */
    private void goToMainScreen(boolean notNeedAuthorize) {
        Intent intent = UserUtils.getMainActivityIntent(this);
        if (notNeedAuthorize) {
            intent.putExtra(MainActivity.NOT_NEED_AUTHORIZE, true);
        }
        if (SettingsHelper.isForcestartEnabled(this)) {
            intent.setAction("ACTION_LAUNCH_VPN");
            SettingsHelper.setSmartConnect(this, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void inputOldLoginAndPassword() {
        String newLogin = Session.getEmail(this);
        // A null session email leaves the field as setupView prefilled it.
        boolean validNewLogin = Session.getEmail(this) != null;
        if (validNewLogin) {
            emailET.setText(newLogin);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks a pending login to stop when the screen is no longer visible. false means a running
        // thread is not interrupted, and the isCancelled check skips an already cancelled task.
        if (loginAsyncTask != null && !loginAsyncTask.isCancelled()) {
            loginAsyncTask.cancel(false);
        }
    }

    private void tryToGoToSignUp() {
        // In result mode, this screen stays below SignUpActivity and waits for its answer in
        // onActivityResult. Otherwise it is replaced, so back from sign-up does not come back
        // here.
        if (toReturnResultToMapActivity) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("return_result_to_map_activity", true);
            startActivityForResult(intent, MapView.SIGN_UP_REQUEST_CODE);
        } else {
            startActivity(new Intent(this, SignUpActivity.class));
            finish();
        }
    }

    private void resetPassword() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpnservice.example/pwreset.php"));
        // Checks that some app can open the link before starting it. With no such app, the tap
        // does nothing instead of throwing ActivityNotFoundException.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
    }

    private void tryToAuthenticateUser() {
        email = getInputtedEmail();
        password = getInputtedPassword();
        // checkEmail rejects only null or empty text, and checkPassword returns true for any
        // input, so only an empty email field shows the warning.
        boolean emailAndPasswordValid = checkEmail(email) && checkPassword(password);
        if (emailAndPasswordValid) {
            // This activity is passed twice, as the common request callback and as the login
            // callback, so all server outcomes land in the methods below.
            loginAsyncTask = new LoginAsyncTask(this, email, password, new AuthenticateProcessor(this, this));
            loginAsyncTask.execute();
        } else {
            showBadEmailPasswordWarning();
        }
    }

    private void showBadEmailPasswordWarning() {
        Toast.makeText(this, getString(R.string.PleaseEnterEmail), Toast.LENGTH_SHORT).show();
    }

    private boolean checkPassword(String password) {
        return true;
    }

    private boolean checkEmail(String email) {
        return email != null && !email.isEmpty();
    }

    private String getInputtedPassword() {
        return passwordET.getText().toString();
    }

    private String getInputtedEmail() {
        return emailET.getText().toString();
    }


    @Override
    public void showNoSubscriptionError403(ServerAnswer answer) {
    }

    @Override
    public void showTokenExpiredError401(ServerAnswer answer) {
    }

    @Override
    public void showUnauthorizedError401(ServerAnswer answer) {
        // The toast is posted through runOnUiThread, so it shows on the main thread whichever
        // thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignInActivity.this, getString(R.string.wrong_login_or_password), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void authorizeSuccessfully200(UserInfoMD user) {
        // A null user becomes an unknown error. A user with a null or empty product list goes to
        // showNoSubscriptionError403, whose body here is empty, so nothing is stored and the
        // screen stays open.
        if (user == null) {
            showUnknownError(ServerAnswer.ERROR_DURING_PROCESS_RESPONSE);
        } else if (user.products == null || user.products.size() == 0) {
            showNoSubscriptionError403(ServerAnswer.ERROR_DURING_PROCESS_RESPONSE);
        } else {
            // The application context is used, so the stored session does not depend on this
            // activity's lifetime.
            doAuth(user, email, getApplicationContext());
            finishAuthorization();
        }
    }

    /**
     * Precondition: user.products must be non-empty, because get(0) throws on an empty list.
     * authorizeSuccessfully200 checks this before calling, and any other caller must do the same.
     */
    public static void doAuth(UserInfoMD user, String email, Context context) {
        Session.setCurrentUser(context, user);
        Session.saveEmail(context, email);
        SettingsHelper.setLastUsedEmail(context, email);
        Session.saveSubscription(context, user.products.get(0), true);
    }

    private void finishAuthorization() {
        // Both flags are written before any exit route, so all three routes leave the splash and
        // onboarding marked as done.
        SettingsHelper.setSplashShowed(this, true);
        SettingsHelper.setFirstOnBoardingRegistrationProcess(this, false);
        // Result mode is checked first, so a reauthorize intent that also carries the result extra
        // still returns RESULT_OK.
        if (toReturnResultToMapActivity) {
            // analytics
            AnalyticUtils.sendAmplitudeTrigger("map_login_success");
            AnalyticUtils.sendAppsflyerTrigger("map_login_success");
            // end analytics
            setResult(Activity.RESULT_OK);
            finish();
        } else if (isNeedReauthorize) {
            // Through onBackPressed this reaches goToMainScreen(false), so the NOT_NEED_AUTHORIZE
            // extra is not added in reauthorize mode.
            onBackPressed();
        } else {
            goToMainScreen(true);
        }
    }

    protected void showNOLocationsError() {
    }

    @Override
    public void showErrorDuringRequest(ServerAnswer answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignInActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showUnknownError(ServerAnswer answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignInActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showNoConfig() {
    }

    @Override
    public void showNoSuchUrlError404(ServerAnswer answer) {

    }

    @Override
    public void startAsyncTask() {
        // Called by the processor around the request. It pairs with finishAsyncTask to show and
        // hide the loading layer from LoadingScreenActivity.
        showLoadingLayout();
    }

    @Override
    public void finishAsyncTask() {
        hideLoadingLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult. resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-up request code is handled. A RESULT_OK from sign-up is passed on, so the
        // original caller also sees success. Any other result keeps this screen open.
        switch (requestCode) {
            case MapView.SIGN_UP_REQUEST_CODE: {
                Timber.d("onActivityResult. SIGN_UP_REQUEST_CODE");
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }
}
