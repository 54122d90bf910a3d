/*
 * Drives a subscription screen. On creation it asks the view to set up the billing checkout, then
 * fetches server settings on a background thread to pick the trial product id, and gives the view
 * the set of product ids so it can load prices. The view reports back through onInventoryLoaded,
 * which shows the trial price and, after a restore request, tries to sign in with a found
 * purchase. A completed purchase first goes through auto-registration, then is posted to the
 * server on a worker thread, and the answer is applied on the UI thread. Subclasses decide what
 * follows payment, restore and close through three abstract hooks.
 */
package com.zalrovex.vpn.screens.base_subscribe.presenter;

import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrovex.vpn.ZalrovexVpnApplication;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ApiUtils;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.api.server_entity.TrialInfoEntity;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.RestoreUserInfoMD;
import com.zalrovex.vpn.model.SubscriptionMD;
import com.zalrovex.vpn.model.SubscriptionsMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.screens.SignInActivity;
import com.zalrovex.vpn.screens.base.presenter.BasePresenter;
import com.zalrovex.vpn.screens.base_subscribe.view.LastSubscribeView;
import com.zalrovex.vpn.screens.splash.AutoRegisterProcessor;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.AnalyticUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

import timber.log.Timber;

/**
 * Generic over the view type, so subclasses can reach their own view methods while this class only
 * calls LastSubscribeView ones.
 */
public abstract class BaseSubscribePresenter<V extends LastSubscribeView> extends BasePresenter<V> {

    /**
     * Fallback trial product id, used only when the settings answer is neither a 200 with data nor
     * a 401.
     */
    private static final String BASE_FREE_PLAN_SKU = "trial7dayyear";
    /**
     * Trial product id picked by the subclass from server settings, or the fallback. It is null
     * until a settings answer arrives; while null, getSetSku returns an empty set and the continue
     * button reloads settings instead of buying.
     */
    private String freePlanSku;
    /**
     * Last successful settings answer; stays null after a failed load, in which case closing goes
     * through auto-registration.
     */
    private TrialInfoEntity trialInfo;
    /**
     * Set by the restore button and cleared after each inventory load, so only the next inventory
     * result is checked for existing purchases.
     */
    private boolean tryRestorePurchase;

    @Override
    protected void onCreate() {
        super.onCreate();
        // initCheckout runs before loadFreePlan, whose answer ends in a loadPrice call on the
        // view.
        getViewState().initCheckout();
        loadFreePlan();
    }

