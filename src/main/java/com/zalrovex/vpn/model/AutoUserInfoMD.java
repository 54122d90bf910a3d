/*
 * Extends the user info record with an email and a password.
 */
package com.zalrovex.vpn.model;

public class AutoUserInfoMD extends UserInfoMD {
    public String email;
    public String password;

    /**
     * Copies the seven inherited fields from data but leaves email and password untouched. The
     * products list reference is shared, not copied, and a null data throws.
     */
    public void setUserInfo(UserInfoMD data)
    {
        this.limitmb = data.limitmb;
        this.recurringamount = data.recurringamount;
        this.usage = data.usage;
        this.products = data.products;
        this.token = data.token;
        this.aff_url = data.aff_url;
        this.aff_coupone = data.aff_coupone;
    }
}
