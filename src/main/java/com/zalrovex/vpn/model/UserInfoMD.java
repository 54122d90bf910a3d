/*
 * Base user info record: limit, usage, amount, products, token and two aff_ strings; subclasses
 * add credentials.
 */
package com.zalrovex.vpn.model;

import java.util.ArrayList;

public class UserInfoMD {
    public float limitmb;
    public float recurringamount;
    public float usage;

    public ArrayList<SubscriptionMD> products;
    public String token;

    public String aff_url;
    public String aff_coupone;
}
