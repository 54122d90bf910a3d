/*
 * Turns VPN connection-status changes into analytics events, using the shared static
 * lastConnectionStatus to skip repeats of the same status. Five of the statuses send a named event
 * with a parameter map holding the current location host and the antiprism and smart-connect
 * settings as "yes" or "no". Reaching the connected status also starts a background thread that
 * requests geo-IP data with the session token.
 */
package com.zalrovex.vpn.utils;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.session.Session;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class VPNAnalytic {

	private static final String TAG = "VPNAnalytic";

	private static final String LOCATION_ID = "LOCATION_ID";
	private static final String EMPTY_LOCATION = "EMPTY_LOCATION";
	private static final String ANTIPRISM = "antiprism";
	private static final String SMART = "smart";

	/**
	 * Each incoming level is compared against this value, so a status reported twice in a row is
	 * handled once.
	 */
	public static ConnectionStatus lastConnectionStatus;

	public static void onLastLevelChanged(ConnectionStatus level){
		if (level == null) {
			return;
		}
		// Statuses the switch doesn't handle still replace the stored value, so CONNECTED, then
		// CONNECTING, then CONNECTED sends the connected event twice.
		if (lastConnectionStatus == null || !lastConnectionStatus.equals(level)) {
			lastConnectionStatus = level;
			switch (lastConnectionStatus){
				case LEVEL_CONNECTED:
					onConnected();
					AnalyticUtils.sendAmplitudeTrigger("VPN_STATUS_LEVEL_CONNECTED", getVPNParameters());
					break;
				case LEVEL_NONETWORK:
					AnalyticUtils.sendAmplitudeTrigger("VPN_STATUS_LEVEL_NONETWORK", getVPNParameters());
					break;
				case LEVEL_AUTH_FAILED:
					AnalyticUtils.sendAmplitudeTrigger("VPN_STATUS_LEVEL_AUTH_FAILED", getVPNParameters());
					break;
				case UNKNOWN_LEVEL:
					AnalyticUtils.sendAmplitudeTrigger("VPN_STATUS_LEVEL_UNKNOWN_LEVEL", getVPNParameters());
					break;
				case LEVEL_WAITING_FOR_USER_INPUT:
					AnalyticUtils.sendAmplitudeTrigger("VPN_STATUS_LEVEL_WAITING_FOR_USER_INPUT", getVPNParameters());
					break;
			}
		}
	}

	public static Map<String, Object> getVPNParameters(){
		Map<String, Object> params = new HashMap<String, Object>();
		String location = Session.getCurrentLocationHost(ZalrovexVpnApplication.getContext());

		Timber.d("Location. " + location);
		// A null host is recorded as EMPTY_LOCATION, so the LOCATION_ID key is always present.
		if (location != null) {
			params.put(LOCATION_ID, location);
		} else {
			params.put(LOCATION_ID, EMPTY_LOCATION);
		}
		boolean antiprism = SettingsHelper.getAntiprismMode(ZalrovexVpnApplication.getContext());
		boolean smart = SettingsHelper.getSmartConnect(ZalrovexVpnApplication.getContext());

		params.put(ANTIPRISM, antiprism ? "yes": "no");
		params.put(SMART, smart ? "yes" : "no");
		return params;
	}

	private static void onConnected(){
		// The request runs off the calling thread, and its result is not used here.
		Thread t = new Thread(() -> API.getGeoIP(Session.getToken(ZalrovexVpnApplication.getContext())));
		t.start();
	}
}
