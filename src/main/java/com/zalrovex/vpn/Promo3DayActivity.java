/*
 * Countdown promo screen selling a subscription. onCreate chooses one of five layouts from a
 * remote config number and records today's date in preferences. It then binds billing and starts a
 * one-second countdown. The premium button starts the purchase flow for a fixed SKU. On success a
 * background thread reports the purchase to analytics and the server, saves the returned
 * subscription and closes the screen. A 401 reply triggers reauthorization on the UI thread, then
 * repeats the whole report. onActivityResult hands billing results back to the checkout, which the
 * purchase flow depends on.
 */
package com.zalrovex.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.firebase.FirebaseRemoteConfigHelper;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.SubscriptionMD;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.DateUtils;

import free.snowd.vpn.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import timber.log.Timber;

public class Promo3DayActivity extends AppCompatActivity {

    /**
     * Upper bound of the valid promo numbers in setScreen; each number from 1 to this value has
     * its own ViewStub.
     */
    public static final int PROMO_SCREENS_COUNT = 5;

    @BindView(R.id.viewStub1) ViewStub viewStub1;
    @BindView(R.id.viewStub2) ViewStub viewStub2;
    @BindView(R.id.viewStub3) ViewStub viewStub3;
    @BindView(R.id.viewStub4) ViewStub viewStub4;
    @BindView(R.id.viewStub5) ViewStub viewStub5;

    @BindView(R.id.root) ConstraintLayout root;
    @BindView(R.id.hours_1) TextView hours1;
    @BindView(R.id.hours_2) TextView hours2;
    @BindView(R.id.minutes_1) TextView minutes1;
    @BindView(R.id.minutes_2) TextView minutes2;
    @BindView(R.id.seconds_1) TextView seconds1;
    @BindView(R.id.seconds_2) TextView seconds2;
    @BindView(R.id.dots_1) ImageView dots1;
    @BindView(R.id.dots_2) ImageView dots2;
    @BindView(R.id.close_btn) ImageView closeBtn;
    @BindView(R.id.premium_btn) CardView premiumBtn;
    @BindView(R.id.premium_btn_text) TextView premiumBtnText;

    /**
     * Parameter key carrying the promo number in both the show and the payment analytics events.
     */
    private static final String PROMO_NUM = "promo_num";
    private ActivityCheckout mCheckout;

    /**
     * Guards makePurchase against a second flow from repeated taps; cleared in both billing
     * callbacks.
     */
    private boolean purchaseInProgress;

    private Disposable disposableTimer;

