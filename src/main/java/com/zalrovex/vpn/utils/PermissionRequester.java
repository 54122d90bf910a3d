/*
 * Wraps the runtime permission flow for one activity. tryRequestPermission stores the listener,
 * then either answers at once or starts the system dialog under a fixed request code.
 * onRequestPermissionsResult later matches that code and passes the outcome on.
 */
package com.zalrovex.vpn.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks the activity's user for runtime permissions. The activity passes its
 * onRequestPermissionsResult here; the answer goes to the listener of the last request.
 */
public class PermissionRequester {

    /**
     * Ties the system's answer back to this requester; any result with this code from the same
     * activity is taken as an answer to it.
     */
    private static final int PERMISSION_REQUEST_CODE = 7301;

    private final Activity activity;
    private OnPermissionRequestListener listener;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * When every permission is already granted the listener hears so at once and nothing is
     * asked.
     */
    public void tryRequestPermission(String[] permissions, OnPermissionRequestListener listener) {
        this.listener = listener;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the whole array, not only the missing permissions; ones already granted
                // come back granted.
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
                return;
            }
        }
        listener.onPermissionGranted();
    }

    /**
     * Returns true when the result answers this requester's request. It counts as granted only
     * when every permission was granted.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The listener is kept after answering, so a later result with the same code reaches it
        // again.
        if (requestCode != PERMISSION_REQUEST_CODE || listener == null) return false;
        // An empty result, as when the request is cancelled, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
        return true;
    }
}
