package com.zalrovex.vpn.api.interfaces;

public class RestoreUserProductRequest {
    // Field names are the JSON keys of the request body
    public String t = "a";
    public String i;

    /**
     * The token is sent under key i, while t keeps its default.
     */
    public RestoreUserProductRequest(String token) {
        this.i = token;
    }
}
