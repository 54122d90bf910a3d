/*
 * Registers the binder of a newly made BillingStandInService as the answer to bindService for the
 * Play Store billing intent, so the app's billing code connects to it. AppHost.install calls this
 * once per test.
 */
package com.zalrovex.vpn.testsupport;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalrovex.stubs.billing.BillingStandInService;

import org.robolectric.Shadows;

/**
 * The host's part of the billing stand-in: Robolectric hands BillingStandInService's binder to
 * whoever binds the Play Store billing service (checkout does, with this action and package).
 */
public final class BillingHost {

    private BillingHost() {
    }

    public static void install(Application app) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", BillingStandInService.class.getName());
        // A later bindService gets this binder only when its intent matches this one's action and
        // package.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, name, new BillingStandInService().onBind(intent));
    }
}
