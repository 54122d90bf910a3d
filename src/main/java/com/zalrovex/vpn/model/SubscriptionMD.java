/*
 * Describes one product: name, amount, remaining days, status, password.
 */
package com.zalrovex.vpn.model;

public class SubscriptionMD {
    public String name;
    public float recurringamount;
    public float remaining_days;
    public String status;
    public String password;
}
