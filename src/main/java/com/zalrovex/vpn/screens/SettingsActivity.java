/*
 * Settings screen that shows the stored VPN preferences as switches, writes each toggle back
 * through SettingsHelper, and shows the account's remaining traffic or days. onCreate finds the
 * views and attaches listeners, then loads the saved switch states and the upgrade rows. onStart
 * refreshes the top text, fetches traffic limits on a worker thread, binds the VPN service into
 * the inherited mConnection and mService, and adds touch feedback; onStop unbinds it. Toggling
 * full privacy or antiprism mode restarts a live VPN connection through the bound service so the
 * new setting takes effect.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.URLConstants;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.feedback.FeedBackActivity;
import com.zalrovex.vpn.screens.splash.activity.view.SplashActivity;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.UserUtils;
import com.zalrovex.vpn.utils.ViewUtils;
import com.zalrovex.vpn.view.ImageButtonOnTouchListener;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

/**
 * mService and mConnection are inherited; they are bound in onStart and released in onStop, and
 * the VPN restart logic reads mService.
 */
public class SettingsActivity extends LoadingScreenActivity implements View.OnClickListener, ITryBindService {

    private static final String TAG = "SettingsActivity";

    private static final String SETTINGS_SCREEN = "settings_screen";

    private LinearLayout mainContainer;

    /**
     * Holds remaining traffic for user types 0 and 1 and remaining days for any other type; it is
     * rewritten on create, on every start and after limit info arrives.
     */
    private TextView leftTrafficOrDaysTextView;
    private View trafficAmountLayout;
    private SwitchButton switchAlwaysOn;
    private SwitchButton switchFullPrivacy;
    private SwitchButton switchTrustCellular;
    private TextView upgradeRow;
    private TextView upgradeToPremiumRow;
    private TextView account;
    private TextView termOfServiceRow;
    private TextView privacyPolicyRow;
    private TextView helpRow;
    private TextView openSourceLicencesRow;
    private ImageView logoutButton;
    private EditText ETLogin;
    private SwitchButton switchSmartConnect;

