/*
 * A ViewPager that reports a left swipe made while its last page is showing. It does this by
 * passing each touch event to a gesture detector before normal paging handles it. Both
 * setLastPosition and setListener must be called before the callback can fire.
 */
package com.zalrovex.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.zalrovex.vpn.utils.GestureListener;

public class OnboardViewPager extends ViewPager {

    /**
     * No page index is ever -1, so nothing fires until setLastPosition supplies a real index.
     */
    private static final int NOT_DEFINED = -1;
    private GestureListener gestureListener;
    private int lastPosition = NOT_DEFINED;

    public OnboardViewPager(Context context) {
        super(context);
    }

    public OnboardViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public void setListener(final OnLastPageSwipedListener listener) {
        gestureListener = new GestureListener(getContext()) {

            @Override
            public void onSwipeLeft() {
                // Compares against whichever page is current at the moment the swipe is reported.
                if (getCurrentItem() == lastPosition) {
                    listener.onLastPageSwiped();
                }
                super.onSwipeLeft();
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector only observes the event. The pager's own handling still decides the return
        // value.
        if (gestureListener != null) {
            gestureListener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }


    public interface OnLastPageSwipedListener {
        void onLastPageSwiped();
    }
}
