package com.zalrovex.vpn.model;

import java.util.ArrayList;

public class ZoneMD {
    public long ID;
    public String zoneName;
    public String countryCode;
    /**
     * protocols stays null until assigned, so check it before iterating.
     */
    public ArrayList<String> protocols;
    public String ip;

}
