/*
 * Only getIp reads the field, and it stays null until an answer fills it.
 */
package com.zalrovex.vpn.api.server_entity;

/**
 * The public-IP echo service's JSON answer, {"ip": ...}.
 */
public class GetIpResponse {
    private String ip;

    public String getIp() {
        return ip;
    }
}
