/*
 * Registers a fresh user through the API, signs them in with SignInActivity.doAuth, and opens the
 * referral promo screen. The test checks that the account's coupon is shown, copied to the
 * clipboard and placed in every share channel. Each share button starts an activity or opens a
 * dialog, and the test reads these back from the shadow activity or ShadowDialog without launching
 * anything.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.PromoActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/** Job 26: the referral promo screen: the account's coupon, copied and shared; sign up. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    @Test
    public void couponIsCopiedAndShared() {
        Application app = AppHost.install();
        // nanoTime makes the email unique, so registration does not clash with accounts left on
        // the server by earlier runs.
        String email = "promo" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        SignInActivity.doAuth(user, email, app);
        // The coupon comes from the registration answer, so the screen must show this account's
        // own code.
        String coupon = user.aff_coupone;
        String message = "Try Zalrovex VPN with my promo code " + coupon;

        PromoActivity promo = AppHost.start(new Intent(app, PromoActivity.class));
        assertTrue(AppHost.visibleTexts(promo).contains(coupon + "\n"));
        promo.findViewById(R.id.promo_label_tv).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(coupon, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Promo code copied to clipboard", ShadowToast.getTextOfLatestToast());

        promo.findViewById(R.id.refer_mail).performClick();
        // The mail button starts a chooser; the actual send intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = shadowOf(promo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
        promo.findViewById(R.id.refer_sms).performClick();
        // The SMS intent carries the message in the sms_body extra.
        assertEquals(message, shadowOf(promo).getNextStartedActivity().getStringExtra("sms_body"));
        promo.findViewById(R.id.refer_twitter).performClick();
        AppHost.settle(200);
        WebView tweet = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        // The expected URL appends the message unencoded, so it passes only if the screen loads
        // the text as is.
        assertEquals("https://twitter.com/intent/tweet?text=" + message, shadowOf(tweet).getLastLoadedUrl());

        promo.findViewById(R.id.refer_facebook).performClick();
        // Facebook sharing must start the SDK's FacebookActivity.
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(promo).getNextStartedActivity().getComponent().getClassName());

        promo.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
    }
}
