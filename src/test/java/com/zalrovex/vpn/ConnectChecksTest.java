/*
 * Covers what happens around a connection attempt. A location whose server never answers keeps the
 * switch connecting until the try-smart-connect panel slides up. A failed connect is sent as a
 * debug report only while the server's settings have debug_mode on. silentServer makes an
 * unanswering port by filling a loopback listen backlog, chooseSilentLocation writes a client
 * config that points only at it, and reports counts matching lines in the server log. tearDown
 * closes the VPN, sets debug_mode back to 0 and closes every socket used to fill the backlog.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.ApiServerHost;
import com.zalrovex.vpn.testsupport.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import free.snowd.vpn.R;

/** Job 16: the try-smart-connect panel, the post-connect check and the debug reports. */
@RunWith(RobolectricTestRunner.class)
public class ConnectChecksTest {

    /**
     * Client sockets that fill the backlog; they stay open for the whole test, because closing
     * them would free the queue.
     */
    private final List<Socket> held = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        VpnSteps.close();
        setDebugMode(0);
        for (Socket socket : held) {
            socket.close();
        }
    }

    @Test
    public void longConnectOffersSmartConnectReportsItAndChecksTheNewConnection() throws Exception {
        Application app = AppHost.install();
        setDebugMode(1);
        String email = VpnSteps.premiumUser(app);
        SettingsHelper.setSmartConnect(app, false);
        // try-with-resources closes the listening socket when the test ends; it never accepts, so
        // no connection to it completes.
        try (ServerSocket silent = silentServer()) {
            chooseSilentLocation(app, silent.getLocalPort());
            List<JSONObject> events = VpnSteps.recordEvents();
            MainActivityOld main = VpnSteps.mainScreen(app);
            AppHost.settle(1000);
            main.findViewById(R.id.switch_layout).performClick();

            SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
            // the panel slides up as the screen is drawn, frame by frame
            Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            assertTrue(AppHost.waitFor(() -> {
                main.getWindow().getDecorView().draw(frame);
                return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
            }, 20000));
            // Exactly one LONG_CONNECTION report for this user must be logged while debug_mode is
            // 1.
            assertEquals(1, reports(email, "LONG_CONNECTION"));

            // Accepting the offer must turn smart connect on and reach a connected state. The
            // vpn_check_connect event must then report a successful GET and carry a ping_success
            // field.
            main.findViewById(R.id.try_smart_connect_btn).performClick();
            assertTrue(AppHost.waitFor(VpnSteps::connected, 15000));
            assertTrue(SettingsHelper.getSmartConnect(app));
            assertTrue(AppHost.waitFor(() -> VpnSteps.event(events, "vpn_check_connect") != null, 10000));
            JSONObject check = VpnSteps.event(events, "vpn_check_connect").getJSONObject("event_properties");
            assertTrue(check.getBoolean("get_request_success"));
            assertTrue(check.has("ping_success"));
        }
    }

    @Test
    public void failedConnectIsReportedOnlyOnceTheServerTurnsDebugModeOn() throws Exception {
        Application app = AppHost.install();
        String email = VpnSteps.premiumUser(app);
        SettingsHelper.setSmartConnect(app, false);
        VpnSteps.chooseLocation(app, "Tokyo");
        MainActivityOld main = VpnSteps.mainScreen(app);
        main.findViewById(R.id.switch_layout).performClick();
        AppHost.settle(3000);
        // Three seconds with debug_mode at 0 and no DISCONNECTED report shows that the failure is
        // not sent while the mode is off.
        assertEquals(0, reports(email, "DISCONNECTED"));
        VpnSteps.close();

        // The server reads its settings on every request, so switching to 1 here takes effect for
        // the next attempt without a restart.
        setDebugMode(1);
        main = VpnSteps.mainScreen(app);
        AppHost.settle(1000);
        main.findViewById(R.id.switch_layout).performClick();
        assertTrue(AppHost.waitFor(() -> reports(email, "DISCONNECTED") == 1, 6000));
    }

    private static int reports(String email, String type) {
        int count = 0;
        for (String line : VpnSteps.serverLog("debug report:")) {
            // Matches the e-mail and type as they appear in the logged JSON, with a space after
            // each colon; different spacing in the log would make the count 0.
            if (line.contains("\"email\": \"" + email + "\"") && line.contains("\"type\": \"" + type + "\"")) {
                count++;
            }
        }
        return count;
    }

    /** A location whose server never answers: every remote is a loopback port with a full queue. */
    private ServerSocket silentServer() throws Exception {
        return silentServer(held);
    }

    static ServerSocket silentServer(List<Socket> held) throws Exception {
        // The backlog is 1 and the server never calls accept, so after a few connects fill the
        // queue, the next one times out after 500 ms and the server is returned.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        for (int i = 0; i < 8; i++) {
            Socket socket = new Socket();
            held.add(socket);
            try {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 500);
            } catch (SocketTimeoutException full) {
                // The timeout shows the queue is full; the socket that timed out is already in
                // held, so tearDown closes it too.
                return server;
            }
        }
        // Eight connects without a timeout mean the system kept taking connections, so no silent
        // port could be made.
        throw new AssertionError("the port's queue never filled");
    }

    private static void chooseSilentLocation(Application app, int port) {
        // Six identical remotes mean every attempt, whichever remote it picks, reaches the same
        // silent port; auth-user-pass makes the client ask for a user name and password.
        StringBuilder config = new StringBuilder("client\ndev tun\nproto tcp\n");
        for (int i = 0; i < 6; i++) {
            config.append("remote 127.0.0.1 ").append(port).append(" tcp\n");
        }
        Session.saveConfig(app, config.append("auth-user-pass\n").toString());
        LocationMD location = new LocationMD();
        location.id = "0";
        location.name = "127.0.0.1";
        location.city = "Silent";
        location.country = "Nowhere";
        Session.setCurrentLocation(app, location);
    }

    /** Changes the server's settings as a backend's config changes; it reads them on each request. */
    private static void setDebugMode(int value) throws Exception {
        // Reads the whole data file, changes only settings.debug_mode and writes the file back
        // through ApiServerHost, leaving every other field as it was.
        JSONObject json = new JSONObject(
                new String(Files.readAllBytes(ApiServerHost.dataFile().toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("settings").put("debug_mode", value);
        ApiServerHost.writeData(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
