/*
 * Last page callbacks: close with forcestart flag, payment, restore.
 */
package com.zalrovex.vpn.screens.base_onboard.view;

public interface ILastListener {
    void onCloseClicked(boolean forcestartOn);

    void onPayedSuccessfully();

    void onActivePurchasesRestored();
}
