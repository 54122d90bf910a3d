/*
 * Builds a status screen that fetches the device's public IP and location from the GeoIP API on a
 * worker thread, then fills its text rows on the UI thread. onCreate binds the views first, then
 * loadData starts the fetch. Every answer except a 401 leads to onDataReceived, which hides the
 * loading layout and runs setupView; a 401 starts reauthorization, whose callback calls loadData
 * again. The VPN state is read from VpnStatus each time it is needed, and when it is connected
 * setupView also shows the protocol and zalrovexIP rows and may register a one-shot receiver for
 * that IP, which onDestroy cleans up.
 */
package com.zalrovex.vpn.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.GetGeoIPResponse;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.ViewUtils;
import com.zalrovex.vpn.view.ImageButtonOnTouchListener;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

/**
 * Shows VPN state, the smart-connect setting and the GeoIP result (IP, city, country). The zalrovex
 * IP and protocol rows appear only while connected.
 */
public class ConnectionStatusActivity extends LoadingScreenActivity implements View.OnClickListener {

    private static final String TAG = "ConnectionStatusActivity";

    private TextView headerTV;
    private View backButton;

    private ViewGroup mainContainer;
    private TextView connectionStateTV;
    private TextView locationTV;
    private TextView ipAddressTV;
    private TextView smartConnectStatusTV;
    private TextView zalrovexIpTV;
    private TextView zalrovexIpTitleTV;
    private TextView protocolTV;
    private TextView protocolTitleTV;


    /**
     * Set while a loadZalrovexIP request is pending; onReceive and onDestroy both unregister it
     * and then null it, and onDestroy skips the call when it is already null.
     */
    private BroadcastReceiver receiver;

    private boolean zalrovexIPReceived;
    private boolean internetIpReceived;

