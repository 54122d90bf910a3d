/*
 * Shows the last splash-stage subscription offer. Purchase, restore and close logic stay in
 * BaseSubscribeFragment, which this class feeds with this layout's views, screen-specific strings
 * and the injected LastSplashPresenter. During setupView, setupInfoLinks turns three phrases
 * inside the terms text into underlined white links, each opened through openWebPage. The view
 * binding calls the three overridden button handlers, and they defer to the base class.
 */
package com.zalrovex.vpn.screens.splash.fragments.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.zalrovex.vpn.screens.base_subscribe.presenter.LastSubscribePresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.BaseSubscribeFragment;
import com.zalrovex.vpn.screens.splash.fragments.presenter.LastSplashPresenter;

import free.snowd.vpn.R;

public class LastSplashFragment extends BaseSubscribeFragment {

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

    @InjectPresenter
    LastSplashPresenter presenter;

    @OnClick(R.id.restore_btn)
    @Override
    public void onRestoreBtnClicked() {
        super.onRestoreBtnClicked();
    }

    @OnClick(R.id.continue_btn)
    @Override
    public void onContinueBtnClicked() {
        super.onContinueBtnClicked();
    }

    @OnClick(R.id.close_btn)
    @Override
    public void onCloseBtnClicked() {
        super.onCloseBtnClicked();
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        super.setupView(savedInstanceState);
        setupInfoLinks();
    }

    /**
     * Builds one SpannableString over the whole terms text, puts a clickable span and a white
     * colour span on each of the three phrases, then hands the result to the TextView.
     */
    private void setupInfoLinks() {
        String termsText = getString(R.string.subscription_screen_terms_text);
        String termsOfUse = getString(R.string.subscription_screen_terms_of_use);
        String privacyPolicy = getString(R.string.subscription_screen_privacy_policy);
        String cancelAnytime = getString(R.string.subscription_screen_cancel_anytime);

        SpannableString ss = new SpannableString(termsText);

        // indexOf finds only the first occurrence. Each phrase must be present, because a missing
        // one gives -1 and setSpan then throws. Example: in "Read Terms", "Terms" starts at 5 and
        // ends at 5 + 5 = 10, exclusive.
        int termsOfUseStart = termsText.indexOf(termsOfUse);
        int termsOfUseEnd = termsOfUseStart + termsOfUse.length();

        int privacyPolicyStart = termsText.indexOf(privacyPolicy);
        int privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length();

        int cancelAnytimeStart = termsText.indexOf(cancelAnytime);
        int cancelAnytimeEnd = cancelAnytimeStart + cancelAnytime.length();

        // EXCLUSIVE_EXCLUSIVE keeps a span from growing when text is inserted at its edges. The
        // colour span over the same range paints the link white.
        ss.setSpan(createClickableUrlSpan("https://vendor.example/tos/"), termsOfUseStart, termsOfUseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.white)), termsOfUseStart, termsOfUseEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(createClickableUrlSpan("https://vendor.example/privacy/"), privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.white)), privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(createClickableUrlSpan("https://support.google.com/googleplay/answer/7018481?hl=en&co=GENIE.Platform%3DAndroid"), cancelAnytimeStart, cancelAnytimeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.white)), cancelAnytimeStart, cancelAnytimeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextTV.setText(ss);
        // Without LinkMovementMethod the ClickableSpans would draw but never get taps. The
        // transparent highlight hides the colour a tapped link would otherwise show.
        termsTextTV.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextTV.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Each span captures its own link and opens it on tap. updateDrawState keeps the default link
     * styling from super, then forces an underline.
     */
    private ClickableSpan createClickableUrlSpan(final String link) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openWebPage(link);
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
    }

    protected void openWebPage(String url) {
        Intent webPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the activity only when something can handle the intent, so with no matching app
        // the tap is ignored and ActivityNotFoundException is not thrown.
        if (getContext().getPackageManager().resolveActivity(webPageIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            getContext().startActivity(webPageIntent);
        }
    }

    /**
     * Hands the base class the presenter that the binder injected into the field above.
     */
    @Override
    protected LastSubscribePresenter getPresenter() {
        return presenter;
    }

    /**
     * These getters give the base class its texts from this screen's own string resources.
     */
    @Override
    protected String getNoPricesError() {
        return getResources().getString(R.string.subscription_screen_no_prices_error);
    }

    @Override
    protected String getNotHavePurchases() {
        return getResources().getString(R.string.not_have_purchases);
    }

    @Override
    protected String getTrialPlanPrice() {
        return getResources().getString(R.string.splash_screen_trial_plan_price);
    }

    /**
     * The view getters return fields filled by the view binding, and they are null after unbind.
     */
    @Override
    public View getLoadingLayout() {
        return loadingLayout;
    }

    @Override
    public TextView getPriceAfter7DaysTV() {
        return priceAfter7DaysTV;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_last_splash;
    }

    @Override
    public View getCloseBtn() {
        return closeBtn;
    }

}
