/*
 * Stand-in for Fabric's kit starter (io.fabric.sdk.android.Fabric): the sign-in kits are not
 * rebuilt here, so starting them does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