    /**
     * Countdown length in seconds and also the tick count: 45300 s is 755 minutes, so 12 h 35 min,
     * shown as 12:35:00.
     */
    private int time = 45300;
    /**
     * Kept after setScreen so the payment event reports the same number; it stays set even when
     * out of range.
     */
    private int promo3DayPromoNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_3_day);
        ButterKnife.bind(this);

        setScreen();

        // Written on every creation, including recreation after a configuration change.
        SettingsHelper.getSharedPreferencesEditor()
                .putString("last_date_when_promo_3_day_was_shown", DateUtils.getCurrentDate())
                .apply();

        initBilling();
        startTimer();
    }

    private void setScreen() {

        promo3DayPromoNum = FirebaseRemoteConfigHelper.getIntValue("show_promo_3_day_promo_num");
        // Out-of-range numbers leave every stub uninflated, send no show event and keep the
        // layout's default colors, though the timer and billing still start.
        if (promo3DayPromoNum < 1 ||
                promo3DayPromoNum > PROMO_SCREENS_COUNT) {
            return;
        }

        // Sent before inflation, only for valid promo numbers.
        AnalyticUtils.sendTriggerToFirebase(this, "show_promo_screen_3_day_show", getMapForEvent(promo3DayPromoNum));
        Timber.d("setScreen " + promo3DayPromoNum);

        switch (promo3DayPromoNum) {
            case 1:
                viewStub1.inflate();
                setResources(R.color.promo_3_day_background_1,
                        R.color.promo_3_day_btn_background_1,
                        R.color.promo_3_day_btn_text_1,
                        -1);
                break;
            case 2:
                viewStub2.inflate();
                setResources(R.color.promo_3_day_background_2,
                        R.color.promo_3_day_btn_background_2,
                        R.color.promo_3_day_btn_text_2,
                        -1);
                break;
            case 3:
                viewStub3.inflate();
                setResources(R.color.promo_3_day_background_3,
                        R.color.promo_3_day_btn_background_3,
                        R.color.promo_3_day_btn_text_3,
                        -1);
                break;
            case 4:
                viewStub4.inflate();
                setResources(R.color.promo_3_day_background_4,
                        R.color.promo_3_day_btn_background_4,
                        R.color.promo_3_day_btn_text_4,
                        -1);
                break;
            case 5:
                viewStub5.inflate();

                // Only layout 5 requests dark status bar icons, which suits its light background;
                // other layouts keep the theme's default.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                // The one layout with a timer drawable, so setResources also switches the digit
                // colors and separator dots to the dark variants.
                setResources(R.color.promo_3_day_background_5,
                        R.color.promo_3_day_btn_background_5,
                        R.color.promo_3_day_btn_text_5,
                        R.drawable.promo_3_day_timer_background_dark);
                break;
        }

    }

    private Map<String, Object> getMapForEvent(int promo3DayPromoNum){
        Map<String, Object> map = new HashMap<>();
        map.put(PROMO_NUM, promo3DayPromoNum);
        return map;
    }

    /**
     * Colors apply to all layouts; -1 for timerDrawable keeps the timer styling from the inflated
     * layout.
     */
    private void setResources(int background, int btnBackground, int btnText, int timerDrawable) {

        root.setBackgroundColor(ContextCompat.getColor(this, background));
        premiumBtn.setCardBackgroundColor(ContextCompat.getColor(this, btnBackground));
        premiumBtnText.setTextColor(ContextCompat.getColor(this, btnText));

        if (timerDrawable != -1){
            hours1.setBackground(ContextCompat.getDrawable(this, timerDrawable));
            hours2.setBackground(ContextCompat.getDrawable(this, timerDrawable));
            minutes1.setBackground(ContextCompat.getDrawable(this, timerDrawable));
            minutes2.setBackground(ContextCompat.getDrawable(this, timerDrawable));
            seconds1.setBackground(ContextCompat.getDrawable(this, timerDrawable));
            seconds2.setBackground(ContextCompat.getDrawable(this, timerDrawable));

            hours1.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));
            hours2.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));
            minutes1.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));
            minutes2.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));
            seconds1.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));
            seconds2.setTextColor(ContextCompat.getColor(this, R.color.promo_3_day_timer_text_5));

            dots1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.promo_3_day_timer_double_dots_black));
            dots2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.promo_3_day_timer_double_dots_black));
        }

    }

    private void startTimer() {
        Timber.d("startTimer");

        // interval emits 0, 1, 2 and so on, one per second, the first after one second. take(time)
        // stops after 45300 emissions, and time - tick maps them to 45300 down to 1. Before the
        // first tick the digits show the layout's own text, and the last value shown is 00:00:01.
        Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .take(time)
                .map(tick -> time - tick)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Kept so onPause can stop the countdown; nothing else disposes it.
                        disposableTimer = disposable;
                    }

                    @Override
                    public void onNext(Long remainingSeconds) {
                        updateTimer(remainingSeconds);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Example: 3725 remaining seconds give 62 minutes, then 1 hour and 2 minutes, shown
     * as 01:02:05. The digit split assumes hours stay below 100.
     */
    private void updateTimer(Long remainingSeconds) {
        int seconds = (int) (remainingSeconds % 60);
        int minutes = (int) (remainingSeconds / 60);
        int hours = minutes / 60;
        minutes = minutes - (hours * 60);

        String hoursFormatted = String.format(Locale.getDefault(), "%02d", hours);
        String minutesFormatted = String.format(Locale.getDefault(), "%02d", minutes);
        String secondsFormatted = String.format(Locale.getDefault(), "%02d", seconds);

        hours1.setText(hoursFormatted.substring(0, 1));
        hours2.setText(hoursFormatted.substring(1));

        minutes1.setText(minutesFormatted.substring(0, 1));
        minutes2.setText(minutesFormatted.substring(1));

        seconds1.setText(secondsFormatted.substring(0, 1));
        seconds2.setText(secondsFormatted.substring(1));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While only paused the timer keeps running, so the display is current on resume; it is
        // disposed when finishing, or when a configuration change recreates the screen with a
        // timer of its own.
        if (isFinishing() || isChangingConfigurations()) {
            if (disposableTimer != null) {
                disposableTimer.dispose();
            }
        }
    }

    private void initBilling() {
        // The checkout is tied to this activity; it must exist before makePurchase or
        // onActivityResult use it.
        mCheckout = Checkout.forActivity(this, ZalrovexVpnApplication.get(this).getBilling());
        mCheckout.start();
    }

    @OnClick(R.id.premium_btn)
    public void onPremiumBtnClick(){
        // Always the same subscription SKU, whatever promo layout is showing.
        makePurchase("aftertrialyear");
    }

    private void makePurchase(String sku) {
        Timber.d("makePurchase");

        if (purchaseInProgress) {
            return;
        }
        purchaseInProgress = true;

        mCheckout.startPurchaseFlow(ProductTypes.SUBSCRIPTION, sku, null, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(@Nonnull Purchase purchase) {
                Timber.d("onSuccess");

                // Stored as soon as billing reports success, before the server confirms the
                // payment.
                SettingsHelper.getSharedPreferencesEditor().putBoolean("user_already_has_a_year_subs", true).apply();

                purchaseInProgress = false;
                postPaymentComplete(purchase.sku, purchase.token);
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                Timber.d("onError. response = %s, exception = %s", response, e.getMessage());

                purchaseInProgress = false;
                // Only this code closes the screen; any other error leaves it open so the user can
                // tap again.
                if (response == 7/*ITEM_ALREADY_OWNED*/) {
                    finish();
                }
            }
        });
    }

    protected void postPaymentComplete(String sku, String purchaseToken) {
        // The analytics and server calls run on a new thread, off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Sent on each attempt, so a retry after reauthorization sends these events again.
                postAnalyticsPayedEvent(sku, purchaseToken, SettingsHelper.getEmail(ZalrovexVpnApplication.getContext()));

                ServerAnswer responseServerAnswer = API.payment_complete(ApiUtils.HOST, SettingsHelper.getToken(Promo3DayActivity.this), sku, purchaseToken);
                // Success needs HTTP 200 with data and a non-null first product. An empty list, or
                // any status other than 200 and 401, leaves the screen open with nothing saved.
                if (responseServerAnswer.responseCode == HttpURLConnection.HTTP_OK && responseServerAnswer.hasData()) {
                    ArrayList products = ((SubscriptionsMD) responseServerAnswer.responseServerAnswer).getProducts();
                    if (products.size() > 0 && products.get(0) != null) {
                        SubscriptionMD subscription = (SubscriptionMD) products.get(0);
                        Log.d("SUBSC_TEXT", "recurringamount: " + subscription.recurringamount
                                + " remaining_days: " + subscription.remaining_days);
                        Session.saveSubscription(Promo3DayActivity.this, subscription, true);
                        finish();
                    }
                } else if (responseServerAnswer.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // After a new token is obtained the whole call repeats on a fresh thread, and
                    // each further 401 repeats the cycle.
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            postPaymentComplete(sku, purchaseToken);
                        }
                    });
                }

            }
        }).start();
    }

    private void postAnalyticsPayedEvent(String sku, String purchaseToken, String email){
        AnalyticUtils.sendTriggerForTrialPurchase(this, purchaseToken, email);
        AnalyticUtils.sendTriggerToFirebase(this, "show_promo_screen_3_day_payment", getMapForEvent(promo3DayPromoNum));
    }

    private void reauthorize(final ReauthorizeHelper.UpdateTokenListener listener) {
        // Reauthorization starts on the UI thread because this is reached from the payment thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReauthorizeHelper.startReauthorize(Promo3DayActivity.this, listener);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are forwarded so the checkout can finish the flow started in
        // makePurchase and call its listener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.close_btn)
    public void onCloseBtnClick(){
        // Finishing makes onPause see isFinishing and dispose the countdown.
        finish();
    }

}
