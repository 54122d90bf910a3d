/*
 * User info record extended with an email and a password, with no methods.
 */
package com.zalrovex.vpn.model;

public class RestoreUserInfoMD extends UserInfoMD {
    public String email;
    public String password;
}
