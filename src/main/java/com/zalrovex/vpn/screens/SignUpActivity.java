/*
 * Runs the registration screen: it checks the email and an optional invite code, then starts a
 * RegistrationAsyncTask whose RegistrationProcessor reports through two anonymous callbacks, one
 * for registration answers and one for common request states and errors. On success it opens
 * AfterSignUpActivity, either for a result in result mode or in place of this screen. In result
 * mode, RESULT_OK coming back from sign-in or after-sign-up is passed on to this screen's caller,
 * so the whole chain closes with success. The email may be prefilled from the EXTRA_EMAIL extra.
 */
package com.zalrovex.vpn.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.processor.AbstractProcessor;
import com.zalrovex.vpn.api.processor.RegistrationProcessor;
import com.zalrovex.vpn.async.RegistrationAsyncTask;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.ValidatorUtils;
import com.zalrovex.vpn.view.MapView;

import free.snowd.vpn.R;

import timber.log.Timber;

public class SignUpActivity extends LoadingScreenActivity {
    /**
     * Shared key: build writes it into the AfterSignUpActivity intent, and preSetupEmail reads it
     * from this screen's own intent.
     */
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    /**
     * Codes are checked only for length before sending. For example, "ABCD" has length 4 and shows
     * the wrong-code toast, while "ABCDE" is sent.
     */
    private static final int MIN_PROMO_SIZE = 5;
    /**
     * Fixed duration of both fades. showEnterCodeView also uses it as the fade-in start delay.
     */
    private static final long FADE_ANIM_DURATION = 300;

    private EditText emailET;
    private EditText inviteCodeET;
    private RegistrationAsyncTask registerAsyncTask;
    private View enterCodeBtn;
    private View haveAccountBtn;
    private View registerBtn;
    private View backButton;
    private boolean toReturnResultToMapActivity;

    /**
     * Returns an intent for AfterSignUpActivity, not for this class. successRegistrate uses it to
     * carry the registered email on.
     */
    public static Intent build(Context context, String email) {
        Intent intent = new Intent(context, AfterSignUpActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_up);
        // Read once here. It decides the routes in successRegistrate and goToSignInActivity.
        toReturnResultToMapActivity = getIntent().getBooleanExtra("return_result_to_map_activity",
                false);
        initView();
        initListeners();
        // Runs after initView, because emailET must already be found.
        preSetupEmail();
        AnalyticUtils.sendTrigger(this, "page_registration_view"); //analytics
    }

