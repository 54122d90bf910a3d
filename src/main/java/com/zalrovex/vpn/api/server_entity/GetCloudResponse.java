/*
 * There is no setter, so data holds whatever the JSON parser wrote into it, or null.
 */
package com.zalrovex.vpn.api.server_entity;

/**
 * The answer of get_cloud.php; data is the .ovpn text of the cloud location.
 */
public class GetCloudResponse {
    private String data;

    public String getData() {
        return data;
    }
}
