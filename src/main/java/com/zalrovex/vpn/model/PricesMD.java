/*
 * Holds a public list of PriceMD entries, null unless assigned.
 */
package com.zalrovex.vpn.model;

import java.util.ArrayList;

public class PricesMD {
    public ArrayList<PriceMD> data;
}
