/*
 * An abstract subscription screen that connects a presenter to the Checkout billing library and
 * carries out the presenter's requests on screen. The presenter first calls initCheckout, which
 * binds a checkout to this activity and the application's shared Billing. After that, loadPrice
 * fetches subscription details and owned purchases, and makePurchase opens a subscription purchase
 * flow; each result is handed back to the presenter. Subclasses supply the presenter, the message
 * strings and optional views, and any view hook that returns null is skipped. Purchase results
 * reach the checkout through onActivityResult, and onDestroy stops it.
 */
package com.zalrovex.vpn.screens.base_subscribe.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.screens.SignUpActivity;
import com.zalrovex.vpn.screens.base.view.BaseActivityView;
import com.zalrovex.vpn.screens.base_subscribe.presenter.SingleSubscribePresenter;
import com.zalrovex.vpn.utils.UserUtils;

import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public abstract class BaseSubscribeActivity<P extends SingleSubscribePresenter> extends BaseActivityView implements SingleSubscribeView {

    /**
     * Created only in initCheckout, and every billing method, onActivityResult and onDestroy
     * dereference it, so initCheckout must run before any of them.
     */
    private ActivityCheckout mCheckout;
    /**
     * Set just before a purchase flow opens and cleared in both listener callbacks, so only one
     * flow is open at a time.
     */
    private boolean purchaseInProgress;

    protected abstract P getPresenter();

    protected abstract String getNoPricesError();

    protected abstract String getNotHavePurchases();

    protected abstract String getTrialPlanPrice();

    /**
     * Optional hook; the default null makes fillFreePrice do nothing.
     */
    protected TextView getPriceAfter7DaysTV() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
    }


    @Override
    public void initCheckout() {
        // The Billing object comes from the application, so every screen shares the same billing
        // connection.
        Billing billing = ZalrovexVpnApplication.get(this).getBilling();

        mCheckout = Checkout.forActivity(this, billing);
        mCheckout.start();
    }

    @Override
    public void loadPrice(Set<String> allProducts) {
        final Inventory.Request request = Inventory.Request.create();
        // Every requested SKU is loaded as a subscription, and the set is copied into a list for
        // the request.
        request.loadSkus(ProductTypes.SUBSCRIPTION, new ArrayList<>(allProducts));
        // Asks for owned purchases too, so the products passed back carry both SKU details and
        // existing purchases.
        request.loadAllPurchases();
        mCheckout.loadInventory(request, new Inventory.Callback() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                getPresenter().onInventoryLoaded(products);
            }
        });
    }

    @Override
    public void makePurchase(String sku) {
        // A second tap while a flow is open is dropped silently, with no message.
        if (purchaseInProgress) {
            return;
        }
        dismissProgress();
        purchaseInProgress = true;
        // No extra payload is attached to the purchase request.
        mCheckout.startPurchaseFlow(ProductTypes.SUBSCRIPTION, sku, null, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(@Nonnull Purchase purchase) {
                // The guard is cleared before the presenter is told, so the presenter may start
                // another purchase from inside its callback.
                purchaseInProgress = false;
                getPresenter().onPaymentComplete(purchase);
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                purchaseInProgress = false;
                getPresenter().onPaymentError(response, e);
            }
        });
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        initializeLoadingLayout();
    }

    private void initializeLoadingLayout() {
        // Subclasses without a loading overlay keep the null default, and setup then leaves the
        // layout alone.
        if (getLoadingLayout() == null) {
            return;
        }

        // The overlay starts hidden until setLoadingVisibility(true) is called.
        getLoadingLayout().setVisibility(View.GONE);
        // Consume touches so the loading overlay blocks the views beneath it
        getLoadingLayout().setOnTouchListener((v, event) -> true);
    }

    protected View getCloseBtn() {
        return null;
    }

    protected View getLoadingLayout() {
        return null;
    }

    protected void openWebPage(String url) {
        Intent webpage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The page opens only if some app can handle the view intent; otherwise nothing happens,
        // and startActivity cannot throw ActivityNotFoundException.
        if (getPackageManager().resolveActivity(webpage, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(webpage);
        }
    }

    @Override
    public void setCloseBtnVisibility(int visibility) {
        View closeBtn = getCloseBtn();
        if (closeBtn != null) {
            closeBtn.setVisibility(visibility);
        }
    }

    @Override
    public void showNoPricesError() {
        Toast.makeText(this, getNoPricesError(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoPurchasesFound() {
        Toast.makeText(this, getNotHavePurchases(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void fillFreePrice(String symbol, String price) {
        TextView priceAfter7DaysTV = getPriceAfter7DaysTV();
        if (priceAfter7DaysTV != null) {
            // The template receives the currency symbol first and the price second. For example,
            // "%s %s" with "$" and "4.99" gives "$ 4.99".
            priceAfter7DaysTV.setText(String.format(getTrialPlanPrice(), symbol, price));
        }
    }

    /**
     * These button handlers only forward to the presenter, which decides what each button does.
     */
    public void onRestoreBtnClicked() {
        getPresenter().onRestoreBtnClicked();
    }

    public void onContinueBtnClicked() {
        getPresenter().onContinueBtnClicked();
    }

    public void onCloseBtnClicked() {
        getPresenter().onCloseBtnClicked();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the checkout created in initCheckout. There is no null check, so this relies on
        // initCheckout having run.
        mCheckout.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the checkout so a flow started by startPurchaseFlow can finish and
        // reach its listener.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setLoadingVisibility(boolean visibility) {
        if (getLoadingLayout() != null) {
            // GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
            getLoadingLayout().setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showRegistrationScreen() {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    @Override
    public void showMainScreen() {
        Intent intent = UserUtils.getMainActivityIntent(this);
        // When force start is enabled, the main screen gets the launch action and smart connect is
        // switched on before it opens.
        if (SettingsHelper.isForcestartEnabled(this)) {
            intent.setAction("ACTION_LAUNCH_VPN");
            SettingsHelper.setSmartConnect(this, true);
        }
        startActivity(intent);
        // Finishing removes the subscription screen, so Back from the main screen does not return
        // to it.
        finish();
    }
}
