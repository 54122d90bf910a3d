/*
 * Hands every broadcast this receiver gets to a new Adjust referrer receiver, passing the same
 * context and intent, and does nothing else itself.
 */
package com.zalrovex.vpn.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forward the install referrer broadcast to Adjust
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
