/*
 * Shows the premium subscription offer on top of a shared subscribe base class, which drives the
 * flow and reaches this screen's views, presenter and texts through the overridden getters. Moxy
 * injects the presenter, and the ButterKnife binding wires the views and click handlers. The
 * activity itself only builds the terms line, where the privacy-policy and terms-of-use parts are
 * white, clickable and open a web page.
 */
package com.zalrovex.vpn.screens.premium_subscribe.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.arellomobile.mvp.presenter.InjectPresenter;
import com.zalrovex.vpn.screens.base_subscribe.presenter.SingleSubscribePresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.BaseSubscribeActivity;
import com.zalrovex.vpn.screens.premium_subscribe.presenter.PremiumSubscribePresenter;

import free.snowd.vpn.R;

public class PremiumSubscribeActivity extends BaseSubscribeActivity {
    @InjectPresenter
    PremiumSubscribePresenter presenter;

    @BindView(R.id.price_after_7_day)
    public TextView priceAfter7DaysTV;

    @BindView(R.id.terms_text_tv)
    public TextView termsTextTV;

    @BindView(R.id.close_btn)
    public View closeBtn;

    @BindView(R.id.loadingScreen)
    public View loadingLayout;

    @BindView(R.id.main_layout)
    public View mainLayout;


    /**
     * Starts the screen with an explicit intent and no extras, so the given context must be able
     * to start activities.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, PremiumSubscribeActivity.class));
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);
        setupInfoLinks();
    }

    @Override
    @OnClick(R.id.restore_btn)
    public void onRestoreBtnClicked() {
        super.onRestoreBtnClicked();
    }

    @Override
    @OnClick(R.id.continue_btn)
    public void onContinueBtnClicked() {
        super.onContinueBtnClicked();
    }

    @OnClick(R.id.close_btn)
    @Override
    public void onCloseBtnClicked() {
        super.onCloseBtnClicked();
    }

    /**
     * These getters are how the base class reaches this screen's own views, presenter and
     * premium-specific strings.
     */
    @Override
    protected TextView getPriceAfter7DaysTV() {
        return priceAfter7DaysTV;
    }

    @Override
    protected View getCloseBtn() {
        return closeBtn;
    }

    @Override
    protected View getLoadingLayout() {
        return loadingLayout;
    }

    @Override
    protected SingleSubscribePresenter getPresenter() {
        return presenter;
    }

    @Override
    protected String getNoPricesError() {
        return getResources().getString(R.string.premium_subscription_screen_no_prices_error);
    }

    @Override
    protected String getNotHavePurchases() {
        return getResources().getString(R.string.premium_subscription_not_have_purchases);
    }

    @Override
    protected String getTrialPlanPrice() {
        return getResources().getString(R.string.premium_subscription_splash_screen_trial_plan_price);
    }

    private void setupInfoLinks() {
        String termsText1 = getString(R.string.premium_subscription_screen_terms_text_1);
        String termsText2 = getString(R.string.premium_subscription_screen_terms_text_2_privacy_policy);
        String termsText3 = getString(R.string.premium_subscription_screen_terms_text_3);
        String termsText4 = getString(R.string.premium_subscription_screen_terms_text_4_terms_of_use);

        // Builds one string from four parts, so each span offset is a cumulative length; for
        // example, parts of length 10, 14, 5 and 12 put the privacy link at [10, 24) and the terms
        // link at [29, 41).
        SpannableString spannableString = new SpannableString(termsText1 + termsText2 + termsText3 + termsText4);

        // Each linked part gets two spans over the same range, a click span and a white color, and
        // the exclusive flags keep the ranges from growing at their edges.
        spannableString.setSpan(createClickableUrlSpan("https://provider.example/privacy/"), termsText1.length(), (termsText1 + termsText2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor( this, R.color.white)), termsText1.length(), (termsText1 + termsText2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(createClickableUrlSpan("https://provider.example/tos/"), (termsText1 + termsText2 + termsText3).length(), (termsText1 + termsText2 + termsText3 + termsText4).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), (termsText1 + termsText2 + termsText3).length(), (termsText1 + termsText2 + termsText3 + termsText4).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextTV.setText(spannableString);
        // Without LinkMovementMethod the text view ignores taps on a ClickableSpan, so the links
        // would not open.
        termsTextTV.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tint Android draws over a link while it is pressed.
        termsTextTV.setHighlightColor(Color.TRANSPARENT);
    }

    private ClickableSpan createClickableUrlSpan(String link) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebPage(link);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link drawing from super except the underline, which is turned
                // off afterwards.
                ds.setUnderlineText(false);
            }
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_premium_onboard;
    }
}
