/*
 * Base activity that hides the framework action bar immediately after ZalrovexActivity's onCreate.
 */
package com.zalrovex.vpn.screens;

import android.os.Bundle;

public abstract class NoActionBarActivity extends ZalrovexActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
    }
}
