/*
 * Holds seven public string fields for a named configuration, with no logic.
 */
package com.zalrovex.vpn.model;

public class ConfigMD {
    public String name;
    public String protocol;
    public String ip;
    public String ipsec_psk;
    public String file;
    public String dummy;
    public String forcestart;
}
