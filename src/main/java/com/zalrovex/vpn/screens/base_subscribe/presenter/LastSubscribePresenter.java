/*
 * Forwards the payment, restore and close outcomes of the base flow to a listener supplied by the
 * caller. setListener must be called before any of these outcomes fire.
 */
package com.zalrovex.vpn.screens.base_subscribe.presenter;

import com.zalrovex.vpn.screens.base_onboard.view.ILastListener;
import com.zalrovex.vpn.screens.base_subscribe.view.LastSubscribeView;

public abstract class LastSubscribePresenter<V extends LastSubscribeView> extends BaseSubscribePresenter<V> {

    /**
     * Null until setListener is called; each hook calls it directly.
     */
    private ILastListener listener;

    public void setListener(ILastListener listener) {
        this.listener = listener;
    }

    protected void onActivePurchasesRestored() {
        listener.onActivePurchasesRestored();
    }

    protected void onPayedSuccessfully() {
        listener.onPayedSuccessfully();
    }

    protected void onCloseClicked(boolean hasDefaultLicense) {
        listener.onCloseClicked(hasDefaultLicense);
    }

}
