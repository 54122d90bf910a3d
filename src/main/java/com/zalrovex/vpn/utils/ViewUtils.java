/*
 * Changes one side of a view's padding or margin and keeps the other sides.
 */
package com.zalrovex.vpn.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Replaces the top padding; the other sides keep theirs.
     */
    public static void setTopPadding(View view, int topPadding) {
        // setPadding itself requests a new layout, so nothing more is needed.
        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Has an effect only when the view's layout params carry margins.
     */
    public static void setTopMargin(View view, int topMargin) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = topMargin;
            // Setting the params again requests a new layout, so the changed margin takes effect.
            view.setLayoutParams(lp);
        }
    }
}
