/*
 * Wraps one package-private string field behind a getter and setter.
 */
package com.zalrovex.vpn.model;

public class ServerConfigMD {
    String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
