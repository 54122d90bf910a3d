/*
 * Base for activities that cover their content with a touch-swallowing loading overlay
 * (R.id.loadingScreen). The overlay is looked up and hidden on each onStart. showLoadingLayout and
 * hideLoadingLayout may be called from any thread: they post to the UI thread and look the view up
 * first if onStart has not yet done so.
 */
package com.zalrovex.vpn.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import free.snowd.vpn.R;

public abstract class LoadingScreenActivity extends ZalrovexActivity {
	
	private static final String TAG = LoadingScreenActivity.class.getSimpleName();
	
	private View loadingLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	initializeLoadingLayout();
    }
    
    private void initializeLoadingLayout() {
    	loadingLayout = findViewById(R.id.loadingScreen);
    	// Runs on every onStart, so an overlay left visible when the activity stopped is hidden
    	// again on return.
    	loadingLayout.setVisibility(View.GONE);
    	loadingLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps the views beneath the visible overlay from receiving
				// input.
				return true;
			}
		});
    }
    
    public void showLoadingLayout() {
    	Log.d(TAG, "showLoadingLayout");
    	// runOnUiThread runs at once when already on the UI thread, otherwise it queues the change
    	// for it.
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				checkLoadingLayout();
				
				if (loadingLayout == null)
					return;
				
				loadingLayout.setVisibility(View.VISIBLE);
			}
		});
    }
    
    public void hideLoadingLayout() {
    	Log.d(TAG, "hideLoadingLayout");
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				checkLoadingLayout();
				
				if (loadingLayout == null)
					return;
				
				loadingLayout.setVisibility(View.GONE);
			}
		});
    }
    
    private void checkLoadingLayout() {
    	if (loadingLayout == null)
    		initializeLoadingLayout();
    }
    
}
