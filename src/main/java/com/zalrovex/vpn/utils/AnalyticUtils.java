/*
 * Fans one event name, with optional properties, out to three trackers through the private
 * sendTrigger: Amplitude, AppsFlyer, and a Firebase step that only logs through Timber. The public
 * helpers either build event names and property maps for purchases or send to a single tracker.
 * Every call goes straight to each library's singleton instance, and no state is held here.
 */
package com.zalrovex.vpn.utils;

import android.content.Context;

import com.amplitude.api.Amplitude;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;
import com.zalrovex.vpn.ZalrovexVpnApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Hands events to the trackers ZalrovexVpnApplication starts: Amplitude, AppsFlyer and Firebase.
 */
public class AnalyticUtils {

    private static final String TRIAL_PURCHASE_EVENT = "subscription_trial";
    private static final String REAL_PURCHASE_EVENT = "subscription_purchase";

    /**
     * Sends the event to every tracker.
     */
    public static void sendTrigger(Context context, String event) {
        sendTrigger(context, event, null);
    }

    private static void sendTrigger(Context context, String event, Map<String, Object> params) {
        // Each tracker gets the same event and params; a null params map is turned into whatever
        // each tracker accepts.
        sendAmplitudeTrigger(event, params);
        trackAppsflyerEvent(context, event, params);
        sendTriggerToFirebase(context, event, params);
    }

    public static void sendAmplitudeTrigger(String event) {
        sendAmplitudeTrigger(event, null);
    }

    /**
     * The params become the event properties; null sends the event without any.
     */
    public static void sendAmplitudeTrigger(String event, Map<String, Object> params) {
        if (params == null) {
            Amplitude.getInstance().logEvent(event);
        } else {
            // Each map entry becomes a JSON property of the event, e.g. {plan=trial} is sent as
            // {"plan":"trial"}.
            Amplitude.getInstance().logEvent(event, new JSONObject(params));
        }
    }

    public static void sendAppsflyerTrigger(String event) {
        // Uses the application context because the caller passes none.
        trackAppsflyerEvent(ZalrovexVpnApplication.getContext(), event, null);
    }

    private static void trackAppsflyerEvent(Context context, String event, Map<String, Object> params) {
        // AppsFlyer is always given a map, an empty one when there are no params.
        AppsFlyerLib.getInstance().trackEvent(context, event,
                params == null ? new HashMap<String, Object>() : params);
    }

    /**
     * A trial bought with the given purchase token by the account with this email.
     */
    public static void sendTriggerForTrialPurchase(Context context, String purchaseToken, String email) {
        Map<String, Object> params = new HashMap<>();
        // The AppsFlyer parameter names serve as keys, and the same map also goes to Amplitude and
        // to the Firebase log.
        params.put(AFInAppEventParameterName.RECEIPT_ID, purchaseToken);
        params.put(AFInAppEventParameterName.CUSTOMER_USER_ID, email);
        sendTrigger(context, TRIAL_PURCHASE_EVENT, params);
    }

    /**
     * A trial bought on a screen variant; the suffix (e.g. "_1") is added to the event name.
     */
    public static void sendTriggerForTrialPurchase(Context context, String suffix) {
        // Example: suffix "_1" sends subscription_trial_1, with no params.
        sendTrigger(context, TRIAL_PURCHASE_EVENT + suffix);
    }

    public static void sendTriggerForRealPurchase(Context context) {
        sendTrigger(context, REAL_PURCHASE_EVENT);
    }

    /**
     * The Firebase Analytics library is not part of this build, so the event only goes to the
     * log.
     */
    public static void sendTriggerToFirebase(Context context, String event, Map<String, Object> params) {
        // Timber formats the map through its toString, so a null params is printed as null.
        Timber.d("firebase event: %s %s", event, params);
    }

    public static String getAppsFlyerId() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(ZalrovexVpnApplication.getContext());
    }
}
