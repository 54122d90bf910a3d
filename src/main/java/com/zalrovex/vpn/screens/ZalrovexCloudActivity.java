/*
 * Screen for the cloud setting, with two parts. It shows the on/off state stored by
 * SettingsHelper. While the VPN is connected, it asks the service for an IP address through a
 * one-shot broadcast receiver and shows a loading layout until the address arrives. Turning the
 * switch off saves the new state and, half a second later, opens LocationsActivity and closes this
 * screen. Turning it on does nothing here.
 */
package com.zalrovex.vpn.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

public class ZalrovexCloudActivity extends LoadingScreenActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchButton zalrovexCloudSwitch;
    private TextView zalrovexCloudStateTV;
    private View zalrovexIpSection;
    private TextView zalrovexIpTV;
    private View textFrame;
    /**
     * This field is non-null only while an IP request is pending. It is cleared after the first
     * broadcast or on destroy, so the receiver is unregistered just once.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, which it must precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zalrovex_cloud_activity);

        initializeLayout();
        // initializeLayout must run first, because getZalrovexIp uses zalrovexIpSection, which is
        // looked up there.
        getZalrovexIp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still waiting for the IP goes with the screen.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void getZalrovexIp() {
        // Only LEVEL_CONNECTED asks for an address; a connecting or disconnected VPN hides the IP
        // section entirely.
        if (getVPNConnectionState() == BaseMainActivity.ConnectionState.CONNECTED) {
            getZalrovexIpAddress();
        } else {
            zalrovexIpSection.setVisibility(View.GONE);
        }
    }

    private void getZalrovexIpAddress() {
        showLoading();
        // The receiver unregisters itself after its first broadcast, so only the first reported
        // address is shown.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideLoading();
                // If the intent lacks this extra, the text view receives null.
                String zalrovexIP = intent.getStringExtra("IP_ADDRESS_EXTRA");
                onZalrovexIpReceived(zalrovexIP);
                unregisterReceiver(receiver);
                receiver = null;
            }
        };
        ZalrovexOpenVPNService.runAndGetIPAddress(this, receiver);
    }

    private void showLoading() {
        // These UI updates go through runOnUiThread, so the receiver can call them from any
        // thread; on the UI thread they run immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textFrame.setVisibility(View.GONE);
                showLoadingLayout();
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textFrame.setVisibility(View.VISIBLE);
                hideLoadingLayout();
            }
        });
    }

    private void onZalrovexIpReceived(final String zalrovexIP) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zalrovexIpTV.setText(zalrovexIP);
            }
        });
    }

    /**
     * Maps the last OpenVPN status to three states: LEVEL_CONNECTED gives CONNECTED,
     * LEVEL_NOTCONNECTED gives DISCONNECTED, and every other level counts as CONNECTING.
     */
    private BaseMainActivity.ConnectionState getVPNConnectionState() {
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            return BaseMainActivity.ConnectionState.CONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED) {
            return BaseMainActivity.ConnectionState.DISCONNECTED;
        } else {
            return BaseMainActivity.ConnectionState.CONNECTING;
        }
    }

    private void initializeLayout() {
        initializeActionBar();
        initializeCheckBox();
        // This step must follow initializeCheckBox, which finds the switch and registers the
        // listener. A stored ON value checks the switch, and onCheckedChanged ignores that.
        updateStateValue();
    }

    private void updateStateValue() {
        if (SettingsHelper.isZalrovexCloudActive(this)) {
            zalrovexCloudSwitch.setChecked(true);
            zalrovexCloudStateTV.setText(R.string.zalrovex_cloud_screen_zalrovex_cloud_is_ON);
        } else {
            zalrovexCloudSwitch.setChecked(false);
            zalrovexCloudStateTV.setText(R.string.zalrovex_cloud_screen_zalrovex_cloud_is_OFF);
        }
    }

    private void initializeCheckBox() {
        zalrovexCloudSwitch = findViewById(R.id.switch_zalrovex_cloud);
        zalrovexCloudSwitch.setOnCheckedChangeListener(this);
        zalrovexCloudStateTV = findViewById(R.id.zalrovex_cloud_state_tv);
        zalrovexIpSection = findViewById(R.id.zalrovex_cloud_section);
        zalrovexIpTV = findViewById(R.id.zalrovex_ip_tv);
        textFrame = findViewById(R.id.text_frame);
    }

    private void initializeActionBar() {
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.header_title);
        title.setText(R.string.zalrovex_cloud_screen_title);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only unchecking acts. It stores false, refreshes the label, then schedules the move to
        // the locations screen.
        if (!isChecked) {
            SettingsHelper.setZalrovexCloud(this, false);
            updateStateValue();
            startChooseLocationHandler();
        }
    }

    private void startChooseLocationHandler() {
        // The Handler is created on the UI thread here, so the switch's new state stays visible
        // for 500 ms before LocationsActivity starts and this screen finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ZalrovexCloudActivity.this, LocationsActivity.class));
                finish();
            }
        }, 500);
    }
}
