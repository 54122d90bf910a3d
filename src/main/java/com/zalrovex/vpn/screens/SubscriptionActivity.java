/*
 * Shows the subscription plans, lets the user buy or restore one, and reports a completed purchase
 * to the server. onCreate reads the discount screen type, builds the views, starts the Checkout
 * billing helper and calls loadData. loadData runs two worker threads: one fetches the traffic
 * limit, the other fetches the free plan name and then calls loadPrices. loadPrices queries the
 * store inventory on the main thread, renders price rows, and then either marks owned plans or, in
 * restore mode, signs the account in by the purchase token. A 401 from any server call goes
 * through reauthorize and retries the same call.
 */
package com.zalrovex.vpn.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.LimitInfoEntity;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.firebase.FirebaseRemoteConfigHelper;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.RestoreUserInfoMD;
import com.zalrovex.vpn.model.SubscriptionMD;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;
import com.zalrovex.vpn.utils.DeviceUtils;
import com.zalrovex.vpn.utils.ViewUtils;

import free.snowd.vpn.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

import timber.log.Timber;

/**
 * The status bar padding, billing, price rows and purchase handling are set up here. The
 * ITryBindService hook binds the VPN service while the screen is started.
 */
public class SubscriptionActivity extends LoadingScreenActivity implements ITryBindService {

    private FrameLayout mainContainer;
    private View backBtn;
    private View restoreBtn;
    private LinearLayout pricesLayout;
    private View tryTrialLayout;
    private TextView trialTipTV;
    private TextView termsTextTV;
    private LinearLayout premiumBenefitsContainer;

    private ActivityCheckout mCheckout;

    /**
     * These flags are set by setupHavingItems from the first owned purchase. onBuyItemClicked
     * reads them to ask for confirmation before a second paid plan is bought.
     */
    boolean isMonthActive = false;
    boolean isHalfYearActive = false;
    boolean isYearActive = false;
    boolean isFreeTryActive = false;
    /**
     * The plan name from the settings response. It stays null until loadFreePlan succeeds, so
     * every comparison with it fails before then.
     */
    private String freePlanSku;

    /**
     * Set by the restore button. While it is true, an owned purchase found by loadPrices restores
     * the account instead of only marking the plan. It is cleared at the end of each inventory
     * load.
     */
    private boolean tryRestorePurchase;

    /**
     * Built once on the first getSetSku call and reused after that. freePlanSku is included only
     * if it is already known at that first call.
     */
    protected Set<String> skuSet;

    /**
     * Blocks a second purchase flow while one is open. Both purchase callbacks clear it.
     */
    private boolean purchaseInProgress;

    /**
     * Stays 0 unless the screen was opened from the discount notification. Only 1, 2 and 3 change
     * which plans updatePricesView shows.
     */
    private int screenTypeFromFirebase;

    /**
     * The order matters. The screen type must be read before prices are rendered, views must exist
     * before listeners and setupView use them, and mCheckout must exist before loadData reaches
     * loadPrices.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntentForSubscriptionDiscount();
        initView();
        initBilling();
        initListeners();
        setupView();
        loadData();
        AnalyticUtils.sendTrigger(this, "page_upgrade_view");
    }

    /**
     * Only the "discount_subs_screen_type" notification type reads the remote config integer of
     * the same name. Any other or missing extra leaves the field at 0, so the regular plan list is
     * shown.
     */
    private void checkIntentForSubscriptionDiscount() {
        Timber.d("checkIntentForSubscriptionDiscount");
        if (getIntent() != null && getIntent().getStringExtra("notification_type") != null) {
            String notificationType = getIntent().getStringExtra("notification_type");
            Timber.d("checkIntentForSubscriptionDiscount. notificationType = " + notificationType);
            if ("discount_subs_screen_type".equals(notificationType)) {
                screenTypeFromFirebase = FirebaseRemoteConfigHelper.getIntValue("discount_subs_screen_type");
                Timber.d("checkIntentForSubscriptionDiscount. screenTypeFromFirebase = " + screenTypeFromFirebase);
            }
        }
    }

