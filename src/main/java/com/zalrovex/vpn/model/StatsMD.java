/*
 * Holds three public int counters, each defaulting to zero.
 */
package com.zalrovex.vpn.model;

public class StatsMD {
    public int ads_banners_off;
    public int mb_safed;
    public int attempts_blocked;

}
