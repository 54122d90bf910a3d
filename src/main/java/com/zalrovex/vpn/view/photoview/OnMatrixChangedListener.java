/*
 * Callback that PhotoView calls after each change to its draw matrix, passing a copy of the
 * image's display rectangle.
 */
package com.zalrovex.vpn.view.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    /**
     * Called whenever the image moves or scales.
     *
     * @param rect where the whole image is now drawn, in view pixels
     */
    void onMatrixChanged(RectF rect);
}
