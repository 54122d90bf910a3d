/*
 * Wraps a GestureDetector that reports back to this same object. A view's touch events passed to
 * onTouchEvent therefore reach onFling, which turns a qualifying fling into onSwipeLeft.
 */
package com.zalrovex.vpn.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feed it touch events through onTouchEvent; a fast horizontal fling from right to left calls
 * onSwipeLeft, which subclasses override.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Pixels the finger must travel horizontally; the velocity threshold below is in pixels per
     * second.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public GestureListener(Context context) {
        gestureDetector = new GestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The first event can be missing when the gesture began before this detector saw it.
        if (e1 == null) return false;
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        // Example: a move from x 500 to x 350 with a vertical drift of 40 gives distanceX -150.
        // That is mostly horizontal and past 100, so with enough speed it is a left swipe; a move
        // to the right never counts.
        if (Math.abs(distanceX) > Math.abs(distanceY)
                && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD
                && distanceX < 0) {
            onSwipeLeft();
            return true;
        }
        return false;
    }

    /**
     * Does nothing here, so only subclasses react to a swipe.
     */
    public void onSwipeLeft() {
    }
}
