/*
 * Opens the connection status screen in three states and reads its text fields: connected in cloud
 * mode as a premium user, connected as an auto user with smart connect left on, and disconnected.
 * The last part replaces the server data's geo entry with an empty array to make the lookup fail.
 * It restores the saved bytes in finally, so later tests see the original data. tearDown closes
 * the VPN after each test.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.ConnectionStatusActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import free.snowd.vpn.R;

/** Job 15: the connection status screen (get_geo_ip.php) and its cloud IP row. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {

    @After
    public void tearDown() {
        VpnSteps.close();
    }

    @Test
    public void statusScreenShowsGeoIpAndTheCloudIp() {
        Application app = AppHost.install();
        VpnSteps.premiumUser(app);
        // Smart connect off and cloud on, so the screen must show OFF for smart connect and keep
        // the cloud IP row visible.
        SettingsHelper.setSmartConnect(app, false);
        SettingsHelper.setZalrovexCloud(app, true);
        MainActivityOld main = VpnSteps.mainScreen(app);
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        AppHost.settle(500);

        // status_btn on the main screen opens the status screen, which is taken from the
        // started-activity queue.
        main.findViewById(R.id.status_btn).performClick();
        ConnectionStatusActivity status = AppHost.next();
        // The cloud IP arrives after the screen opens, so it is polled before the asserts read the
        // other fields.
        AppHost.waitFor(() -> "127.0.0.1".equals(text(status, R.id.zalrovex_ip_tv)), 15000);
        assertEquals("127.0.0.1", text(status, R.id.zalrovex_ip_tv));
        assertEquals("ON", text(status, R.id.connection_state_tv));
        assertEquals("OFF", text(status, R.id.smart_connect_status_tv));
        assertEquals("127.0.0.1", text(status, R.id.id_address_tv));
        // The location text as built from the local server's geo data for 127.0.0.1.
        assertEquals("Loopback, Local host", text(status, R.id.location_tv));
        assertEquals("OpenVPN", text(status, R.id.protocol_tv));
        assertEquals(View.VISIBLE, status.findViewById(R.id.zalrovex_ip_title_tv).getVisibility());
    }

    @Test
    public void statusScreenOutsideCloudModeAndWhileDisconnected() throws Exception {
        Application app = AppHost.install();
        // Smart connect is never changed for this user, so the screen reads ON for it, and without
        // cloud mode there is no cloud IP.
        VpnSteps.autoUser(app);
        VpnSteps.mainScreen(app);
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        ConnectionStatusActivity status = AppHost.start(new Intent(app, ConnectionStatusActivity.class));
        // The screen fills its fields asynchronously, so the connection state is polled before the
        // other fields are read.
        assertTrue(AppHost.waitFor(() -> "ON".equals(text(status, R.id.connection_state_tv)), 5000));
        assertEquals("ON", text(status, R.id.smart_connect_status_tv));
        assertEquals("No Zalrovex IP", text(status, R.id.zalrovex_ip_tv));

        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_NOTCONNECTED, 5000));
        ConnectionStatusActivity off = AppHost.start(new Intent(app, ConnectionStatusActivity.class));
        assertTrue(AppHost.waitFor(() -> "OFF".equals(text(off, R.id.connection_state_tv)), 5000));
        // Even while disconnected the address is still looked up and shown, while the cloud IP and
        // protocol rows are hidden.
        assertEquals("127.0.0.1", text(off, R.id.id_address_tv));
        assertEquals(View.GONE, off.findViewById(R.id.zalrovex_ip_tv).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.protocol_tv).getVisibility());

        // the GeoIP lookup fails on the server: the screen still shows, without its fields
        byte[] saved = Files.readAllBytes(ApiServerHost.dataFile().toPath());
        try {
            JSONObject json = new JSONObject(new String(saved, StandardCharsets.UTF_8));
            ApiServerHost.writeData(json.put("geo", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
            ConnectionStatusActivity failed = AppHost.start(new Intent(app, ConnectionStatusActivity.class));
            // A failed lookup must still show the text frame, with "No IP address" in place of the
            // address.
            assertTrue(AppHost.waitFor(() -> "No IP address".equals(text(failed, R.id.id_address_tv)), 5000));
            assertEquals(View.VISIBLE, failed.findViewById(R.id.text_frame).getVisibility());
            assertEquals("OFF", text(failed, R.id.connection_state_tv));
        } finally {
            ApiServerHost.writeData(saved);
        }
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView; this throws ClassCastException for another view type and
        // NullPointerException when the id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
