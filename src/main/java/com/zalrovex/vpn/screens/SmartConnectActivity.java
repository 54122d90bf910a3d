/*
 * Shows the smart connect screen with a switch, where only switching off has an effect: it stores
 * smart connect as off, locks the switch, and after 500 ms opens LocationsActivity and closes this
 * screen.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.ViewUtils;

import free.snowd.vpn.R;

public class SmartConnectActivity extends ZalrovexActivity implements CompoundButton.OnCheckedChangeListener {
    private SwitchButton smartConnectedSwitch;
    private LinearLayout mainContainer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smart_connect_activity);

        initializeLayout();
        setupView();
        AnalyticUtils.sendAmplitudeTrigger("page_smartconnect_view");
    }

    private void setupView() {
        smartConnectedSwitch.setEnabled(true);
        // Clears any click listener on the row, so only the switch itself reacts.
        findViewById(R.id.smart_connect_layout).setOnClickListener(null);
    }

    private void showUpgradeScreen() {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    private void initializeLayout() {
        initializeActionBar();
        initializeCheckBox();
    }

    private void initializeCheckBox() {
        smartConnectedSwitch = findViewById(R.id.switch_smart_connect);
        smartConnectedSwitch.setOnCheckedChangeListener(this);
    }

    private void initializeActionBar() {
        mainContainer = findViewById(R.id.mainParent);
        // Top padding equal to the status bar height keeps the header below the status bar.
        ViewUtils.setTopPadding(mainContainer, DeviceUtils.getStatusBarHeight());
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.header_title);
        title.setText(R.string.smart_connect);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching on is neither saved nor acted on.
        if (!isChecked) {
            SettingsHelper.setSmartConnect(this, isChecked);
            AnalyticUtils.sendAmplitudeTrigger("button_smartconnectonoff_click");
            // The switch is locked so it cannot be toggled again during the delay before the
            // screen closes.
            smartConnectedSwitch.setEnabled(false);
            startChooseLocationHandler();
        }
    }
    private void startChooseLocationHandler() {
        // The handler is created on the main thread, because the switch listener runs there.
        // finish after startActivity takes this screen off the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SmartConnectActivity.this, LocationsActivity.class));
                finish();
            }
        }, 500);
    }
}
