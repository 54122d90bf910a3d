/*
 * The products list is returned as it is held, without a copy, and is null when the answer had
 * none.
 */
package com.zalrovex.vpn.model;

import java.util.ArrayList;

/**
 * The answer of check_purchase_android.php: the user's products after a purchase.
 */
public class SubscriptionsMD {
    private ArrayList<SubscriptionMD> products;

    public ArrayList<SubscriptionMD> getProducts() {
        return products;
    }
}
