/*
 * Offers ways to earn a gift: referring friends by SMS, mail, Twitter or Facebook, sharing the app
 * on Twitter or Facebook, or reviewing it in the store. Shares are reported to the server through
 * API.add_gift. A user of type 0 gets a registration dialog for every button instead. A Facebook
 * share reaches postGift through the ShareDialog callback, which depends on onActivityResult
 * forwarding results to callbackManager, and a Twitter share reaches it when the web-view dialog
 * reports a tweet. Refer actions send no gift request: Twitter refers pass false, and Facebook
 * refers set isJustFacebookRefer so postGift drops that callback. The activity binds to the VPN
 * service from onStart until onStop.
 */
package com.zalrovex.vpn.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.view.ImageButtonOnTouchListener;
import com.zalrovex.vpn.view.TwitterWebViewDialog;
import com.twitter.sdk.android.core.TwitterApiClient;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

import java.net.MalformedURLException;

public class GiftActivity extends LoadingScreenActivity implements View.OnClickListener, ITryBindService {
    private String TAG = "GiftActivity";

    private static final String TWEET_ID = "tweet_id";
    /**
     * Service names sent as the second argument of API.add_gift.
     */
    private static final String TWITTER_PARAM = "twitter_share";
    private static final String FACEBOOK_PARAM = "facebook_share";
    private static final String REVIEW_PARAM = "review";

    /**
     * postGift turns this server code into the incorrect-service toast.
     */
    private static final int INCORRECT_SERVICE_ERROR_CODE = 400;

    /**
     * postGift turns this server code into the already-shared toast.
     */
    private static final int ALREADY_SHARED_ERROR_CODE = 405;
    private static final int FACEBOOK_REQUEST_CODE = 64207;
    private static final int TWEET_COMPOSER_REFER_REQUEST_CODE = 100567;
    private static final int SHARE_TWITTER_REQUEST_CODE = 100568;
    private ImageView referTwitter;
    private ImageView referFacebook;
    private ImageView referEmail;
    private ImageView referSms;

    private ImageView shareFacebook;
    private ImageView shareTwitter;

    private TextView referFriendDescr;
    private TextView shareZalrovexDescr;
    private TextView writeReviewDescr;
    private Button writeReviewButton;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * True between a Facebook refer and its share callback; postGift clears it and sends nothing,
     * while shareFacebook sets it false so its own success is rewarded.
     */
    private boolean isJustFacebookRefer;
    private TwitterApiClient apiClient;
    /**
     * Kept so onResume can show the loading layout again while a gift request is still running.
     */
    private Thread postGiftThread;

    /**
     * Request codes for the external apps started with startActivityForResult; onActivityResult
     * only forwards to callbackManager and does not check them.
     */
    protected static final int REQUEST_CODE_REFER_SMS = 1;
    protected static final int REQUEST_CODE_REFER_MAIL = 2;
    protected static final int REQUEST_CODE_REVIEW = 3;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initializeLayout();
        initializeActionBar();

