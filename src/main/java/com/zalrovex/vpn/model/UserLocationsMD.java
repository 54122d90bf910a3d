/*
 * Wraps a UserLocationMD list and applies bulk operations by calling the same-named method on each
 * element, in list order.
 */
package com.zalrovex.vpn.model;

import java.util.ArrayList;

public class UserLocationsMD {
    private ArrayList<UserLocationMD> data;

    public ArrayList<UserLocationMD> getData() {
        return data;
    }

    public void setData(ArrayList<UserLocationMD> data) {
        this.data = data;
    }

    public void encodeConfig()
    {
        // A null list is skipped silently. A null element throws NullPointerException partway
        // through, leaving the earlier elements already processed.
        if (data!=null){
            for (UserLocationMD location : data){
                location.encodeConfig();
            }
        }
    }

    public void decodeConfig()
    {
        if (data!=null){
            for (UserLocationMD location : data){
                location.decodeConfig();
            }
        }
    }

    public void updatePasswordSettings()
    {
        if (data!=null){
            for (UserLocationMD location : data){
                location.updatePasswordSettings();
            }
        }
    }

}
