/*
 * Two int constants for a failed result (0) and a successful one (1).
 */
package com.zalrovex.vpn.api.server_entity;

public class SuccessCode {
    public final static int FAILED_CODE = 0;
    public final static int SUCCESS_CODE = 1;
}