    private void preSetupEmail() {
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            emailET.setText(email);
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpActivity.this.onBackPressed();
            }
        });
        haveAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSignInActivity();
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRegister();
            }
        });
        enterCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnterCodeView();
            }
        });
    }

    private void showEnterCodeView() {
        // The invite field fades in after a delay of one fade length. The button's fade starts at
        // once and the button is removed from the layout right away.
        fadeInView(inviteCodeET, FADE_ANIM_DURATION);
        fadeOutView(enterCodeBtn, 0);
        enterCodeBtn.setVisibility(View.GONE);
        inviteCodeET.setVisibility(View.VISIBLE);
    }

    private void fadeOutView(View view, long offset) {
        // Alpha goes from fully visible to invisible over FADE_ANIM_DURATION; offset only delays
        // the start.
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(FADE_ANIM_DURATION);
        fade.setStartOffset(offset);
        view.startAnimation(fade);
    }

    private void fadeInView(View view, long offset) {
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(FADE_ANIM_DURATION);
        fade.setStartOffset(offset);
        view.startAnimation(fade);
    }

    private void tryRegister() {
        // Steps in order: an invalid email stops everything. Then an empty code registers without
        // a code, a code shorter than MIN_PROMO_SIZE shows an error with no request, and any
        // longer code is sent as a string.
        String email = getInputtedEmail();
        boolean isMailValid = isValidEmail(email);
        if (!isMailValid) {
            showBadEmailWarning();
            return;
        }

        // TextUtils.isEmpty treats both null and zero-length text as empty, so either case
        // registers without a code.
        if (TextUtils.isEmpty(getInputtedCode())) {
            startRegisterAsyncTask(getInputtedEmail(), null);
        } else if (getInputtedCode().length() < MIN_PROMO_SIZE) {
            showWrongPromoCodeError();
        } else {
            startRegisterAsyncTask(getInputtedEmail(), getInputtedCode().toString());
        }
    }

    private void startRegisterAsyncTask(String email, String code) {
        // The email is saved before the request, even if registration then fails.
        // SignInActivity.setupView prefills its email field from this value.
        SettingsHelper.setLastUsedEmail(this, email);
        registerAsyncTask = new RegistrationAsyncTask(this, email, code, new RegistrationProcessor(new RegistrationProcessor.IRegistrationCallback() {
            @Override
            public void emailIsExistError403(ServerAnswer answer) {
                Toast.makeText(SignUpActivity.this, getString(R.string.email_exist), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void emailHasWrongFormatError400(ServerAnswer answer) {
                Toast.makeText(SignUpActivity.this, getString(R.string.email_has_wrong_format), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void successRegistrate(UserInfoMD user) {
                SettingsHelper.setFirstOnBoardingRegistrationProcess(SignUpActivity.this, false);
                if (toReturnResultToMapActivity) {
                    // analytics
                    AnalyticUtils.sendAmplitudeTrigger("map_registration_success");
                    AnalyticUtils.sendAppsflyerTrigger("map_registration_success");
                    // end analytics
                    startActivityForResult(AfterSignUpActivity.build(SignUpActivity.this, getInputtedEmail())
                            .putExtra("return_result_to_map_activity", true), MapView.AFTER_SIGN_UP_REQUEST_CODE);
                } else {
                    startActivity(AfterSignUpActivity.build(SignUpActivity.this, getInputtedEmail()));
                    finish();
                }
            }
        },
                new AbstractProcessor.ICommonAPIRequestCallback() {
                    @Override
                    public void startAsyncTask() {
                        showLoadingLayout();
                    }

                    @Override
                    public void finishAsyncTask() {
                        hideLoadingLayout();
                    }

                    @Override
                    public void showErrorDuringRequest(ServerAnswer answer) {
                        Toast.makeText(SignUpActivity.this, getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void showUnknownError(ServerAnswer answer) {
                        Toast.makeText(SignUpActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                    }

                    // An expired-token answer is shown to the user as an unknown error.
                    @Override
                    public void showTokenExpiredError401(ServerAnswer answer) {
                        showUnknownError(answer);
                    }

                    // A 404 answer is taken as an unknown invite code and shows the wrong-code
                    // toast.
                    @Override
                    public void showNoSuchUrlError404(ServerAnswer answer) {
                        showWrongPromoCodeError();
                    }
                }));
        registerAsyncTask.execute();
    }

    private void showWrongPromoCodeError() {
        Toast.makeText(this, R.string.wrong_promo_code, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending registration when the screen stops, skipping a task that is already
        // cancelled.
        if (registerAsyncTask != null
                && !registerAsyncTask.isCancelled()) {
            registerAsyncTask.cancel(false);
        }
    }

    private CharSequence getInputtedCode() {
        return inviteCodeET.getText();
    }

    private void initView() {
        emailET = findViewById(R.id.email_et);
        inviteCodeET = findViewById(R.id.invite_code_et);

        backButton = findViewById(R.id.back_btn);
        haveAccountBtn = findViewById(R.id.have_account_btn);
        registerBtn = findViewById(R.id.register_btn);
        enterCodeBtn = findViewById(R.id.enter_code_btn);
    }

    private void goToSignInActivity() {
        // Mirrors SignInActivity.tryToGoToSignUp: in result mode this screen waits for sign-in's
        // result; otherwise it is replaced.
        if (toReturnResultToMapActivity) {
            Intent intent = new Intent(this, SignInActivity.class);
            intent.putExtra("return_result_to_map_activity", true);
            startActivityForResult(intent, MapView.SIGN_IN_REQUEST_CODE);
        } else {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
        }

    }

    private boolean isValidEmail(String email) {
        return ValidatorUtils.isValidEmail(email);
    }

    private void showBadEmailWarning() {
        Toast.makeText(this, getString(R.string.PleaseEnterEmail), Toast.LENGTH_SHORT).show();
    }

    private String getInputtedEmail() {
        return emailET.getText().toString();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult. resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes pass on RESULT_OK and close this screen, so the caller that started
        // the chain receives success. Other results keep the screen open.
        switch (requestCode) {
            case MapView.SIGN_IN_REQUEST_CODE: {
                Timber.d("onActivityResult. SIGN_IN_REQUEST_CODE");
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            case MapView.AFTER_SIGN_UP_REQUEST_CODE: {
                Timber.d("onActivityResult. AFTER_SIGN_UP_REQUEST_CODE");
                if (resultCode == RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }
}
