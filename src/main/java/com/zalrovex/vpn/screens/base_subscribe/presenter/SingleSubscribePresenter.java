/*
 * Ends the subscription flow on its own screen. A payment or restored purchase clears the
 * first-onboarding flag, marks the splash as shown and opens the main screen, while closing leads
 * to the main screen or to registration.
 */
package com.zalrovex.vpn.screens.base_subscribe.presenter;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.base_subscribe.view.SingleSubscribeView;
import com.zalrovex.vpn.utils.AnalyticUtils;

public abstract class SingleSubscribePresenter<V extends SingleSubscribeView> extends BaseSubscribePresenter<V> {

    protected void onActivePurchasesRestored() {
        finishScreen();
    }

    protected void onPayedSuccessfully() {
        finishScreen();
    }

    protected void onCloseClicked(boolean hasDefaultLicense) {
        closeWithoutPurchase(hasDefaultLicense);
    }

    /**
     * Clearing the first-onboarding flag also keeps the base class's close button hidden on later
     * settings loads.
     */
    private void finishScreen() {
        SettingsHelper.setFirstOnBoardingRegistrationProcess(getContext(), false);
        SettingsHelper.setSplashShowed(getContext(), true);
        getViewState().showMainScreen();
    }

    /**
     * free_start is sent at most once, guarded by a stored flag. A default license then leads to
     * the main screen, otherwise to registration.
     */
    private void closeWithoutPurchase(boolean hasDefaultLicense) {
        if (!SettingsHelper.isLastOnboardingClosedFreeEventSent(getContext())) {
            AnalyticUtils.sendTrigger(getContext(), "free_start");
            SettingsHelper.setLastOnboardingClosedFreeEventSent(getContext(), true);
        }
        if (hasDefaultLicense) {
            finishScreen();
        } else {
            showRegistrationScreen();
        }
    }

    private void showRegistrationScreen() {
        getViewState().showRegistrationScreen();
    }
}