        // Initialized before the callback manager and share dialog below are created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setIsDebugEnabled(true);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Results reach this callback only because onActivityResult forwards them to
        // callbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // A success without a post id is not rewarded; only a result that carries
                        // one calls postGift.
                        if (result != null && result.getPostId() != null) {
                            postGift(FACEBOOK_PARAM);
                            Log.d("FACEBOOK", "SUCCESS");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.d("FACEBOOK", "CANCEL");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("FACEBOOK", "ERROR");
                    }
                });
    }

    private void initializeActionBar() {
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GiftActivity.this.onBackPressed();
                    }
                });
    }

    private void initializeLayout() {
        setContentView(R.layout.activity_takegift);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.take_gift_header_title);

        referFriendDescr = findViewById(R.id.ReferFriendDescr);
        referFriendDescr.setText(getBoldedString(R.string.ReferFriendDescr, 1.5f));
        shareZalrovexDescr = findViewById(R.id.ShareZalrovexDescr);
        shareZalrovexDescr.setText(getBoldedString(R.string.ShareZalrovexDescr, 1.5f));
        writeReviewDescr = findViewById(R.id.WriteReviewDescr);
        writeReviewDescr.setText(getBoldedString(R.string.WriteReviewDescr, 1.5f));
        referTwitter = findViewById(R.id.refer_twitter);
        referFacebook = findViewById(R.id.refer_facebook);
        referEmail = findViewById(R.id.refer_mail);
        referSms = findViewById(R.id.refer_sms);
        shareFacebook = findViewById(R.id.share_facebook);
        shareTwitter = findViewById(R.id.share_twitter);
        writeReviewButton = findViewById(R.id.write_review_button);
        shareFacebook.setOnClickListener(this);
        shareTwitter.setOnClickListener(this);
        referEmail.setOnClickListener(this);
        referFacebook.setOnClickListener(this);
        referSms.setOnClickListener(this);
        referTwitter.setOnClickListener(this);
        writeReviewButton.setOnClickListener(this);
    }

    /**
     * Text between the {0} and {1} markers is bolded and scaled. Both markers must be present and
     * in that order; otherwise an index is negative or reversed and setSpan throws. For "Get {0}7
     * days{1}", firstIndex is 4 and lastIndex is 13 - 3 = 10. That covers "7 days" once the three
     * characters of "{0}" are gone and the added space merges into the existing one.
     */
    private CharSequence getBoldedString(int resId, float relativeSize, int... args) {
        String rString = getString(resId);
        if (args.length > 0) {
            // Only the first vararg is formatted into the string; any further ones are ignored.
            rString = String.format(rString, args[0]);
        }
        int firstIndex = rString.indexOf("{0}");
        int lastIndex = rString.indexOf("{1}") - 3;
        rString = rString.replace("{0}", " <b>").replace("{1}", "</b>");
        Spanned spanned = Html.fromHtml(rString);
        SpannableString spannableString = new SpannableString(spanned);
        spannableString.setSpan(new RelativeSizeSpan(relativeSize), firstIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Marks the connected profile as disconnected first, then asks the bound service to stop;
     * without a binding only the profile is updated.
     */
    private void stopVPN() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // User type 0 gets the registration dialog for every button, so no share, refer or gift
        // request is started.
        if (Session.getUserType(this) == 0) {
            showNoAuthorizationDialog();
        } else {
            if (view.getId() == R.id.write_review_button) {
                reviewApp();
            } else if (view.getId() == R.id.refer_facebook) {
                referFacebook();
            } else if (view.getId() == R.id.refer_twitter) {
                try {
                    referTwitter();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else if (view.getId() == R.id.refer_mail) {
                referMail();
            } else if (view.getId() == R.id.refer_sms) {
                referSms();
            } else if (view.getId() == R.id.share_facebook) {
                shareFacebook();
            } else if (view.getId() == R.id.share_twitter) {
                shareTwitter();
            }
        }
    }

    private void showNoAuthorizationDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getString(R.string.sorry))
                .content(getString(R.string.you_must_be_registered))
                .cancelable(true)
                .positiveText(android.R.string.ok);
        builder.build().show();
    }

    private void referSms() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("vnd.android-dir/mms-sms");
        // The body is the ReferMessage format filled with the affiliate coupon, followed by a
        // space and the affiliate link.
        intent.putExtra("sms_body", String.format(getString(R.string.ReferMessage), SettingsHelper.getAffiliateCoupon(getApplicationContext())) + " " + SettingsHelper.getAffiliateLink(getApplicationContext()));
        try {
            startActivityForResult(intent, REQUEST_CODE_REFER_SMS);
        } catch (Exception e) {
            Toast.makeText(this, "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void referMail() {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("message/rfc822");
        intent.putExtra("android.intent.extra.SUBJECT", "Try Frostline for Android!");
        // Same text as the SMS refer, sent as the mail body through a chooser.
        intent.putExtra("android.intent.extra.TEXT", String.format(getString(R.string.ReferMessage), SettingsHelper.getAffiliateCoupon(getApplicationContext())) + " " + SettingsHelper.getAffiliateLink(getApplicationContext()));
        try {
            startActivityForResult(Intent.createChooser(intent, "Send mail..."), REQUEST_CODE_REFER_MAIL);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void referTwitter() throws MalformedURLException {
        String url = String.format("https://twitter.com/intent/tweet?text=%s", getString(R.string.refer_app_text), Session.getAffiliateLink(this));
        // false means a refer tweet does not lead to postGift.
        showTwitterDialog(url, false);
    }

    private void referFacebook() {
        // When the dialog cannot show link content, nothing happens and isJustFacebookRefer keeps
        // its old value.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentDescription(getString(R.string.refer_app_text))
                    .setContentUrl(Uri.parse(Session.getAffiliateLink(this))).build();
            // Set just before show, so postGift drops the success callback of this refer.
            isJustFacebookRefer = true;
            shareDialog.show(content);
        }
    }

    private void reviewApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(uri);
        // Started only when some activity can handle the market URI; otherwise the button does
        // nothing.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivityForResult(intent, REQUEST_CODE_REVIEW);
        }
    }

    private void shareFacebook() {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentDescription(getString(R.string.share_app_text))
                    .setContentUrl(Uri.parse("http://frostline.example"))
                    .setContentTitle("#Frostline")
                    .build();
            // Cleared so this share's success does reach add_gift, even after an earlier refer
            // whose callback never came.
            isJustFacebookRefer = false;
            shareDialog.show(content);
        }
    }

    private void shareTwitter() {
        String url = String.format("https://twitter.com/intent/tweet?text=%s", getString(R.string.share_app_text));
        // true means a confirmed tweet posts the Twitter gift.
        showTwitterDialog(url, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding lets the Facebook SDK deliver its result to the ShareDialog callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void tryBindService() {
        // Binds with mConnection; onStop unbinds the same connection.
        ZalrovexOpenVPNService.bindService(this, mConnection);

    }

    @Override
    protected void onStart() {
        super.onStart();
        tryBindService();
        // Touch feedback is attached again on every start rather than once in onCreate.
        initButtonPressedState();
    }

    private void initButtonPressedState(){
        ImageButtonOnTouchListener.addListener(this, R.id.header_left_button);
        ImageButtonOnTouchListener.addListener(this, R.id.refer_facebook);
        ImageButtonOnTouchListener.addListener(this, R.id.refer_twitter);
        ImageButtonOnTouchListener.addListener(this, R.id.refer_mail);
        ImageButtonOnTouchListener.addListener(this, R.id.refer_sms);
        ImageButtonOnTouchListener.addListener(this, R.id.share_facebook);
        ImageButtonOnTouchListener.addListener(this, R.id.share_twitter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A gift request can outlive a pause; the loading layout is restored while its thread is
        // alive and hidden once it has ended.
        if (postGiftThread != null && postGiftThread.isAlive()){
            showLoadingLayout();
        } else {
            hideLoadingLayout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws when the connection is not bound; here the exception is only
        // logged.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MainActivityOld.ConnectionState checkIsVPNConnected() {
        // An unbound service counts as DISCONNECTED before VpnStatus is checked; statuses other
        // than connected or not connected stay CONNECTING.
        MainActivityOld.ConnectionState connectionState = MainActivityOld.ConnectionState.CONNECTING;
        if (mService == null) {
            connectionState = MainActivityOld.ConnectionState.DISCONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_CONNECTED) {
            connectionState = MainActivityOld.ConnectionState.CONNECTED;
        } else if (VpnStatus.getLastConnectionStatus() == ConnectionStatus.LEVEL_NOTCONNECTED) {
            connectionState = MainActivityOld.ConnectionState.DISCONNECTED;
        }
        return connectionState;
    }

    private void postGift(final String service) {
        // A Facebook refer success ends here: the flag is reset and no request is sent.
        if(service.equals(FACEBOOK_PARAM) && isJustFacebookRefer){
            isJustFacebookRefer = false;
            return;
        }
        postGiftThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loading layout stays up while add_gift runs and is hidden before the answer
                // is handled.
                showLoadingLayout();
                ServerAnswer answer = API.add_gift(SettingsHelper.getToken(GiftActivity.this), service);
                hideLoadingLayout();
                // A 200 needs data to count as success; a 200 without data shows the unknown-error
                // toast.
                if (answer.responseCode == 200 && answer.hasData()) {
                    showSuccessMessage();
                } else if (answer.responseCode == 401) {
                    // After reauthorization, postGift runs again with the same service on a new
                    // thread.
                    reauthorizeUser(service);
                } else if (answer.responseCode == ALREADY_SHARED_ERROR_CODE) { //Already shared
                    showAlreadySharedError();
                } else if (answer.responseCode == INCORRECT_SERVICE_ERROR_CODE) { //Incorrect service
                    showIncorrectServiceError();
                } else {
                    showUnknownError();
                }
            }
        });
        postGiftThread.start();
    }

    private void showSuccessMessage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GiftActivity.this, getString(R.string.gift_receive_success_message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showIncorrectServiceError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GiftActivity.this, getString(R.string.incorrect_service), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Incorrect service");
            }
        });
    }

    private void showUnknownError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GiftActivity.this, getString(R.string.unknown_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showAlreadySharedError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GiftActivity.this, getString(R.string.already_shared_error_message),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void reauthorizeUser(final String service){
        ReauthorizeHelper.startReauthorize(this, new ReauthorizeHelper.UpdateTokenListener() {
            @Override
            public void finishUpdateTokenForAutoUser() {
                postGift(service);
            }
        });
    }

    private void showTwitterDialog(String url, final boolean isNeedPostGift) {
        final TwitterWebViewDialog twitterWebViewDialog = new TwitterWebViewDialog(this, R.style.full_screen_dialog);
        twitterWebViewDialog.setUrl(url);
        twitterWebViewDialog.show();
        // The tweet id passed to the listener is not used; only isNeedPostGift decides whether
        // postGift runs.
        twitterWebViewDialog.setOnSuccessTweetListener(new TwitterWebViewDialog.OnSuccessTweetListener() {
            @Override
            public void onSuccessTweet(String tweetID) {
                if (isNeedPostGift) {
                    postGift(TWITTER_PARAM);
                }
            }
        });
    }
}
