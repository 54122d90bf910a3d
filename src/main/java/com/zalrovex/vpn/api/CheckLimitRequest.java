/*
 * JSON body for checkLimit; Gson writes the field as key "token".
 */
package com.zalrovex.vpn.api;

public class CheckLimitRequest {
    public String token;
}
