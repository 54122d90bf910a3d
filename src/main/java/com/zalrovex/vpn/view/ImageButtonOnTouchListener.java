/*
 * Gives views pressed feedback by dimming their alpha on touch-down and restoring full opacity on
 * release or cancel. Each addListener variant attaches a listener from createListener, with either
 * the default 0.5 alpha or one the caller supplies.
 */
package com.zalrovex.vpn.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ImageButtonOnTouchListener {

	private static final float DEFAULT_ALPHA = 1.0F;
	private static final float PRESSED_ALPHA = 0.5F;

	public static void addListener(View view){
		view.setOnTouchListener(createListener(PRESSED_ALPHA));
	}

	public static void addListener(Button btn, float darkAlpha){
		btn.setOnTouchListener(createListener(darkAlpha));
	}

	/**
	 * The id must exist in the activity's current layout, or findViewById returns null and this
	 * call throws.
	 */
	public static void addListener(Activity activity, int id){
		activity.findViewById(id).setOnTouchListener(createListener(PRESSED_ALPHA));

	}

	public static void setBackground(View view, Drawable drawable){
		view.setBackground(drawable);
	}

	/**
	 * Each call builds a new listener that keeps its own dim alpha.
	 */
	public static View.OnTouchListener createListener(float darkAlpha){
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(darkAlpha);
						break;
					case MotionEvent.ACTION_UP:
						v.setAlpha(DEFAULT_ALPHA);
						break;
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(DEFAULT_ALPHA);
						break;
				}
				// Returning false leaves the touch unconsumed, so the view's normal click handling
				// still runs.
				return false;
			}
		};

	}
}
