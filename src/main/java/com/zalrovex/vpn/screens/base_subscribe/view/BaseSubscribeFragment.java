/*
 * A fragment form of the same billing bridge, driven by a LastSubscribePresenter through the same
 * sequence: initCheckout, then loadPrice or makePurchase, with the results forwarded to the
 * presenter. The checkout is bound to the host activity, not to the fragment. During setupView the
 * host is cast to IGetLastListener and its splash listener is handed to the presenter, so the host
 * activity must implement that interface. The fragment also logs purchase steps and overlay
 * changes through Timber.
 */
package com.zalrovex.vpn.screens.base_subscribe.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.screens.base.view.BaseFragmentView;
import com.zalrovex.vpn.screens.base_onboard.view.IGetLastListener;
import com.zalrovex.vpn.screens.base_subscribe.presenter.LastSubscribePresenter;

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

import timber.log.Timber;

public abstract class BaseSubscribeFragment extends BaseFragmentView implements LastSubscribeView {

    /**
     * Bound to the host activity through getActivity() in initCheckout, and null until that call.
     */
    private ActivityCheckout mCheckout;
    private boolean purchaseInProgress;

    protected abstract LastSubscribePresenter getPresenter();

    protected abstract String getNoPricesError();

    protected abstract String getNotHavePurchases();

    protected abstract String getTrialPlanPrice();

    protected TextView getPriceAfter7DaysTV() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initCheckout() {
        // The host activity supplies both the application Billing and the checkout's activity, so
        // this must run while the fragment is attached.
        Billing billing = ZalrovexVpnApplication.get(getActivity()).getBilling();
        mCheckout = Checkout.forActivity(getActivity(), billing);
        mCheckout.start();
    }

    @Override
    public void loadPrice(Set<String> allProducts) {
        final Inventory.Request request = Inventory.Request.create();
        request.loadSkus(ProductTypes.SUBSCRIPTION, new ArrayList<>(allProducts));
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
        Timber.d("makePurchase");
        // Same single-flow guard as the activity screen: repeated calls are ignored until a
        // callback clears the flag.
        if (purchaseInProgress) {
            return;
        }
        dismissProgress();
        purchaseInProgress = true;
        Timber.d("makePurchase. startPurchaseFlow");
        mCheckout.startPurchaseFlow(ProductTypes.SUBSCRIPTION, sku, null, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(@Nonnull Purchase purchase) {
                Timber.d("makePurchase. startPurchaseFlow. onSuccess");
                // The flag is cleared before the presenter is told, so it can start a new
                // purchase.
                purchaseInProgress = false;
                getPresenter().onPaymentComplete(purchase);
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                // On error the guard is reset and the presenter is told, as the activity screen does.
                Timber.d("makePurchase. startPurchaseFlow. onError. response = %s, error = %s", response, e.getMessage());
                purchaseInProgress = false;
                getPresenter().onPaymentError(response, e);
            }
        });
    }

    @Override
    protected void setupView(Bundle savedInstanceState) {
        // The presenter gets its listener before the overlay is prepared, so it is set before any
        // later presenter calls.
        initListener();
        initializeLoadingLayout();
    }

    private void initializeLoadingLayout() {
        if (getLoadingLayout() == null) {
            return;
        }

        getLoadingLayout().setVisibility(View.GONE);
        // Consume touches so the loading overlay blocks the views beneath it
        getLoadingLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected View getCloseBtn() {
        return null;
    }

    protected View getLoadingLayout() {
        return null;
    }

    @Override
    public void setCloseBtnVisibility(int visibility) {
        // getCloseBtn is called twice here, so the hook must return the same view each time.
        if (getCloseBtn() != null) {
            getCloseBtn().setVisibility(visibility);
        }
    }

    @Override
    public void showNoPricesError() {
        Toast.makeText(getActivity(), getNoPricesError(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoPurchasesFound() {
        Toast.makeText(getActivity(), getNotHavePurchases(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void fillFreePrice(String symbol, String price) {
        // The hook is called for the check and again for the update, so it should return a stable
        // view.
        if (getPriceAfter7DaysTV() != null) {
            // The template receives the currency symbol first and the price second. For example,
            // "%s %s" with "$" and "4.99" gives "$ 4.99".
            getPriceAfter7DaysTV().setText(String.format(getTrialPlanPrice(), symbol, price));
        }
    }

    public void onRestoreBtnClicked() {
        getPresenter().onRestoreBtnClicked();
    }

    public void onContinueBtnClicked() {
        getPresenter().onContinueBtnClicked();
    }

    public void onCloseBtnClicked() {
        getPresenter().onCloseBtnClicked();
    }

    private void initListener() {
        // requireActivity throws IllegalStateException if the fragment is detached, and the cast
        // throws ClassCastException if the host does not implement IGetLastListener.
        IGetLastListener listener = (IGetLastListener) requireActivity();
        getPresenter().setListener(listener.getLastSplashListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded, so a fragment destroyed before initCheckout ran does not fail here.
        if (mCheckout != null) {
            mCheckout.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike onDestroy this is unguarded, so a result arriving before initCheckout would hit a
        // null checkout.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setLoadingVisibility(boolean toShow) {
        Timber.d("setLoadingVisibility. toShow = " + toShow);
        if (getLoadingLayout() != null) {
            // GONE rather than INVISIBLE, so a hidden overlay takes no space, matching its initial
            // state from setup.
            getLoadingLayout().setVisibility(toShow ? View.VISIBLE : View.GONE);
        }
    }
}
