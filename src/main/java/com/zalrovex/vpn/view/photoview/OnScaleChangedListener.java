/*
 * Callback that PhotoView calls from scaleBy after each zoom step. It passes the factor actually
 * applied after clamping, which can differ from the gesture's own factor.
 */
package com.zalrovex.vpn.view.photoview;

public interface OnScaleChangedListener {
    /**
     * Called on each change of the zoom.
     *
     * @param scaleFactor the change of this step (1.1 is 10 % larger)
     * @param scale       the zoom after the step (1 is the image fitted into the view)
     * @param focusX      the x of the point that stays in place, in view pixels
     * @param focusY      the y of that point
     */
    void onScaleChange(float scaleFactor, float scale, float focusX, float focusY);
}
