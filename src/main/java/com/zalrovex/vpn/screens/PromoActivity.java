/*
 * Referral screen that shows the stored affiliate coupon and lets the user copy it or share a
 * message containing it by SMS, email, a Twitter web dialog or the Facebook share dialog. onCreate
 * logs a view event, finds the views, wires listeners and fills the text, then sets up the
 * Facebook SDK and a ShareDialog whose callback only logs. The four share icons go through onClick
 * by view id, while back, the coupon text and sign-up have their own listeners. Activity results
 * are handed only to the Facebook CallbackManager.
 */
package com.zalrovex.vpn.screens;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.CustomTypefaceSpan;
import com.zalrovex.vpn.view.TwitterWebViewDialog;

import free.snowd.vpn.R;

public class PromoActivity extends ZalrovexActivity implements OnClickListener {
	/**
	 * Passed when starting the SMS and mail intents; onActivityResult does not branch on them.
	 */
	protected static final int REQUEST_CODE_REFER_SMS = 1;
	protected static final int REQUEST_CODE_REFER_MAIL = 2;
	/**
	 * Used only as the content URL of the Facebook share link.
	 */
	private static final String ZALROVEX_URL = "app.example";

	private CallbackManager callbackManager;

	private View backBtn;
	private View signUpBtn;
	private ImageView referFacebook;
	private ImageView referTwitter;
	private ImageView referEmail;
	private ImageView referSms;
	private TextView promoCodeTV;
	private View shareBtnLayout;
	private TextView promoCouponTintTV;
	private TextView shareFreedomDescriptionTV;

	private ShareDialog shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AnalyticUtils.sendTrigger(this, "page_sharefreedom_view");
		setContentView(R.layout.activity_promo);

