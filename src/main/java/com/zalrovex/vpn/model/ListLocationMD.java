/*
 * Wraps a LocationMD list behind a getter and setter; it stays null until set.
 */
package com.zalrovex.vpn.model;

import java.util.ArrayList;

public class ListLocationMD {
    private ArrayList<LocationMD> data;

    public ArrayList<LocationMD> getData() {
        return data;
    }

    public void setData(ArrayList<LocationMD> data) {
        this.data = data;
    }
}
