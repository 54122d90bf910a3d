/*
 * Info page callbacks: next with its screen type, and login.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

public interface IInfoListener {
    void onNextBtnClicked(int screenType);

    void onLoginBtnClicked();
}
