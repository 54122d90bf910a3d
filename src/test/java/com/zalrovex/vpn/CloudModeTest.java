/*
 * Checks cloud mode with a premium user: smart connect is turned off and the cloud setting on, the
 * main screen's switch connects, and both the status line and the cloud screen must show the IP
 * that the local server returns. ipReceivers counts receivers registered for the service's IP
 * broadcast. With it the tests check that no more than one is held at a time and that none is held
 * while disconnected. tearDown closes the VPN after each test.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.screens.MainActivityOld;
import com.zalrovex.vpn.screens.ZalrovexCloudActivity;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.testsupport.AppHost;

import de.blinkt.openvpn.core.ConnectionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import free.snowd.vpn.R;

/** Job 14: cloud mode connects through get_cloud.php; its screen shows the state and the IP. */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {

    @After
    public void tearDown() {
        VpnSteps.close();
    }

    @Test
    public void cloudConnectsShowsItsIpAndSwitchOffOpensLocations() throws Exception {
        Application app = AppHost.install();
        VpnSteps.premiumUser(app);
        // nothing a user can reach turns cloud mode on in this build (the settings row is hidden)
        SettingsHelper.setSmartConnect(app, false);
        SettingsHelper.setZalrovexCloud(app, true);

        MainActivityOld main = VpnSteps.mainScreen(app);
        assertTrue(AppHost.visibleTexts(main).contains("Zalrovex Cloud"));
        assertTrue(VpnSteps.tapSwitch(ConnectionStatus.LEVEL_CONNECTED, 15000));
        TextView status = main.findViewById(R.id.traffic_remain_tv_on);
        // The IP arrives later than LEVEL_CONNECTED, so the text is polled; the assert after it
        // gives a readable failure if the wait runs out.
        AppHost.waitFor(() -> "Zalrovex IP: 127.0.0.1".equals(status.getText().toString()), 15000);
        assertEquals("Zalrovex IP: 127.0.0.1", status.getText().toString());
        AppHost.settle(1000);
        // The extra second gives any late registration time to happen before the receivers are
        // counted.
        assertTrue("one IP receiver at a time", ipReceivers(app) <= 1);
        // another main screen looks the IP up again, and its status ticks come before the answer
        ActivityController<MainActivityOld> another = Robolectric.buildActivity(MainActivityOld.class,
                new Intent(app, MainActivityOld.class)).setup();
        // The sleep lets the second screen's lookup run, and settle then gives the main thread
        // time to handle its results before receivers are counted again.
        Thread.sleep(1000);
        AppHost.settle(1000);
        assertTrue("one IP receiver at a time", ipReceivers(app) <= 1);
        // Runs the second screen through pause, stop and destroy so it is gone before the footer
        // button is used.
        another.pause().stop().destroy();

        main.findViewById(R.id.footerButton).performClick();
        // The footer button opens the cloud screen, which is taken from the started-activity
        // queue.
        ZalrovexCloudActivity cloud = AppHost.next();
        TextView ip = cloud.findViewById(R.id.zalrovex_ip_tv);
        AppHost.waitFor(() -> "127.0.0.1".equals(ip.getText().toString()), 15000);
        assertEquals("127.0.0.1", ip.getText().toString());
        assertTrue(AppHost.visibleTexts(cloud).contains("Zalrovex Cloud is ON"));

        ((SwitchButton) cloud.findViewById(R.id.switch_zalrovex_cloud)).setChecked(false);
        // Unchecking the switch must write the setting at once, before any wait.
        assertFalse(SettingsHelper.isZalrovexCloudActive(app));
        assertTrue(AppHost.visibleTexts(cloud).contains("Zalrovex Cloud is OFF"));
        // The locations screen is started only after a delay, so the test waits before taking the
        // next started activity.
        AppHost.settle(700);
        assertTrue(AppHost.next() instanceof LocationsActivity);
    }

    @Test
    public void cloudScreenHidesTheIpWhileNotConnected() {
        Application app = AppHost.install();
        // With the VPN closed, the cloud section must stay hidden and no IP receiver may be
        // registered.
        VpnSteps.close();
        SettingsHelper.setZalrovexCloud(app, true);
        ZalrovexCloudActivity cloud = AppHost.start(new Intent(app, ZalrovexCloudActivity.class));
        AppHost.settle(500);
        assertEquals(android.view.View.GONE, cloud.findViewById(R.id.zalrovex_cloud_section).getVisibility());
        assertEquals(0, ipReceivers(app));
    }

    /**
     * Walks every receiver the shadow application has registered and counts those whose filter has
     * the IP broadcast action; the result is 0 when there are none.
     */
    private static int ipReceivers(Application app) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(ZalrovexOpenVPNService.IP_ADDRESS_BROADCAST)) {
                count++;
            }
        }
        return count;
    }
}
