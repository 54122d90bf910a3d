/*
 * Base class of empty button callbacks; subclasses override only the clicks they handle, and the
 * rest do nothing.
 */
package com.zalrovex.vpn.view;

public class MapViewListener {

	public void onSignInBtnClick(){}

	public void onChooseLocationBtnClick(){}

	public void onConnectBtnClick() {}

	public void onSmartConnectBtnClick() {}

	public void onDisconnectBtnClick() {}

	public void onSignUpBtnClick() {}

	public void onPickPlanClick() {	}
}
