/*
 * Host activity hands out the listener for last-page actions.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

public interface IGetLastListener {
    ILastListener getLastSplashListener();
}
