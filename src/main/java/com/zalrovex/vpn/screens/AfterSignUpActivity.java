/*
 * Shown after sign-up, it displays the email passed to build and leads the user on to
 * SignInActivity. When started with the return_result_to_map_activity flag, it opens sign-in for a
 * result under MapView.SIGN_IN_REQUEST_CODE and, on success, finishes with RESULT_OK so its own
 * caller learns of the sign-in; otherwise it just starts sign-in and closes.
 */
package com.zalrovex.vpn.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.view.MapView;

import free.snowd.vpn.R;

import timber.log.Timber;

public class AfterSignUpActivity extends ZalrovexActivity {

    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private View backBtn;
    private TextView emailTV;
    private Button signInButton;
    private boolean toReturnResultToMapActivity = false;

    /**
     * Builds the launch intent carrying the email that setupEmail shows.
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
		setContentView(R.layout.activity_after_sign_up);
		toReturnResultToMapActivity = getIntent().getBooleanExtra("return_result_to_map_activity", false);

		initView();
		initListeners();

        // Must come after initListeners, where emailTV is looked up.
        setupEmail();

        AnalyticUtils.sendTrigger(this, "page_doi_view");
    }

    private void setupEmail() {
        String email = getIntent().getStringExtra(EXTRA_EMAIL);
        emailTV.setText(email);
    }

    private void initView() {
		backBtn = findViewById(R.id.back_btn);
		signInButton = findViewById(R.id.sign_in_btn);
	}

	private void initListeners() {
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is passed on, so sign-in also reports back instead of navigating on its
				// own.
				if (toReturnResultToMapActivity) {
					Intent intent = new Intent(AfterSignUpActivity.this, SignInActivity.class);
					intent.putExtra("return_result_to_map_activity", true);
					startActivityForResult(intent, MapView.SIGN_IN_REQUEST_CODE);
				} else {
					startActivity(new Intent(AfterSignUpActivity.this, SignInActivity.class));

					// Finished so that pressing Back in sign-in does not return to this screen.
					finish();
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        emailTV = findViewById(R.id.email_tv);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.d("onActivityResult. resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case MapView.SIGN_IN_REQUEST_CODE:
				Timber.d("onActivityResult. SIGN_IN_REQUEST_CODE");
				// Only a successful sign-in is passed on; a cancelled one leaves this screen open.
				if(resultCode == RESULT_OK){
					setResult(RESULT_OK);
					finish();
				}
		}
	}
}