    private SwitchButton switchAntiprismMode;
    private SwitchButton switchZalrovexCloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initializeLayout attaches the switch listeners before setupView loads the stored states,
        // so any setChecked that changes a switch fires its listener and writes the same value
        // back.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        initializeActionBar();
        initializeLayout();
        initTopTextView();
        setupView();
    }

    private void setupView() {
        setupSwitchStatus();
        setupUpgradeBtn();
    }

    private void setupUpgradeBtn() {
        // A premium account sees upgrade_layout and has the upgrade-to-premium row hidden; a
        // non-premium account gets the opposite.
        if (Session.isPremiumAccount(this)) {
            findViewById(R.id.upgrade_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.upgrade_to_premium_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.upgrade_layout).setVisibility(View.GONE);
            findViewById(R.id.upgrade_to_premium_layout).setVisibility(View.VISIBLE);
        }
    }

    private void setupSwitchStatus() {
        // If full privacy or antiprism is restored to a state that differs from the layout
        // default, its listener calls restartOpenVPNIfIsNeeded; when mService is still null, the
        // state reads DISCONNECTED and nothing restarts.
        switchFullPrivacy.setChecked(SettingsHelper.getFullPrivacy(this));
        switchSmartConnect.setChecked(SettingsHelper.getSmartConnect(this));
        switchAntiprismMode.setChecked(SettingsHelper.getAntiprismMode(this));
        switchZalrovexCloud.setChecked(SettingsHelper.isZalrovexCloudActive(this));

        // Antiprism mode is always enabled, and clearing the row's click listener leaves taps to
        // the switch itself.
        switchAntiprismMode.setEnabled(true);
        findViewById(R.id.antiprism_mode_layout).setOnClickListener(null);

        // only user type 2 may use the cloud switch, others are sent to the upgrade screen
        if (Session.getUserType(this) == 2) {
            switchZalrovexCloud.setEnabled(true);
            findViewById(R.id.zalrovex_cloud_layout).setOnClickListener(null);
        } else {
            // A disabled switch ignores taps, so the row listener sends the user to
            // SubscriptionActivity instead. The row is set GONE in initializeLayout and takes no
            // taps while hidden.
            switchZalrovexCloud.setEnabled(false);
            findViewById(R.id.zalrovex_cloud_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpgradeScreen();
                }
            });
        }

        setupSmartConnectBtn();

        //Other settings
        setupAlwaysOnBtn();
    }

    private void setupAlwaysOnBtn() {
        switchAlwaysOn.setChecked(SettingsHelper.getAlwaysOn(this));
        switchTrustCellular.setChecked(SettingsHelper.getTrustCellular(this));
        // VERSION_CODES.M is API 23, so these rows are hidden from API 24 up and shown on API 23
        // and below, although their switches still load their stored values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            findViewById(R.id.always_on_layout).setVisibility(View.GONE);
            findViewById(R.id.always_on_line).setVisibility(View.GONE);
            findViewById(R.id.trust_cellular_layout).setVisibility(View.GONE);
            findViewById(R.id.trust_cellular_line).setVisibility(View.GONE);
        }
    }

    private void setupSmartConnectBtn() {
        switchSmartConnect.setEnabled(true);
        findViewById(R.id.smart_connect_layout).setOnClickListener(null);
    }

    private void loadLimitInfo() {
        // Premium accounts show days instead of traffic, so they skip the limit request.
        if (Session.isPremiumAccount(this)) {
            return;
        }
        // The network call runs off the UI thread, and results are handed back through
        // updateLimitInfo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This request blocks, which is why it runs on this worker thread and not the UI
                // thread.
                ServerAnswer result = API.getTrafficLimit(Session.getToken(SettingsActivity.this));
                // Only a 200 that carries data updates the session; any other code except 401 is
                // dropped without feedback.
                if (result.responseCode == 200 && result.hasData()) {
                    updateLimitInfo((LimitInfoEntity) result.responseServerAnswer);
                }

                if (result.responseCode == 401) {
                    // On 401 the token is renewed, and the callback calls loadLimitInfo again,
                    // which starts a fresh thread and request with the new token.
                    ReauthorizeHelper.startReauthorize(SettingsActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            loadLimitInfo();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateLimitInfo(final LimitInfoEntity limitInfoEntity) {
        // The session writes and the view updates are posted to the UI thread because Android
        // views may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The limit and usage are saved first so that fillTopTextViewWithUserType and
                // setupUpgradeBtn read the fresh session values.
                Session.saveLimitTraffic(SettingsActivity.this, limitInfoEntity.getLimitmb());
                Session.saveUsageTraffic(SettingsActivity.this, limitInfoEntity.getUsage());
                fillTopTextViewWithUserType();
                setupUpgradeBtn();
            }
        });
    }

    private void showTipMessage(String title, String msg) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(title)
                .content(msg)
                .cancelable(true)

                .positiveText(android.R.string.ok);

        builder.build().show();
    }

    private void initTopTextView() {
        leftTrafficOrDaysTextView = findViewById(R.id.left_traffic_text_view);
        fillTopTextViewWithUserType();
    }

    private void fillTopTextViewWithUserType() {
        int userType = Session.getUserType(this);
        // Types 0 and 1 show traffic; every other value, including 2, shows days left or expired.
        if (userType == 0 || userType == 1) {
            fillDataForFreeOrFakeUser();
        } else {
            fillDataForVipUser();
        }
    }

    private void initializeActionBar() {
        TextView titleText = findViewById(R.id.header_title);
        titleText.setText(R.string.settings_activity_header_title);

        View leftButton = findViewById(R.id.header_left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        View rightButton = findViewById(R.id.header_right_button);
        // User type 0 gets no logout button; INVISIBLE keeps its space so the header title stays
        // in place.
        if (Session.getUserType(this) == 0) {
            rightButton.setVisibility(View.INVISIBLE);
        } else {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Session.logout(SettingsActivity.this);
                    Intent logoutIntent = new Intent(SettingsActivity.this, SplashActivity.class);
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, so after logout
                    // Back cannot return to this screen.
                    logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(logoutIntent);
                }
            });
        }
    }

    private void fillDataForVipUser() {
        float remainingDays = Session.getRemainingDays(this);
        Log.d("SUBSC_TEXT", "fillDataForVipUser. remainingDays: " + remainingDays);
        // The days are cast to int, which truncates: 2.7 shows as 2 days left, and 0.4 is still
        // above 0 and shows as 0 days left instead of expired.
        if (remainingDays > 0) {
            leftTrafficOrDaysTextView.setText(String.format(getString(R.string.days_left), (int) remainingDays));
        } else {
            leftTrafficOrDaysTextView.setText(R.string.expired);
        }
    }

    private void fillDataForFreeOrFakeUser() {
        float remainingTraffic = Session.getRemainingTraffic(this);
        // The same truncation applies here: 0.5 remaining passes the check and is shown as 0
        // through the count_left_traffic format.
        if (remainingTraffic > 0) {
            leftTrafficOrDaysTextView.setText(String.format(getString(R.string.count_left_traffic), (int) Session.getRemainingTraffic(this)));
        } else {
            leftTrafficOrDaysTextView.setText(R.string.no_traffic_left);
        }
    }

    private void initializeLayout() {
        mainContainer = findViewById(R.id.mainParent);
        // Pads the root by the status bar height so the content starts below the status bar.
        ViewUtils.setTopPadding(mainContainer, DeviceUtils.getStatusBarHeight());
        switchAlwaysOn = findViewById(R.id.switchAlwaysOn);
        switchFullPrivacy = findViewById(R.id.switchFullPrivacy);
        switchTrustCellular = findViewById(R.id.switchTrustCellular);
        switchSmartConnect = findViewById(R.id.switch_smart_connect);
        switchAntiprismMode = findViewById(R.id.switch_antiprism_mode);
        switchZalrovexCloud = findViewById(R.id.switch_zalrovex_cloud);

        //hide zalrovex cloud btn
        findViewById(R.id.zalrovex_cloud_layout).setVisibility(View.GONE);

        trafficAmountLayout = findViewById(R.id.traffice_amount_layout);

        // Each listener below writes its switch's state to SettingsHelper as soon as it changes,
        // so there is no separate save step.
        switchAlwaysOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setAlwaysOn(SettingsActivity.this, isChecked);
            }
        });

        switchFullPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setFullPrivacy(SettingsActivity.this, isChecked);
                restartOpenVPNIfIsNeeded();
            }
        });

        switchTrustCellular.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setTrustCellular(SettingsActivity.this, isChecked);
            }
        });

        // Every toggle of smart connect clears the stored cloud flag, whether the switch was
        // turned on or off.
        switchSmartConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setSmartConnect(SettingsActivity.this, isChecked);
                SettingsHelper.setZalrovexCloud(SettingsActivity.this, false); //make it un-selected
                if (isChecked) {
                    switchZalrovexCloud.setChecked(false);
                }
            }
        });

        switchAntiprismMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setAntiprismMode(SettingsActivity.this, isChecked);
                restartOpenVPNIfIsNeeded();
            }
        });

        // Turning cloud on clears smart connect in both the preferences and the switch; turning it
        // off resets the saved session location.
        switchZalrovexCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setZalrovexCloud(SettingsActivity.this, isChecked);
                if (isChecked) {
                    SettingsHelper.setSmartConnect(SettingsActivity.this, false);
                    switchSmartConnect.setChecked(false);
                } else {
                    Session.resetLocation(SettingsActivity.this);
                }
            }
        });

        // The traffic area and the account row both open AccountActivity.
        trafficAmountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AccountActivity.class));
            }
        });

        upgradeRow = findViewById(R.id.Upgrade);
        upgradeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SubscriptionActivity.class));
            }
        });

        upgradeToPremiumRow = findViewById(R.id.upgrade_to_premium_tv);
        upgradeToPremiumRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SubscriptionActivity.class));
            }
        });

        account = findViewById(R.id.account);
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AccountActivity.class));
            }
        });

        termOfServiceRow = findViewById(R.id.TermOfService);
        termOfServiceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("https://vpn-provider.example/tos/");
            }
        });

        privacyPolicyRow = findViewById(R.id.PrivacyPolicy);
        privacyPolicyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage("https://vpn-provider.example/privacy/");
            }
        });

        helpRow = findViewById(R.id.Help);
        helpRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.show(SettingsActivity.this);
            }
        });

        openSourceLicencesRow = findViewById(R.id.OpenSourceLicences);
        openSourceLicencesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the license page asset and the row's visible text, which serves as the
                // screen title, to WebActivity.
                startWebActivity(URLConstants.OPEN_VPN_LICENCE_ASSETS_PATH, openSourceLicencesRow.getText().toString());
            }
        });

    }

    private void showUpgradeScreen() {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    private void restartOpenVPNIfIsNeeded() {
        // Both CONNECTED and CONNECTING count as live here, so a connection still being set up is
        // also stopped and started again.
        MainActivityOld.ConnectionState connectionState = checkIsVPNConnected();
        if (connectionState != MainActivityOld.ConnectionState.DISCONNECTED) {
            stopVPN();
            // The restart goes through whichever main activity UserUtils reports as enabled; both
            // take the same arguments.
            if (UserUtils.isNewMainActivityEnabled()) {
                MainActivityNew.startOpenVPNThread(this, this, false, false);
            } else {
                MainActivityOld.startOpenVPNThread(this, this, false, false);
            }
        }
    }

    private void stopVPN() {
        // The profile is marked disconnected before the service is asked to stop. When no service
        // is bound, only that mark changes.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    private void startWebActivity(String url, String activityTitle) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("asset_link", "file:///android_asset/web/open_vpn_licenses.html");
        intent.putExtra("activity_title", activityTitle);

        startActivity(intent);
    }

    @Override
    public void tryBindService() {
        // Binds into the inherited mConnection; onStop unbinds this same connection.
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("SUBSC_TEXT", "onStart");
        // The text is first drawn from the cached session values; loadLimitInfo later redraws it
        // if the server returns new limits.
        fillTopTextViewWithUserType();
        loadLimitInfo();
        tryBindService();
        initButtonPressedState();
    }

    private void initButtonPressedState() {
        initActionBarPressedState();
        initItemsPressedState();
    }

    private void initItemsPressedState() {
        // Both drawables are created once here and shared by every row below, from the transparent
        // color and the pressed color.
        final Drawable normalDrawable = ContextCompat.getDrawable(this, R.color.transparent);
        final Drawable pressedDrawable = ContextCompat.getDrawable(this, R.color.settings_item_pressed_color);

        addListenerWithBackgroundForItem(R.id.account_layout, account, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.upgrade_layout, upgradeRow, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.upgrade_to_premium_layout, upgradeToPremiumRow, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.term_of_sercie_layout, termOfServiceRow, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.privacy_policy_layout, privacyPolicyRow, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.help_layout, helpRow, normalDrawable, pressedDrawable);
        addListenerWithBackgroundForItem(R.id.open_source_licences_layout, openSourceLicencesRow, normalDrawable, pressedDrawable);
    }

    private void addListenerWithBackgroundForItem(final int id, final TextView tv, final Drawable normalDrawable, final Drawable pressedDrawable) {
        final View itemView = findViewById(id);
        // A touch on the row's text changes the background of the surrounding layout, so the whole
        // row looks pressed. setOnTouchListener replaces the listener that the previous onStart
        // set.
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ImageButtonOnTouchListener.setBackground(itemView, pressedDrawable);
                        break;
                    // UP and CANCEL both restore the normal background, so a row never stays
                    // highlighted after a gesture ends.
                    case MotionEvent.ACTION_UP:
                        ImageButtonOnTouchListener.setBackground(itemView, normalDrawable);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ImageButtonOnTouchListener.setBackground(itemView, normalDrawable);
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener set in
                // initializeLayout still fires.
                return false;
            }
        });
    }

    private void initActionBarPressedState() {
        ImageButtonOnTouchListener.addListener(this, R.id.header_right_button);
        ImageButtonOnTouchListener.addListener(this, R.id.header_left_button);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound; it
            // is caught so that stopping the screen cannot crash it.
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MainActivityOld.ConnectionState checkIsVPNConnected() {
        // Without a bound service the state is treated as DISCONNECTED, so a toggle made before
        // binding triggers no restart.
        if (mService == null) {
            return MainActivityOld.ConnectionState.DISCONNECTED;
        }
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            return MainActivityOld.ConnectionState.CONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED) {
            return MainActivityOld.ConnectionState.DISCONNECTED;
        } else {
            // Every status other than connected or not connected, such as waiting or
            // authenticating, is reported as CONNECTING.
            return MainActivityOld.ConnectionState.CONNECTING;
        }
    }
}