    /**
     * These four values are written by the GeoIP fetch on the worker thread and read by the setup
     * methods on the UI thread; they stay null until a successful fetch, and the setup methods
     * show placeholder strings for null.
     */
    private String zalrovexIP;
    private String ipAddress;
    private String city;
    private String country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_connection_status);

        // Views must be bound before the header text is set and before the fetch starts, because
        // the fetch callbacks write into them.
        initializeLayout();
        setupHeader();
        loadData();
    }

    private void loadData() {
        Log.d(TAG, "loadData");
        loadZalrovexData();
    }

    private void loadZalrovexData(){
        Log.d(TAG, "loadZalrovexData");
        // Cleared before each fetch, so a retry after reauthorization starts from the unset state.
        internetIpReceived = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadZalrovexData run");
                // showLoading posts its view changes to the UI thread, which is why it can be
                // called here on the worker thread.
                showLoading();
                // The answer is returned directly, so this thread waits for the network call
                // instead of the UI thread.
                ServerAnswer answer = API.getGeoIP(Session.getToken(ConnectionStatusActivity.this));
                Log.d(TAG, "loadZalrovexData answer: " + answer.responseCode);
                // Only a 200 that carries data fills the fields; a 200 without data falls through
                // to the last branch and shows the placeholders.
                if (answer.responseCode == 200 && answer.hasData()) {
                    ipAddress = ((GetGeoIPResponse)answer.responseServerAnswer).getIp();
                    city = ((GetGeoIPResponse)answer.responseServerAnswer).getCity();
                    country = ((GetGeoIPResponse)answer.responseServerAnswer).getCountry();
                    ipAddress = ((GetGeoIPResponse)answer.responseServerAnswer).getIp();
                    internetIpReceived = true;
                    onDataReceived();
                } else if (answer.responseCode == 401) {
                    // Loading is hidden before reauthorization starts; the callback runs loadData,
                    // which shows loading again and repeats the fetch, reading the token from
                    // Session anew.
                    hideLoading();
                    ReauthorizeHelper.startReauthorize(ConnectionStatusActivity.this,
                            new ReauthorizeHelper.UpdateTokenListener() {
                                @Override
                                public void finishUpdateTokenForAutoUser() {
                                    loadData();
                                }
                            });
                } else {
                    // Any other answer shows the screen without the GeoIP fields.
                    onDataReceived();
                }
            }
        });
        thread.start();
    }

    private void onDataReceived() {
        Log.d(TAG, "onDataReceived");
        // hideLoading and setupView are both posted to the UI thread in this order, so the loading
        // layout is gone before the rows are filled.
        hideLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupView();
            }
        });
    }

    private void setupView() {
        setupConnectionStatus();
        setupSmartConnection();
        setupLocation();
        setupIPAddress();
        BaseMainActivity.ConnectionState connectionState = getVPNConnectionState();
        // Only CONNECTED shows the four extra rows; CONNECTING and DISCONNECTED both hide them.
        if (connectionState == BaseMainActivity.ConnectionState.CONNECTED) {
            zalrovexIpTV.setVisibility(View.VISIBLE);
            zalrovexIpTitleTV.setVisibility(View.VISIBLE);
            protocolTV.setVisibility(View.VISIBLE);
            protocolTitleTV.setVisibility(View.VISIBLE);
            setupProtocol();
            // The row is filled at once with the current zalrovexIP, where null shows the
            // placeholder, and the receiver refills it when the IP arrives.
            setupZalrovexIP();
            if (SettingsHelper.isZalrovexCloudActive(this)) {
                loadZalrovexIP();
            }
        } else {
            zalrovexIpTV.setVisibility(View.GONE);
            zalrovexIpTitleTV.setVisibility(View.GONE);
            protocolTV.setVisibility(View.GONE);
            protocolTitleTV.setVisibility(View.GONE);
        }
    }

    private void setupConnectionStatus(){
        // CONNECTING counts as off here, because only CONNECTED selects the on string.
        connectionStateTV.setText(getVPNConnectionState() == BaseMainActivity.ConnectionState.CONNECTED ?
                R.string.connection_status_screen_on : R.string.connection_status_screen_off);
    }

    private void setupProtocol(){
        if (ZalrovexOpenVPNService.isStunnelEnabled()){
            protocolTV.setText(R.string.connection_status_screen_antiprism);
        } else {
            protocolTV.setText(R.string.connection_status_screen_open_vpn_protocol);
        }
    }

    /**
     * One-shot receiver for the cloud IP, as on the cloud screen; onDestroy unregisters it if the
     * answer never came.
     */
    private void loadZalrovexIP() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                zalrovexIP = intent.getStringExtra(ZalrovexOpenVPNService.IP_ADDRESS_EXTRA);
                zalrovexIPReceived = true;
                setupZalrovexIP();
                // Unregistering inside onReceive makes the receiver fire once; nulling the field
                // tells onDestroy there is nothing left to unregister.
                unregisterReceiver(receiver);
                receiver = null;
            }
        };
        ZalrovexOpenVPNService.runAndGetIPAddress(this, receiver);
    }

    private void setupZalrovexIP(){
        if (zalrovexIP == null){
            zalrovexIpTV.setText(R.string.connection_status_screen_no_zalrovex_ip);
        } else {
            zalrovexIpTV.setText(zalrovexIP);
        }
    }

    private void setupIPAddress(){
        if (ipAddress == null){
            ipAddressTV.setText(R.string.connection_status_screen_no_ip_address);
        } else {
            ipAddressTV.setText(ipAddress);
        }
    }

    private void setupLocation() {
        // Example: city null with country set uses the country-only format, while a city with a
        // null country falls to the no-location string, so a city is never shown alone.
        if (country != null && city != null) {
            locationTV.setText(String.format(getString(R.string.connection_status_screen_location_format), city, country));
        } else if (country != null) {
            locationTV.setText(String.format(getString(R.string.connection_status_screen_country_format), country));
        } else {
            locationTV.setText(R.string.connection_status_screen_no_location);
        }
    }

    private void setupSmartConnection() {
        smartConnectStatusTV.setText(SettingsHelper.getSmartConnect(this) ?
                getString(R.string.connection_status_screen_on) : getString(R.string.connection_status_screen_off));
    }

    private void setupHeader() {
        headerTV.setText(getString(R.string.connection_status_screen_title));
    }

    private void initializeLayout() {
        initViews();
        initListeners();
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        ImageButtonOnTouchListener.addListener(backButton);
    }

    private void initViews() {
        mainContainer = findViewById(R.id.mainParent);
        // Pads the container by the status bar height so the content starts below it.
        ViewUtils.setTopPadding(mainContainer, DeviceUtils.getStatusBarHeight());
        connectionStateTV = findViewById(R.id.connection_state_tv);
        smartConnectStatusTV = findViewById(R.id.smart_connect_status_tv);
        locationTV = findViewById(R.id.location_tv);
        ipAddressTV = findViewById(R.id.id_address_tv);
        zalrovexIpTV = findViewById(R.id.zalrovex_ip_tv);
        zalrovexIpTitleTV = findViewById(R.id.zalrovex_ip_title_tv);
        protocolTV = findViewById(R.id.protocol_tv);
        protocolTitleTV = findViewById(R.id.protocol_title_tv);
        headerTV = findViewById(R.id.header_title);
        backButton = findViewById(R.id.header_left_button);
    }

    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text frame is hidden while loading and made visible again by hideLoading, so
                // the two calls have to stay paired.
                findViewById(R.id.text_frame).setVisibility(View.GONE);
                showLoadingLayout();
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.text_frame).setVisibility(View.VISIBLE);
                hideLoadingLayout();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the back button is given this listener in initListeners, so no other id reaches
        // this switch.
        switch (view.getId()){
            case R.id.header_left_button:
                onBackButtonPressed();
                break;
        }
    }

    private void onBackButtonPressed() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still set here means the IP never arrived; unregistering it keeps the
        // destroyed activity from staying registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private BaseMainActivity.ConnectionState getVPNConnectionState() {
        // Any status other than LEVEL_CONNECTED or LEVEL_NOTCONNECTED is reported as CONNECTING.
        BaseMainActivity.ConnectionState connectionState = BaseMainActivity.ConnectionState.CONNECTING;
        if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            connectionState = BaseMainActivity.ConnectionState.CONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED) {
            connectionState = BaseMainActivity.ConnectionState.DISCONNECTED;
        }
        return connectionState;
    }
}
