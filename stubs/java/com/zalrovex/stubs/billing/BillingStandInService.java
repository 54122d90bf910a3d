/*
 * Stand-in for the Play Store billing service (action com.android.vending.billing.
 * InAppBillingService.BIND, package com.android.vending) that org.solovyev.android.checkout binds:
 * it is not the app's code. It answers unpaid: billing supported, SKU details with prices from
 * stubs/billing-prices.properties (system property zalrovex.billing.prices names another file),
 * no purchases, and every purchase attempt ends as cancelled by the user. Only a test's own call
 * to recordPurchase adds a purchase, and it is unsigned, so the app's signature check still rules.
 */
package com.zalrovex.stubs.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public class BillingStandInService extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** Purchases a test recorded: product type, SKU, token, time. */
    private static final List<String[]> sPurchases = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new StandInBilling();
    }

    /** For tests only: records an unsigned purchase of sku ("inapp" or "subs") and returns its token. */
    public static String recordPurchase(String product, String sku) {
        String token = UUID.randomUUID().toString();
        synchronized (sPurchases) {
            sPurchases.add(new String[]{product, sku, token, String.valueOf(System.currentTimeMillis())});
        }
        return token;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static Bundle skuDetails(String type, Bundle skus) {
        ArrayList<String> asked = skus == null ? null : skus.getStringArrayList("ITEM_ID_LIST");
        if (asked == null) {
            return response(DEVELOPER_ERROR);
        }
        Properties prices = new Properties();
        String file = System.getProperty("zalrovex.billing.prices", "stubs/billing-prices.properties");
        try (InputStream in = new FileInputStream(file)) {
            prices.load(in);
        } catch (IOException e) {
            return response(ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : asked) {
                String price = prices.getProperty(sku);
                if (price == null) {
                    continue;
                }
                String[] parts = price.trim().split("\\s+");
                BigDecimal amount = new BigDecimal(parts[0]);
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                format.setCurrency(Currency.getInstance(parts[1]));
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", format.format(amount))
                        .put("price_amount_micros", amount.movePointRight(6).longValueExact())
                        .put("price_currency_code", parts[1])
                        .put("title", sku)
                        .put("description", "")
                        .toString());
            }
        } catch (JSONException | RuntimeException e) {
            return response(ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private static Bundle purchases(String packageName, String type) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        try {
            synchronized (sPurchases) {
                for (String[] p : sPurchases) {
                    if (!p[0].equals(type)) {
                        continue;
                    }
                    skus.add(p[1]);
                    data.add(new JSONObject()
                            .put("orderId", "stand-in." + p[2])
                            .put("packageName", packageName)
                            .put("productId", p[1])
                            .put("purchaseTime", Long.parseLong(p[3]))
                            .put("purchaseState", 0)
                            .put("purchaseToken", p[2])
                            .put("autoRenewing", "subs".equals(type))
                            .toString());
                    signatures.add("");
                }
            }
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private static int consume(String token) {
        synchronized (sPurchases) {
            return sPurchases.removeIf(p -> p[2].equals(token)) ? OK : ITEM_NOT_OWNED;
        }
    }

    private static int supported(String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    private static class StandInBilling extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(type);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            return supported(type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return skuDetails(type, skusBundle);
        }

        @Override
        public Bundle getSkuDetailsExtraParams(int apiVersion, String packageName, String type, Bundle skusBundle, Bundle extraParams) {
            return skuDetails(type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(USER_CANCELED);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return response(USER_CANCELED);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return response(USER_CANCELED);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return purchases(packageName, type);
        }

        @Override
        public Bundle getPurchasesExtraParams(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            return purchases(packageName, type);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            return purchases(packageName, type);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return consume(purchaseToken);
        }

        @Override
        public Bundle consumePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
            return response(consume(purchaseToken));
        }

        @Override
        public Bundle acknowledgePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
            synchronized (sPurchases) {
                return response(sPurchases.stream().anyMatch(p -> p[2].equals(purchaseToken)) ? OK : ITEM_NOT_OWNED);
            }
        }

        @Override
        public Bundle getSubscriptionManagementIntent(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
            return response(BILLING_UNAVAILABLE);
        }

        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return BILLING_UNAVAILABLE;
        }
    }
}
