/*
 * Location record whose coordinates arrive as strings and are read back as floats.
 */
package com.zalrovex.vpn.model;

public class LocationMD {
    public String id;
    public String country;
    public String name;

    public String flag;
    public String city;
    public int latency;
    public String x;
    public String y;
    public boolean isUserLocation = false;
    public boolean isAvailable = true;


    /**
     * Null or empty gives 0, and a decimal comma becomes a dot, so "12,5" parses to 12.5. Other
     * text throws NumberFormatException.
     */
    public float getX()
    {
        if (x==null || x.isEmpty()) return 0;
        return Float.parseFloat(x.replace(",","."));
    }

    public float getY(){
        if (y==null || y.isEmpty()) return 0;
        return Float.parseFloat(y.replace(",","."));
    }
}
