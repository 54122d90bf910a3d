/*
 * Holds one id_token value, set once through the constructor.
 */
package com.zalrovex.vpn.api;

public class RestoreRequest {
    public String id_token;

    public RestoreRequest(String id_token) {
        this.id_token = id_token;
    }
}