		// initView must run first because the listener and layout steps dereference the fields it
		// fills.
		initView();
		initListeners();
		setupLayout();

		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.setIsDebugEnabled(true);

		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		// Registering through callbackManager is what lets the share outcome arrive via
		// onActivityResult below.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // SUCCESS is logged only when the result carries a post id.
                if (result != null && result.getPostId() != null) {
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

	private void initListeners() {
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		promoCodeTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyCodeToClipboard();
			}
		});
		referEmail.setOnClickListener(this);
		referFacebook.setOnClickListener(this);
		referSms.setOnClickListener(this);
		referTwitter.setOnClickListener(this);
		signUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PromoActivity.this, SignUpActivity.class));
			}
		});
	}

	private void initView() {
		backBtn = findViewById(R.id.back_btn);
		referTwitter =  findViewById(R.id.refer_twitter);
		referFacebook =  findViewById(R.id.refer_facebook);
		referEmail =  findViewById(R.id.refer_mail);
		referSms =  findViewById(R.id.refer_sms);
		promoCodeTV =  findViewById(R.id.promo_label_tv);
		shareBtnLayout = findViewById(R.id.share_btn_layout);
		signUpBtn = findViewById(R.id.sign_up_btn);
		promoCouponTintTV =  findViewById(R.id.promo_coupon_tint);
		shareFreedomDescriptionTV =  findViewById(R.id.share_freedom_description_tv);
	}

	private void setupLayout() {
		setupDescriptionText();
		promoCouponTintTV.setText(R.string.promo_screen_code_tint);
		promoCodeTV.setText(SettingsHelper.getAffiliateCoupon(this));
	}

	private void setupDescriptionText() {
		CustomTypefaceSpan regularSpan = new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.avenir_regular_font));
		CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.avenir_demi_bold_font));

		String descriptionPart0 = getString(R.string.promo_screen_description_0);
		String descriptionPart1 = getString(R.string.promo_screen_description_1_bold_part);
		String descriptionPart2 = getString(R.string.promo_screen_description_2);

		// The three strings are joined and typed by offset. For example, parts of 5, 7 and 5
		// characters give regular over 0–5, bold over 5–12 and regular over 12–17.
		String descriptionText = descriptionPart0 + descriptionPart1 + descriptionPart2;

		int firstTextPartLength = descriptionPart0.length();
		int boldPartEnd = descriptionPart0.length() + descriptionPart1.length();

		SpannableStringBuilder descriptionSpannable = new SpannableStringBuilder(descriptionText);
		descriptionSpannable.setSpan(regularSpan, 0, firstTextPartLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		descriptionSpannable.setSpan(boldSpan, firstTextPartLength, boldPartEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// A span object marks one range only, so the last part gets a regular span of its own.
		descriptionSpannable.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(this, R.font.avenir_regular_font)),
				boldPartEnd, descriptionText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		shareFreedomDescriptionTV.setText(descriptionSpannable);
	}

	private void referSms() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This type targets messaging apps. Any exception is caught, so having no SMS client shows
        // a toast instead of crashing.
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("sms_body", getCouponCodeShareMessage());
        try {
            startActivityForResult(smsIntent, REQUEST_CODE_REFER_SMS);
        } catch (Exception e) {
            Toast.makeText(PromoActivity.this, "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
        }
    }


	private String getCouponCodeShareMessage() {
		// The coupon is inserted into the ReferMessage string resource, which needs a format
		// specifier for it to appear.
		return String.format(getString(R.string.ReferMessage),SettingsHelper.getAffiliateCoupon(getApplicationContext()));
    }

	private void referMail() {
		AnalyticUtils.sendTrigger(this, "button_emailLink_click");
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try Zalrovex for Android!");
		emailIntent.putExtra(Intent.EXTRA_TEXT, getCouponCodeShareMessage());
		try {
			// The chooser lets the user pick among apps that handle message/rfc822. Only
			// ActivityNotFoundException is caught here.
			startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), REQUEST_CODE_REFER_MAIL);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(PromoActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	private void copyCodeToClipboard() {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The coupon is used as both the clip label and the copied text.
        ClipData clip = ClipData.newPlainText(SettingsHelper.getAffiliateCoupon(this), SettingsHelper.getAffiliateCoupon(this));
        clipboard.setPrimaryClip(clip);
        Toast.makeText(PromoActivity.this, getString(R.string.coupon_copied_to_clipboard_toast), Toast.LENGTH_SHORT).show();
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The Facebook callback manager is the only receiver of results here.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Only the four share icons are registered with this listener, so any other id falls
		// through and does nothing.
		if(view.getId() == R.id.refer_facebook){
			referFacebook();
		} else if (view.getId() == R.id.refer_twitter) {
			referTwitter();
		} else if (view.getId() == R.id.refer_mail){
			referMail();
		}else if (view.getId() == R.id.refer_sms){
			referSms();
		}
	}

	private void referTwitter() {
		AnalyticUtils.sendTrigger(this, "button_repostTW_click");
		// The share message is placed in the tweet intent's text parameter and opened inside the
		// full-screen web dialog.
		showTwitterDialog(String.format("https://twitter.com/intent/tweet?text=%s", getSocialNetworkText()));
	}

	private String getSocialNetworkText() {
		return getCouponCodeShareMessage();
	}

	private void showTwitterDialog(String url) {
		TwitterWebViewDialog webViewDialog = new TwitterWebViewDialog(this, R.style.full_screen_dialog);
		webViewDialog.setUrl(url);
		webViewDialog.show();
		// The listener is attached after show(), and its success callback does nothing.
		webViewDialog.setOnSuccessTweetListener(new TwitterWebViewDialog.OnSuccessTweetListener() {
			@Override
			public void onSuccessTweet(String tweet) {
			}
		});
	}

	private void referFacebook() {
		AnalyticUtils.sendTrigger(this, "button_repostFB_click");
		// When link content cannot be shown, the click ends after the analytics event already
		// sent.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder().
					setContentDescription(getSocialNetworkText()).
					setContentUrl(Uri.parse(ZALROVEX_URL)).
					setContentTitle("#Zalrovex").
					build();
			shareDialog.show(linkContent);
		}
	}
}
