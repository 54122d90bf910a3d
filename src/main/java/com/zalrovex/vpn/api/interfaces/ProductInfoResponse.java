/*
 * Gson target for get_product.php. success and limitmb arrive as strings, and trial is an int
 * meant to match TRIAL_DISABLED or TRIAL_ENABLED.
 */
package com.zalrovex.vpn.api.interfaces;

import com.zalrovex.vpn.model.SubscriptionMD;

import java.util.ArrayList;

public class ProductInfoResponse {
    public static final int TRIAL_DISABLED = 0;
    public static final int TRIAL_ENABLED = 1;
    public String success;
    public String limitmb;
    public ArrayList<SubscriptionMD> products;
    public int trial;
}