    /**
     * Sends the purchase token to the server on a worker thread. On a 200 with data, the session
     * is wiped and the user is signed in with the returned account and its email. The restore hook
     * fires only when the resulting user type equals 2, and it runs on this worker thread, not
     * through doInUiThread.
     */
    private void tryAuthLikePaidUser(final Purchase result) {
        (new Thread(new Runnable() {
            public void run() {
                ServerAnswer serverAnswer = API.restoreAccountByPurchase(result.token);
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    Session.resetAllDataForReauthorize(getContext());
                    SignInActivity.doAuth((UserInfoMD) serverAnswer.responseServerAnswer, ((RestoreUserInfoMD) serverAnswer.responseServerAnswer).email, getContext());
                    if (Session.getUserType(getContext()) == 2) {
                        onActivePurchasesRestored();
                    }
                }
            }
        })).start();
    }

    /**
     * Runs after the store reports a purchase and makes sure a server account exists before the
     * purchase is reported. If auto-registration fails, the analytics purchase event is still
     * sent, together with an autoregister_failed event carrying the response code and body, but
     * the server is not told about the purchase.
     */
    public void onPaymentComplete(@Nonnull final Purchase result) {
        Timber.d("onPaymentComplete");
        autoRegisterUser(new IAutoregisterResultListener() {
            public void onUserLoggedIn() {
                Timber.d("onPaymentComplete. onUserLoggedIn");
                BaseSubscribePresenter.this.sendPaymentCompleteRequest(result);
            }

            public void onErrorShowed(ServerAnswer response) {
                postAnalyticsPayedEvent(result.sku, result.token, SettingsHelper.getEmail(ZalrovexVpnApplication.getContext()));
                Map<String, Object> analyticsParams = new HashMap<>();
                analyticsParams.put("response_code", response.responseCode);
                // Prefers the raw JSON when present, otherwise the parsed answer object.
                analyticsParams.put("response", response.responseJSON == null ? response.responseServerAnswer : response.responseJSON);
                AnalyticUtils.sendAmplitudeTrigger("autoregister_failed", analyticsParams);
            }
        });
    }

    /**
     * Uses a new thread because the analytics call and the payment_complete request both block on
     * the network. The answer is passed on unchanged for handling on the UI thread.
     */
    private void sendPaymentCompleteRequest(final Purchase result) {
        Timber.d("sendPaymentCompleteRequest");
        (new Thread(new Runnable() {
            public void run() {
                postAnalyticsPayedEvent(result.sku, result.token, SettingsHelper.getEmail(ZalrovexVpnApplication.getContext()));
                ServerAnswer<SubscriptionsMD> serverAnswer = API.payment_complete(ApiUtils.HOST, SettingsHelper.getToken(getContext()), result.sku, result.token);
                BaseSubscribePresenter.this.onPaymentHandledOnServer(serverAnswer, result);
            }
        })).start();

    }

    protected abstract void onPayedSuccessfully();

    /**
     * On a 200 with data, the first returned product is saved to the session as the active
     * subscription, the success hook runs and the spinner hides. An empty product list leaves the
     * spinner as it is. A 401 refreshes the token and restarts from onPaymentComplete, so
     * auto-registration and the analytics event run again. Other codes change nothing here.
     */
    private void onPaymentHandledOnServer(final ServerAnswer<SubscriptionsMD> serverAnswer, final Purchase result) {
        Timber.d("onPaymentHandledOnServer");
        doInUiThread(new Runnable() {
            public void run() {
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    ArrayList products = ((SubscriptionsMD) serverAnswer.responseServerAnswer).getProducts();
                    Timber.d("onPaymentHandledOnServer. проверка наличия покупок");
                    if (products.size() > 0 && products.get(0) != null) {
                        Timber.d("onPaymentHandledOnServer. success");
                        Session.saveSubscription(getContext(), (SubscriptionMD) products.get(0), true);
                        onPayedSuccessfully();
                        getViewState().setLoadingVisibility(false);
                    }
                } else if (serverAnswer.responseCode == 401) {
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        public void finishUpdateTokenForAutoUser() {
                            onPaymentComplete(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks the analytics event by comparing the bought sku with freePlanSku. For example, with
     * freePlanSku "trial7dayyear", buying "year" sends the real-purchase event. Only the trial
     * event carries the token and email. productSku must not be null, since equals is called on
     * it.
     */
    protected void postAnalyticsPayedEvent(String productSku, String result, String email) {
        if (productSku.equals(freePlanSku)) {
            AnalyticUtils.sendTriggerForTrialPurchase(getContext(), result, email);
        } else {
            AnalyticUtils.sendTriggerForRealPurchase(getContext());
        }
    }

    /**
     * Hides the spinner, then runs the restore check, then shows the price.
     */
    private void onPriceLoaded(Inventory.Product purchases) {
        getViewState().setLoadingVisibility(false);
        checkForAlreadyPayed(purchases);
        setupPriceView(purchases);
    }

    /**
     * Shows only the trial product's price. If the store did not return that sku, a no-prices
     * error is shown instead.
     */
    private void setupPriceView(Inventory.Product purchases) {
        Sku skuPlan = purchases.getSku(freePlanSku);
        if (skuPlan == null) {
            getViewState().showNoPricesError();
            return;
        }

        NumberFormat formatter = new DecimalFormat("#0.00");
        double price = skuPlan.detailedPrice.amount;
        // amount is given in micro-units of the currency
        String freePriceValue = formatter.format(price / 1000000);
        // Takes the symbol from the ISO currency code in the store price; Currency.getInstance
        // throws IllegalArgumentException for an unknown code.
        getViewState().fillFreePrice(Currency.getInstance(skuPlan.detailedPrice.currency).getSymbol(), freePriceValue);
    }

    /**
     * Acts only after the restore button was pressed; when several purchases exist, only the first
     * one is used.
     */
    private void checkForAlreadyPayed(Inventory.Product purchases) {
        if (tryRestorePurchase) {
            if (purchases.getPurchases().isEmpty()) {
                getViewState().showNoPurchasesFound();
            } else {
                tryAuthLikePaidUser(purchases.getPurchases().get(0));
            }
        }
    }

    /**
     * Builds the ids for the inventory query: three fixed plans plus the trial id. While
     * freePlanSku is null the set is empty, so prices depend on settings or the fallback being set
     * first. If the trial id equals a fixed one, the set holds three ids.
     */
    private Set<String> getSetSku() {
        Set<String> skus = new HashSet<String>();
        if (freePlanSku != null) {
            skus.add("month");
            skus.add("halfyear");
            skus.add("year");
            skus.add(freePlanSku);
        }
        return skus;
    }

    /**
     * Shows the spinner and fetches settings off the UI thread. Called at creation, after a 401
     * token refresh, and from the continue button when no trial id is known.
     */
    private void loadFreePlan() {
        Timber.d("loadFreePlan");
        getViewState().setLoadingVisibility(true);
        (new Thread(new Runnable() {
            public void run() {
                ServerAnswer<TrialInfoEntity> serverAnswer = API.getSettingsInfo();
                BaseSubscribePresenter.this.onFreePlanLoaded(serverAnswer);
            }
        })).start();
    }

    private void onFreePlanLoaded(final ServerAnswer<TrialInfoEntity> serverAnswer) {
        doInUiThread(new Runnable() {
            public void run() {
                if (serverAnswer.responseCode == 200 && serverAnswer.hasData()) {
                    // The close button is shown only when the settings message equals 1 and the
                    // first-onboarding flag is still set.
                    if ((((TrialInfoEntity) serverAnswer.responseServerAnswer).getMessage() == 1) && (SettingsHelper.isFirstOnBoardingRegistrationProcess(getContext())))
                        getViewState().setCloseBtnVisibility(View.VISIBLE);
                    else getViewState().setCloseBtnVisibility(View.GONE);

                    trialInfo = ((TrialInfoEntity) serverAnswer.responseServerAnswer);
                    // The two stored app flags are updated from settings, then the trial id is
                    // picked. The price load comes last because getSetSku needs freePlanSku.
                    SettingsHelper.setDebugModeEnabled(getContext(), trialInfo.isDebugModeEnabled());
                    SettingsHelper.setSmartConnectEnabledByDefault(getContext(), trialInfo.isSmartEnabledByDefault());
                    freePlanSku = getSubscriptionName(trialInfo);
                    getViewState().loadPrice(getSetSku());
                } else if (serverAnswer.responseCode == 401) {
                    reauthorize(new ReauthorizeHelper.UpdateTokenListener() {
                        public void finishUpdateTokenForAutoUser() {
                            loadFreePlan();
                        }
                    });
                } else {
                    // Any other failure still allows buying with the fallback id, but it hides
                    // close, shows a no-connection error and leaves trialInfo unset.
                    freePlanSku = BASE_FREE_PLAN_SKU;
                    getViewState().setCloseBtnVisibility(View.GONE);
                    getViewState().loadPrice(getSetSku());
                    getViewState().setLoadingVisibility(false);
                    getViewState().showNoInternetConnectionError();
                }
            }
        });
    }

    /**
     * The returned value becomes freePlanSku and is used as a store product id.
     */
    protected abstract String getSubscriptionName(TrialInfoEntity trialInfo);

    /**
     * Queries the store inventory again with the flag set, so the next onInventoryLoaded looks for
     * existing purchases.
     */
    public void onRestoreBtnClicked() {
        getViewState().loadPrice(getSetSku());
        getViewState().setLoadingVisibility(true);
        tryRestorePurchase = true;
    }

    /**
     * When settings require registration, closes without an account (false). Otherwise, including
     * when settings never arrived, the user is auto-registered first and close reports true. The
     * empty error callback leaves the screen open, since autoRegisterUser already shows the error.
     */
    public void onCloseBtnClicked() {
        if (trialInfo != null && trialInfo.isRegisterRequired()) {
            onCloseClicked(false);
        } else {
            autoRegisterUser(new IAutoregisterResultListener() {
                public void onErrorShowed(ServerAnswer response) {
                }

                public void onUserLoggedIn() {
                    onCloseClicked(true);
                }

            });
        }
    }

    /**
     * Wraps AutoRegisterProcessor so every outcome reaches the view on the UI thread. A newly
     * created auto user and an already registered one both count as logged in. Both error paths
     * call the listener, then hide the spinner and show the matching error. onTaskFinished only
     * logs, so on success the spinner stays for the next step to hide.
     */
    private void autoRegisterUser(final IAutoregisterResultListener listener) {
        Timber.d("autoRegisterUser");
        (new AutoRegisterProcessor(getContext(), new AutoRegisterProcessor.IRegisterListener() {
            public void onTaskStarted() {
                doInUiThread(new Runnable() {
                    public void run() {

                        Timber.d("autoRegisterUser. onTaskStarted");
                        Timber.d("autoRegisterUser. onTaskStarted. setLoadingVisibility(true)");
                        getViewState().setLoadingVisibility(true);
                    }
                });
            }

            public void onTaskFinished() {
                doInUiThread(new Runnable() {
                    public void run() {
                        Timber.d("autoRegisterUser. onTaskFinished");
                    }
                });
            }

            public void onErrorDuringRequest(final ServerAnswer response) {
                doInUiThread(new Runnable() {
                    public void run() {
                        Timber.d("autoRegisterUser. onErrorDuringRequest");
                        listener.onErrorShowed(response);
                        Timber.d("autoRegisterUser. onErrorDuringRequest. setLoadingVisibility(false)");
                        getViewState().setLoadingVisibility(false);
                        getViewState().showNoInternetConnectionError();
                    }
                });
            }

            public void onUnknownError(final ServerAnswer response) {
                doInUiThread(new Runnable() {
                    public void run() {
                        Timber.d("autoRegisterUser. onUnknownError");
                        listener.onErrorShowed(response);
                        Timber.d("autoRegisterUser. onUnknownError. setLoadingVisibility(false)");
                        getViewState().setLoadingVisibility(false);
                        getViewState().showUnknownError();
                    }
                });
            }

            public void onAutoUserLoggedIn() {
                Timber.d("autoRegisterUser. onUserLoggedIn");
                doInUiThread(new Runnable() {
                    public void run() {
                        listener.onUserLoggedIn();
                    }
                });
            }

            public void onUserAlreadyRegistered() {
                Timber.d("autoRegisterUser. onUserAlreadyRegistered");
                doInUiThread(new Runnable() {
                    public void run() {
                        listener.onUserLoggedIn();
                    }
                });
            }

        })).startCheck();
    }

    /**
     * Buys the trial product when its id is known. Otherwise it reloads settings, and the user
     * must press again once they arrive.
     */
    public void onContinueBtnClicked() {
        Timber.d("onContinueBtnClicked. freePlanSku = " + freePlanSku);
        if (freePlanSku != null) {
            getViewState().makePurchase(freePlanSku);
        } else {
            loadFreePlan();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected abstract void onActivePurchasesRestored();

    /**
     * Reads only the "subs" product type. If that type is unsupported or has no skus, a no-prices
     * error is shown and the restore check is skipped. The restore flag is cleared in every case.
     */
    public void onInventoryLoaded(Inventory.Products products) {
        getViewState().setLoadingVisibility(false);
        Inventory.Product purch = products.get("subs");
        if (!purch.supported || purch.getSkus().isEmpty()) {
            getViewState().showNoPricesError();
        } else {
            onPriceLoaded(purch);
        }
        tryRestorePurchase = false;
    }

    /**
     * Records the exception in Crashlytics only; the view state is not changed.
     */
    public void onPaymentError(int responseCode, Exception e)  {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * hasDefaultLicense is true after auto-registration succeeded and false when settings require
     * registration.
     */
    protected abstract void onCloseClicked(boolean hasDefaultLicense);

    /**
     * Reduces auto-registration outcomes to two: logged in (new or existing user), or an error
     * already shown to the user.
     */
    private interface IAutoregisterResultListener {
        void onErrorShowed(ServerAnswer response);

        void onUserLoggedIn();
    }

}
