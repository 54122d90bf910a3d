/*
 * Three string fields with getters and no setters. Any field absent from the answer stays null, so
 * callers should check each one.
 */
package com.zalrovex.vpn.api.server_entity;

/**
 * The answer of get_geo_ip.php: the address the server sees and where it is.
 */
public class GetGeoIPResponse {
    private String ip;
    private String city;
    private String country;

    public String getIp() {
        return ip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
