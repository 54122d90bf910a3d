/*
 * Host activity hands info fragments their click listener through this.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

public interface IGetInfoListener {
    IInfoListener getSplashInfoListener();
}
