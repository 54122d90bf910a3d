/*
 * Pairs a name with a float price, both set by the constructor.
 */
package com.zalrovex.vpn.model;

public class PriceMD {
    public String name;
    public float price;

    public PriceMD(String name, float price)
    {
        this.name = name;
        this.price = price;
    }
}
