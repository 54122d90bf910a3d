/*
 * Tests for the gift screen under Robolectric, each starting from a fresh account that is
 * registered through API.register, signed in with SignInActivity.doAuth and then shown
 * GiftActivity. A share is driven by clicking its button and handing the dialog's WebView client
 * the completion address. The test then reads the latest toast and asks the server for the traffic
 * limit again, to see whether a gift was applied. Referral and review buttons are checked only by
 * the intents they start, and an auto-registered account is checked for the refusal dialog.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookActivity;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.GiftActivity;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import free.snowd.vpn.R;

/** Job 25: gifts from add_gift.php for sharing; referring and reviewing; auto users refused. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    private Application app;

    @Before
    public void setUp() {
        // A new app per test, used as the context for session reads and for the intents the tests
        // build.
        app = AppHost.install();
    }

    private GiftActivity signUpAndOpen() {
        // The nanoTime suffix gives every call its own address, so each test signs up a brand new
        // account that has no gifts yet.
        String email = "gift" + System.nanoTime() + "@mail.example";
        UserInfoMD user = API.register(email, null).responseServerAnswer;
        // doAuth stores the account in the session, which is why Session.getToken(app) works
        // later; the screen has to be opened after this call.
        SignInActivity.doAuth(user, email, app);
        return AppHost.start(new Intent(app, GiftActivity.class));
    }

    /** Twitter's page in the dialog ends on its "complete" address, as after a posted tweet. */
    private static void tweet() {
        // Lets the dialog opened by the share click appear, so getLatestDialog returns it and not
        // null or an older dialog.
        AppHost.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.web_view);
        // The shadow WebView loads no pages, so the test calls the client's URL hook directly to
        // make the page reach its completion address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://twitter.com/intent/tweet/complete?latest_status_id=1&ref=zalrovex");
    }

    private float serverLimit() {
        // The limit is read from the server, not from the session, so it shows what the gift
        // request actually recorded there.
        return ((LimitInfoEntity) API.getTrafficLimit(Session.getToken(app)).responseServerAnswer).getLimitmb();
    }

    @Test
    public void sharingEarnsOneGiftAndTheSecondIsRefused() {
        GiftActivity gifts = signUpAndOpen();
        gifts.findViewById(R.id.share_twitter).performClick();
        tweet();
        assertTrue(AppHost.waitFor(() -> "Your gift has been received!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1500f, serverLimit(), 0.01f);

        gifts.findViewById(R.id.share_twitter).performClick();
        tweet();
        assertTrue(AppHost.waitFor(() -> "You have already shared".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The refused second share leaves the limit at 1500, which shows the gift is paid only
        // once per account.
        assertEquals(1500f, serverLimit(), 0.01f);
    }

    @Test
    public void referAndReviewOpenTheirApps() {
        GiftActivity gifts = signUpAndOpen();
        // The expected text is built from the same session values the screen reads.
        String message = "Try Zalrovex VPN with my promo code " + SettingsHelper.getAffiliateCoupon(app)
                + " " + Session.getAffiliateLink(app);
        // If the coupon or the link were unset, the message would contain "null" and the equality
        // checks below could pass on a broken message.
        assertFalse(message, message.contains("null"));
        gifts.findViewById(R.id.refer_mail).performClick();
        // The mail button starts a chooser, and the mail intent itself is carried in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(gifts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));
        gifts.findViewById(R.id.refer_sms).performClick();
        // getNextStartedActivity removes intents in the order they were started, so each check
        // reads the intent from the click just made.
        assertEquals(message, shadowOf(gifts).getNextStartedActivity().getStringExtra("sms_body"));

        gifts.findViewById(R.id.refer_facebook).performClick();
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());

        // A referral tweet earns no gift.
        gifts.findViewById(R.id.refer_twitter).performClick();
        tweet();
        AppHost.settle(500);
        // No toast appeared at all, and the limit below stays at the starting 1000.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1000f, serverLimit(), 0.01f);

        // With a store app on the device, review opens the app's store page.
        ComponentName store = new ComponentName("org.example.store", "org.example.store.Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Registering an activity with a market: VIEW filter makes the review intent resolvable,
        // so the screen takes its store-page branch.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        gifts.findViewById(R.id.write_review_button).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(gifts).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoUsersAreRefused() {
        AutoUserInfoMD auto = API.autoRegister().responseServerAnswer;
        // The auto account is signed in the same way as a registered one, so only the account type
        // differs from the other tests.
        SignInActivity.doAuth(auto, auto.email, app);
        GiftActivity gifts = AppHost.start(new Intent(app, GiftActivity.class));
        gifts.findViewById(R.id.share_twitter).performClick();
        AppHost.settle(200);
        // After the click, the latest dialog is the refusal, not the share page.
        MaterialDialog refused = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("You must be registered to do this", refused.getContentView().getText().toString());
    }
}
