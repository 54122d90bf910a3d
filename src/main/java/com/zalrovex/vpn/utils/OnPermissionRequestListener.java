/*
 * Callback for PermissionRequester, with one method for each outcome of a request.
 */
package com.zalrovex.vpn.utils;

public interface OnPermissionRequestListener {
    void onPermissionGranted();

    void onPermissionDenied();
}
