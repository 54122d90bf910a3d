/*
 * Account screen showing the user's id, free or premium type, and traffic or remaining days, all
 * read back from Session. onCreate binds the views and starts loadData, which refreshes product
 * info on a worker thread and then fills the views on the UI thread through onDataLoaded.
 * loadLimitInfo runs from both onCreate and onStart; for non-premium users it fetches traffic
 * figures, saves them to Session and redraws the traffic text, retrying after reauthorization on a
 * 401. The header's right button logs out and restarts at SplashActivity with a cleared task.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.ViewUtils;
import com.zalrovex.vpn.view.ImageButtonOnTouchListener;

import free.snowd.vpn.R;

public class AccountActivity extends LoadingScreenActivity {

    private TextView userIdTV;
    private TextView userTypeTV;
    private TextView userLimitTV;
    private TextView userTrafficLeftTV;
    private View backButton;
    private FrameLayout mainContainer;
    private ViewGroup userLimitLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account);
        // Views must be bound first, because the callbacks of loadData and loadLimitInfo write
        // into them.
        initializeLayout();
        loadData();

        // onStart also calls loadLimitInfo right after onCreate, so a fresh launch sends the limit
        // request twice.
        loadLimitInfo();
    }

    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingLayout();
                String token = Session.getToken(getApplicationContext());
                // Blocks this worker thread until the call returns. Its result is unused here,
                // because fillData reads every value back from Session.
                API.updateProductInfo(getApplicationContext(), token);
                onDataLoaded();
            }
        }).start();
    }

    private void onDataLoaded(){
        // Views may only be touched on the UI thread, so hiding the loader and filling the fields
        // is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingLayout();
                fillData();
            }
        });
    }

    private void loadLimitInfo() {
        // Skipped for premium accounts, so their traffic figures stay as Session already holds
        // them.
        if (Session.isPremiumAccount(this)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAnswer answer = API.getTrafficLimit(Session.getToken(AccountActivity.this));
                // Only a 200 that carries data updates Session. Any other code except 401 is
                // ignored, with no retry or message.
                if (answer.responseCode == 200 && answer.hasData()) {
                    updateLimitInfo((LimitInfoEntity) answer.responseServerAnswer);
                }
                if (answer.responseCode == 401) {
                    // Once the token is refreshed, the callback calls loadLimitInfo again on a new
                    // thread, so a repeated 401 starts reauthorization again.
                    ReauthorizeHelper.startReauthorize(AccountActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            loadLimitInfo();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateLimitInfo(LimitInfoEntity response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saved before redrawing, because fillUserTrafficOrDays reads the limit and the
                // remaining traffic back from Session.
                Session.saveLimitTraffic(AccountActivity.this, response.getLimitmb());
                Session.saveUsageTraffic(AccountActivity.this, response.getUsage());
                fillUserTrafficOrDays();
            }
        });
    }

    private void fillData()
    {
        fillUserType();
        fillUserEmail();
        fillUserTrafficOrDays();
    }

    private void fillUserTrafficOrDays()
    {
        int accountType = Session.getUserType(this);
        // Types 0 and 1 are traffic-limited free accounts; others are subscriptions counted in days
        if (accountType != 0 && accountType != 1) {
            userLimitLayout.setVisibility(View.GONE);
            userTrafficLeftTV.setText(String.format(getString(R.string.days), ((int) Session.getRemainingDays(this))));

            float remainingDays = Session.getRemainingDays(this);
            // Fractions are cut when cast, so 2.7 shows as 2 days and 0.5 shows as 0 days left.
            // Zero or a negative value shows the expired text instead.
            if (remainingDays > 0){
                userTrafficLeftTV.setText(String.format(getString(R.string.days_left), ((int) remainingDays)));
            } else {
                userTrafficLeftTV.setText(R.string.expired);
            }
        } else {
            userLimitLayout.setVisibility(View.VISIBLE);
            // Both values are cast to int, dropping fractions, so 1023.9 MB shows as 1023.
            userLimitTV.setText(String.format(getString(R.string.mb), ((int) Session.getLimitTraffic(this))));
            userTrafficLeftTV.setText(String.format(getString(R.string.mb), ((int) Session.getRemainingTraffic(this))));
        }
    }

    private void fillUserEmail()
    {
        int accountType = Session.getUserType(this);

        String userEmail = Session.getEmail(this);
        // A missing email is recorded in Crashlytics as a non-fatal exception, and the id view
        // keeps whatever text it had.
        if (userEmail==null) {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("EMAIL IS NULL"));
        } else {
            // replace removes every occurrence of the prefix string, not only a leading one.
            if (userEmail.contains(getString(R.string.zalrovex_email_prefix))){
                userEmail = userEmail.replace(getString(R.string.zalrovex_email_prefix), "");
            }

            // Type 0 shows only the local part of the address
            if (accountType == 0){
                // Keeps the text before the first "@", and an address with no "@" stays whole.
                userEmail = userEmail.split("@")[0];
            }

            userIdTV.setText(userEmail);
        }
    }

    private void fillUserType() {
        int accountType = Session.getUserType(this);
        // Uses the same type test as fillUserTrafficOrDays, so the label and the traffic or days
        // display agree.
        if (accountType != 0 && accountType != 1){
            userTypeTV.setText(getString(R.string.premium));
        } else {
            userTypeTV.setText(getString(R.string.free));
        }
    }

    private void initializeLayout() {
        TextView titleTV = findViewById(R.id.header_title);
        titleTV.setText(R.string.account_activity_header);
        mainContainer = findViewById(R.id.mainParent);
        // Pads the container by the status bar height so the content starts below the status bar.
        ViewUtils.setTopPadding(mainContainer, DeviceUtils.getStatusBarHeight());
        userTypeTV = findViewById(R.id.user_type_text_view);
        userIdTV = findViewById(R.id.user_id_text_view);
        userLimitTV = findViewById(R.id.user_limit_text_view);
        userLimitLayout = findViewById(R.id.user_limit_layout);
        // Hidden until fillUserTrafficOrDays shows it for types 0 and 1.
        userLimitLayout.setVisibility(View.GONE);
        userTrafficLeftTV = findViewById(R.id.user_traffic_left_text_view);
        // Sets backButton, which initButtonPressedState relies on in onStart; onCreate always runs
        // before onStart, so the field is set by then.
        setupButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the traffic figures refresh each time the user comes back to
        // this screen.
        loadLimitInfo();
        initButtonPressedState();
    }

    private void initButtonPressedState() {
        ImageButtonOnTouchListener.addListener(backButton);
        ImageButtonOnTouchListener.addListener(this, R.id.header_right_button);
    }


    private void setupButton() {
        backButton = findViewById(R.id.header_left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View logoutButton = findViewById(R.id.header_right_button);
        logoutButton.setVisibility(View.VISIBLE);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.logout(AccountActivity.this);
                Intent intent = new Intent(AccountActivity.this, SplashActivity.class);
                // Session is cleared first. NEW_TASK with CLEAR_TASK removes this and every other
                // activity in the task, so Back cannot return to the account screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

}
