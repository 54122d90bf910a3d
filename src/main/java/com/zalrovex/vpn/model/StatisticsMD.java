/*
 * Pairs an IP string with a long count of transferred data.
 */
package com.zalrovex.vpn.model;

public class StatisticsMD {
    public String ip;
    public long transferred_data;
}