    private void initBilling() {
        mCheckout = Checkout.forActivity(this, ZalrovexVpnApplication.get(this).getBilling());
        // Starting the activity checkout lets the later inventory load and purchase flow run
        // against it.
        mCheckout.start();
    }

    private void initView() {
        setContentView(R.layout.activity_subsciptions);
        mainContainer = findViewById(R.id.mainParent);
        // Padding the root by the status bar height keeps the content below the status bar.
        int topPadding = DeviceUtils.getStatusBarHeight();
        ViewUtils.setTopPadding(mainContainer, topPadding);
        backBtn = findViewById(R.id.back_btn);
        restoreBtn = findViewById(R.id.restore_btn);
        pricesLayout = findViewById(R.id.prices_layout);
        tryTrialLayout = findViewById(R.id.try_trial_layout);
        trialTipTV = findViewById(R.id.trial_tip_tv);
        termsTextTV = findViewById(R.id.terms_text_tv);
        premiumBenefitsContainer = findViewById(R.id.premium_benfits_container);
    }

    /**
     * Premium accounts skip the request entirely. For other users, a 200 response with data saves
     * the limit and usage, and a 401 reauthorizes and then calls this method again. Any other
     * response is ignored.
     */
    private void loadLimitInfo() {
        if (Session.isPremiumAccount(this)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = Session.getToken(SubscriptionActivity.this);
                ServerAnswer serverAnswer = API.getTrafficLimit(token);

                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    LimitInfoEntity limitInfo = (LimitInfoEntity) serverAnswer.responseServerAnswer;
                    onLimitInfoLoaded(limitInfo);
                }

                if (serverAnswer.responseCode == 401) {
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            loadLimitInfo();
                        }
                    });
                }
            }
        }).start();
    }

    private void onLimitInfoLoaded(final LimitInfoEntity limitInfo) {
        // Saving the values and refreshing the view run on the UI thread because this is called
        // from the worker thread. setupGeneralView reads the session again, so the view reflects
        // the newly saved state.
        SubscriptionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session.saveLimitTraffic(SubscriptionActivity.this, limitInfo.getLimitmb());
                Session.saveUsageTraffic(SubscriptionActivity.this, limitInfo.getUsage());
                setupGeneralView();
            }
        });
    }

    /**
     * The expired-trial titles take precedence. Otherwise they are hidden, and user type 2 gets
     * the premium setup while every other type gets the free setup.
     */
    private void setupGeneralView() {
        if (isNeedShowAfterTrialView()) {
            setupAfterTrialInfo();
        } else {
            findViewById(R.id.trial_expired_title_1).setVisibility(View.GONE);
            findViewById(R.id.trial_expired_title_2).setVisibility(View.GONE);
            if (Session.getUserType(this) != 2) {
                setupFreeUser();
            } else {
                setupPremiumUser();
            }
        }
    }

    private boolean isNeedShowAfterTrialView() {
        // True only when trial status is 1 and fewer than one day remains. For example, 0
        // remaining days gives true and 1 gives false.
        return SettingsHelper.getTrialStatus(this) == 1 && Session.getRemainingDays(this) < 1;
    }

    private void setupAfterTrialInfo() {
        findViewById(R.id.trial_expired_title_1).setVisibility(View.VISIBLE);
        findViewById(R.id.trial_expired_title_2).setVisibility(View.VISIBLE);
    }

    private void setupFreeUser() {
    }

    /**
     * Hides the trial button and its tip, because this user type is not offered the trial.
     */
    private void setupPremiumUser() {
        tryTrialLayout.setVisibility(View.GONE);
        trialTipTV.setVisibility(View.GONE);
    }

    private void setupView() {
        setupInfoLinks();
        setupGeneralView();
    }

    /**
     * All four strings are joined into one text. The span bounds are cumulative lengths: if text1
     * has 10 characters and text2Privacy has 14, the privacy link covers [10, 24). The terms link
     * starts after text3 and ends at the full length.
     */
    private void setupInfoLinks() {
        final String text1 = getString(R.string.subscription_screen_terms_text_1);

        final String text2Privacy = getString(R.string.subscription_screen_terms_text_2_privacy_policy);
        final String text3 = getString(R.string.subscription_screen_terms_text_3);
        final String text4TermOfUse = getString(R.string.subscription_screen_terms_text_4_terms_of_use);

        final String privacyPolicyUrl = "https://vpn-provider.example/privacy/";
        final String termsOfUseUrl = "https://vpn-provider.example/tos/";

        SpannableString text = new SpannableString(text1 + text2Privacy + text3 + text4TermOfUse);
        text.setSpan(createClickableUrlSpan(privacyPolicyUrl), text1.length(),
                (text1 + text2Privacy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), text1.length(),
                (text1 + text2Privacy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(createClickableUrlSpan(termsOfUseUrl), (text1 + text2Privacy + text3).length(),
                (text1 + text2Privacy + text3 + text4TermOfUse).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), (text1 + text2Privacy + text3).length(),
                (text1 + text2Privacy + text3 + text4TermOfUse).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextTV.setText(text);
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpans.
        termsTextTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * setSpan accepts any Object, so the span is returned as Object. A click opens the given link
     * through openWebPage, and updateDrawState keeps the link underlined.
     */
    private Object createClickableUrlSpan(final String link) {
        return new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                openWebPage(link);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
    }

    private void initListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });
    }

    /**
     * The flag changes how the next inventory result is handled. The loading layout stays up until
     * the prices callback hides it or an error shows.
     */
    private void restorePurchases() {
        tryRestorePurchase = true;
        showLoadingLayout();
        loadPrices();
    }

    private void showUnknownError() {
        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the loading layout first, since loadFreePlan or restorePurchases showed it.
     */
    private void showNoPricesError() {
        hideLoadingLayout();
        Toast.makeText(this, R.string.subscription_screen_no_prices_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the saving, in percent, over paying monthCount months at the monthly price. For
     * example, 12 months at 5.00 is 60.00; with a 48.00 year price, (60 - 48) / 60 = 0.2, which
     * gives 20. For a single month it returns null, which blanks the text.
     */
    private String getEconomyText(int monthCount, double yearPrice, double monthPrice) {
        if (monthCount == 1) {
            return null;
        }

        double priceAtMonthlyRate = monthCount * monthPrice;
        long economy = Math.round(((priceAtMonthlyRate - yearPrice) / priceAtMonthlyRate) * 100);
        return String.format(getString(R.string.subscription_screen_economy_format), economy);
    }

    /**
     * price.amount is in micro-units, so 4990000 becomes 4.99. With isAfterTrial false, the price
     * is divided by monthCount: a 6-month price of 29.94 shows 4.99. updatePriceView always passes
     * true, so its rows show the whole SKU price.
     */
    private String getPricePerMonthText(int monthCount, Sku.Price price, boolean isAfterTrial) {
        DecimalFormat twoDecimalsFormat = new DecimalFormat("#0.00");
        final double priceDec = price.amount / 1000000d;
        final String formattedPrice = twoDecimalsFormat.format(priceDec / (isAfterTrial ? 1 : monthCount));
        final Currency currency = Currency.getInstance(price.currency);
        String resPricePerMonth = isAfterTrial ?
                getString(R.string.subscription_screen_price_per_month_format_after_trial) :
                getString(R.string.subscription_screen_price_per_month_format);
        return String.format(resPricePerMonth,
                currency.getSymbol(), formattedPrice);
    }

    /**
     * A confirmation dialog appears when the chosen plan differs from an owned one. That applies
     * when buying the free plan while any paid flag is set, or when buying month, halfyear or year
     * while a different one of those three is active. Skus such as "aftertrialyear" match none of
     * these checks and go straight to purchase.
     */
    private void onBuyItemClicked(final String tariffSku) {
        if ((tariffSku.equals(freePlanSku) && (isHalfYearActive || isYearActive || isMonthActive)) ||
                (tariffSku.equalsIgnoreCase("month") && (isHalfYearActive || isYearActive)) ||
                (tariffSku.equalsIgnoreCase("halfyear") && (isMonthActive || isYearActive)) ||
                (tariffSku.equalsIgnoreCase("year") && (isMonthActive || isHalfYearActive))) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setMessage(this.getString(R.string.attentionBeforeNewPayment))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.pay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makePurchase(tariffSku);
                        }
                    }).show();
        } else {
            makePurchase(tariffSku);
        }
    }

    /**
     * The purchase flow runs for a subscription product. On success the SKU and token are reported
     * to the server, which also finishes the screen. On error only the guard is cleared and no
     * message is shown.
     */
    private void makePurchase(final String sku) {
        if (purchaseInProgress) {
            return;
        }
        purchaseInProgress = true;
        mCheckout.startPurchaseFlow(ProductTypes.SUBSCRIPTION, sku, null, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(@Nonnull final Purchase purchase) {
                purchaseInProgress = false;
                postPaymentComplete(purchase.sku, purchase.token, true);
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                purchaseInProgress = false;
            }
        });
    }

    @Override
    public void tryBindService() {
        ZalrovexOpenVPNService.bindService(this, mConnection);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound on each start and released in onStop.
        tryBindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService throws when the connection is not bound, for example when binding failed,
        // so the exception is caught and logged.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checkout is handed the result first so billing results are processed whatever the
        // request code is. REQUEST_AUTHENTICATE then triggers a full reload of data and view.
        mCheckout.onActivityResult(requestCode, resultCode, data);

        // After re-authentication, both loads and the view setup run again for the new session.
        if (requestCode == ZalrovexVpnApplication.REQUEST_AUTHENTICATE) {
            loadData();
            setupView();
        }
    }

    /**
     * Both loads start their own worker threads, so they run in parallel and finish in any order.
     */
    private void loadData() {
        loadFreePlan();
        loadLimitInfo();
    }

    /**
     * The settings response provides the debug flag and the free plan SKU name. Prices are loaded
     * only after freePlanSku is set, so getSetSku can include it. A 401 reauthorizes and then
     * repeats this whole method.
     */
    private void loadFreePlan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SubscriptionActivity.this.showLoadingLayout();
                final ServerAnswer serverAnswer = API.getSettingsInfo();
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    SettingsHelper.setDebugModeEnabled(SubscriptionActivity.this, ((TrialInfoEntity) serverAnswer.responseServerAnswer).isDebugModeEnabled());
                    freePlanSku = ((TrialInfoEntity) serverAnswer.responseServerAnswer).getName();
                    loadPrices();
                } else if (serverAnswer.responseCode == 401) {
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            loadFreePlan();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * loadFreePlan calls this from a worker thread, so the inventory request is posted to the main
     * looper. The request asks for every SKU in getSetSku along with all owned purchases.
     */
    private void loadPrices() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Inventory.Request request = Inventory.Request.create();
                request.loadSkus(ProductTypes.SUBSCRIPTION, new ArrayList<>(getSetSku()));
                request.loadAllPurchases();
                mCheckout.loadInventory(request, new Inventory.Callback() {
                    @Override
                    public void onLoaded(@Nonnull Inventory.Products products) {
                        final Inventory.Product product = products.get(ProductTypes.SUBSCRIPTION);
                        // Prices are shown only when subscriptions are supported and at least one
                        // SKU came back; otherwise the no-prices error is shown. Only the first
                        // owned purchase is used.
                        if (product.supported && !product.getSkus().isEmpty()) {
                            onPricesLoaded(product);
                            if (!product.getPurchases().isEmpty()) {
                                onPreparePaid(product.getPurchases().get(0));
                            } else if (tryRestorePurchase) {
                                showNoPurchasesFound();
                            }
                        } else {
                            showNoPricesError();
                        }
                        // Cleared after every load, so a later load marks owned plans instead of
                        // restoring.
                        tryRestorePurchase = false;
                    }
                });
            }
        });
    }

    public void showNoPurchasesFound() {
        Toast.makeText(this, getString(R.string.not_have_purchases), Toast.LENGTH_SHORT).show();
    }

    /**
     * In restore mode the flag is cleared before the account restore starts. Outside restore mode,
     * the purchased SKU only sets the matching active flag.
     */
    public void onPreparePaid(Purchase purchase) {
        if (tryRestorePurchase) {
            tryRestorePurchase = false;
            tryAuthLikePaidUser(purchase);
        } else {
            setupHavingItems(purchase.sku);
        }
    }

    /**
     * The switch matches exact SKU names. The "aftertrial" SKUs fall to the default branch, which
     * sets the free flag only when the SKU equals freePlanSku.
     */
    private void setupHavingItems(final String sku) {
        switch (sku) {
            case "month": {
                isMonthActive = true;
                break;
            }
            case "halfyear": {
                isHalfYearActive = true;
                break;
            }
            case "year": {
                isYearActive = true;
                break;
            }
            default: {
                if (sku.equals(freePlanSku)) {
                    isFreeTryActive = true;
                }
                break;
            }
        }
    }

    private void onPricesLoaded(final Inventory.Product product) {
        // The rows are rebuilt and the loading layout is hidden on the UI thread, since this runs
        // from the inventory callback.
        SubscriptionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePricesView(product);
                updateFreePlanView(product);
                hideLoadingLayout();
            }
        });
    }

    /**
     * The trial row is hidden when the free plan name is unknown, missing from the inventory, or
     * the user type is 2. Otherwise the tip shows the free plan price converted from micro-units,
     * and a tap starts buying that plan.
     */
    private void updateFreePlanView(final Inventory.Product product) {
        if (freePlanSku == null || product.getSku(freePlanSku) == null || Session.getUserType(this) == 2) {
            tryTrialLayout.setVisibility(View.GONE);
        } else {
            tryTrialLayout.setVisibility(View.VISIBLE);
            DecimalFormat twoDecimalsFormat = new DecimalFormat("#0.00");
            Sku freeSubscription = product.getSku(freePlanSku);
            double monthPrice = freeSubscription.detailedPrice.amount / 1000000d;
            String formattedMonthPrice = twoDecimalsFormat.format(monthPrice);
            trialTipTV.setText(String.format(getString(R.string.subscription_screen_trial_tip_format),
                    Currency.getInstance(freeSubscription.detailedPrice.currency).getSymbol(), formattedMonthPrice));
            tryTrialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuyItemClicked(freePlanSku);
                }
            });
        }
    }

    private void updatePricesView(final Inventory.Product product) {
        if (product != null) {
            // Existing rows are removed first, so a repeat load, such as a restore, does not
            // duplicate them.
            pricesLayout.removeAllViews();
            pricesLayout.setVisibility(View.VISIBLE);
            // The month SKU price is the baseline that every row uses to compute its saving.
            double monthPrice = product.getSku(getMonthSKU()).detailedPrice.amount / 1000000d;
            Timber.d("updatePricesView. screenTypeFromFirebase = " + screenTypeFromFirebase);
            // Discount screen variants come from remote config; anything else shows the regular plans
            switch (screenTypeFromFirebase) {
                // Type 3 shows only the discounted half-year plan. Type 2 shows only the
                // discounted year plan. Type 1 shows both under the discount title.
                case 3:
                    addGravityAndMarginForPremiumBenefitsContainer();
                    addDiscountTitle();
                    updatePriceView("aftertrialhalfyear", product.getSku("aftertrialhalfyear").detailedPrice, monthPrice);
                    break;
                case 2:
                    addGravityAndMarginForPremiumBenefitsContainer();
                    addDiscountTitle();
                    updatePriceView("aftertrialyear", product.getSku("aftertrialyear").detailedPrice, monthPrice);
                    break;
                case 1:
                    addGravityAndMarginForPremiumBenefitsContainer();
                    addDiscountTitle();
                    updatePriceView("aftertrialhalfyear", product.getSku("aftertrialhalfyear").detailedPrice, monthPrice);
                    updatePriceView("aftertrialyear", product.getSku("aftertrialyear").detailedPrice, monthPrice);
                    break;
                default:
                    updatePriceView(getMonthSKU(), product.getSku(getMonthSKU()).detailedPrice, monthPrice);
                    updatePriceView(getHalfYearSKU(), product.getSku(getHalfYearSKU()).detailedPrice, monthPrice);
                    updatePriceView(getYearSKU(), product.getSku(getYearSKU()).detailedPrice, monthPrice);
            }
        }
    }

    /**
     * Used by the discount variants to pin the benefits block to the top with a fixed top margin.
     */
    private void addGravityAndMarginForPremiumBenefitsContainer() {
        premiumBenefitsContainer.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) premiumBenefitsContainer.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.premium_benfits_container_margin_top);
    }

    private String getMonthSKU() {
        // Returns "month" in both branches.
        if (isNeedShowAfterTrialView() || !Session.isPremiumAccount(this)) {
            return "month";
        }
        return "month";
    }

    /**
     * Unless the account is premium and the expired-trial view is not shown, the "aftertrial"
     * half-year SKU is used. A free user, for example, gets "aftertrialhalfyear".
     */
    private String getHalfYearSKU() {
        if (isNeedShowAfterTrialView() || !Session.isPremiumAccount(this)) {
            return "aftertrialhalfyear";
        }
        return "halfyear";
    }

    /**
     * Follows the same rule as getHalfYearSKU: only a premium account without the expired-trial
     * view gets plain "year".
     */
    private String getYearSKU() {
        if (isNeedShowAfterTrialView() || !Session.isPremiumAccount(this)) {
            return "aftertrialyear";
        }
        return "year";
    }

    /**
     * One row is inflated per SKU and appended to pricesLayout. The row's button buys exactly the
     * SKU passed in.
     */
    private void updatePriceView(String sku, Sku.Price price, double monthPrice) {
        Timber.d("updatePriceView. sku = %s, monthlyPrice = %s", sku, monthPrice);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_price, pricesLayout, false);
        View buyBtn = view.findViewById(R.id.buy_btn);
        TextView periodTV = view.findViewById(R.id.period_tv);
        TextView pricePerMonthTV = view.findViewById(R.id.price_per_month_tv);
        TextView economyTV = view.findViewById(R.id.economy_tv);
        View economyLayout = view.findViewById(R.id.economy_layout);
        View yearPriceIcon = view.findViewById(R.id.year_price_icon);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyItemClicked(sku);
            }
        });

        // The period is derived from the SKU name. Half-year SKUs give 6 months, year SKUs give
        // 12, and anything else is treated as 1 month.
        int periodRes = 0;
        int months = 0;

        if (!sku.equals("halfyear") && !sku.equals("aftertrialhalfyear")) {
            if (!sku.equals("year") && !sku.equals("aftertrialyear")) {
                periodRes = R.string.subscription_screen_month;
                months = 1;
            } else {
                periodRes = R.string.subscription_screen_year;
                months = 12;
            }
        } else {
            periodRes = R.string.subscription_screen_half_year;
            months = 6;
        }

        periodTV.setText(periodRes);
        pricePerMonthTV.setText(getPricePerMonthText(months, price, true));
        // The saving block appears only for multi-month plans, and the year icon only for 12
        // months.
        economyLayout.setVisibility(months > 1 ? View.VISIBLE : View.GONE);
        yearPriceIcon.setVisibility(months == 12 ? View.VISIBLE : View.GONE);
        // The SKU price is converted from micro-units before comparison. For example, a year at
        // 48.00 against a 5.00 month shows 20.
        economyTV.setText(getEconomyText(months, price.amount / 1000000d, monthPrice));

        pricesLayout.addView(view);
    }

    private void addDiscountTitle() {
        Timber.d("addDiscountTitle");
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.item_discount_title, pricesLayout, false);
        pricesLayout.addView(view);
    }

    /**
     * Formats the whole price, converted from micro-units to two decimals, with the currency
     * symbol.
     */
    private String getTotalPriceText(Sku.Price price) {
        DecimalFormat twoDecimalsFormat = new DecimalFormat("#0.00");
        final double priceDec = price.amount / 1000000d;
        final String formattedPrice = twoDecimalsFormat.format(priceDec);
        final Currency currency = Currency.getInstance(price.currency);
        return String.format(getString(R.string.subscription_screen_total_price_format),
                currency.getSymbol(), formattedPrice);
    }

    /**
     * The HashSet keeps each name once, so the repeated "month" adds nothing. The set is built
     * only when skuSet is null, so later calls return the same set.
     */
    public Set<String> getSetSku() {
        if (skuSet == null) {
            skuSet = new HashSet<>();

            skuSet.add("month");
            skuSet.add("halfyear");
            skuSet.add("year");
            skuSet.add("month");
            skuSet.add("aftertrialhalfyear");
            skuSet.add("aftertrialyear");

            if (freePlanSku != null) {
                skuSet.add(freePlanSku);
            }
        }

        return skuSet;
    }

    /**
     * The server looks up the account by the purchase token. On 200 with data, the session is
     * cleared, the user is signed in with the returned data read both as user info and as restore
     * info with its email, and the screen closes. Any other response does nothing.
     */
    private void tryAuthLikePaidUser(final Purchase purchase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAnswer serverAnswer = API.restoreAccountByPurchase(purchase.token);
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    Session.resetAllDataForReauthorize(getApplicationContext());
                    SignInActivity.doAuth(
                            (UserInfoMD) serverAnswer.responseServerAnswer,
                            ((RestoreUserInfoMD) serverAnswer.responseServerAnswer).email,
                            getApplicationContext());
                    SubscriptionActivity.this.finish();
                }
            }
        }).start();
    }

    /**
     * The analytics event is sent before the server call, so it goes out even if that call fails.
     * Only the first returned product is saved to the session. A 401 reauthorizes and retries with
     * finishing forced on.
     */
    protected void postPaymentComplete(final String sku, final String purchaseToken, final boolean isNeedFinishSubscriptionActivity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String email = SettingsHelper.getEmail(ZalrovexVpnApplication.getContext());
                postAnalyticsPayedEvent(sku, purchaseToken, email);
                final ServerAnswer serverAnswer = API.payment_complete(ApiUtils.HOST,
                        SettingsHelper.getToken(SubscriptionActivity.this), sku, purchaseToken);
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    SubscriptionsMD subcriptions = (SubscriptionsMD) serverAnswer.responseServerAnswer;
                    ArrayList<SubscriptionMD> items = subcriptions.getProducts();
                    if (items.size() > 0 && items.get(0) != null) {
                        SubscriptionMD item = items.get(0);
                        Log.d("SUBSC_TEXT", "recurringamount: " + item.recurringamount + " remaining_days: " + item.remaining_days);
                        Session.saveSubscription(SubscriptionActivity.this, item, true);
                        if (isNeedFinishSubscriptionActivity) {
                            SubscriptionActivity.this.finish();
                        }
                    }
                } else if (serverAnswer.responseCode == 401) {
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            postPaymentComplete(sku, purchaseToken, true);
                        }
                    });
                }
            }
        }).start();
    }

    private void postAnalyticsPayedEvent(final String sku, final String purchaseToken, final String email) {
        // The free plan SKU counts as a trial purchase and includes the token and email. Every
        // other SKU is reported as a real purchase.
        if (sku.equals(freePlanSku)) {
            AnalyticUtils.sendTriggerForTrialPurchase(SubscriptionActivity.this, purchaseToken, email);
        } else {
            AnalyticUtils.sendTriggerForRealPurchase(SubscriptionActivity.this);
        }
    }

    /**
     * Reauthorization starts on the UI thread, because every caller here runs on a worker thread.
     */
    public void reauthorize(final ReauthorizeHelper.UpdateTokenListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReauthorizeHelper.startReauthorize(SubscriptionActivity.this, listener);
            }
        });
    }
}
