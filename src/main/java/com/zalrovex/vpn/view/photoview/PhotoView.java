/*
 * Draws the image through drawMatrix, the product of baseMatrix and suppMatrix, and every change
 * goes through applyMatrix. Size or drawable changes rebuild baseMatrix, the pinch detector and
 * setScale go through scaleBy, and drags add translations to suppMatrix. applyMatrix first
 * corrects suppMatrix with keepInBounds, then sets the image matrix and notifies the matrix
 * listener, so the bounds rule holds after every step. Zoom is read back from suppMatrix alone,
 * which is why a zoom of 1 always means the fitted image.
 */
package com.zalrovex.vpn.view.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted into the view and can then be zoomed with a pinch or
 * setScale and moved with a drag. The image is kept covering the view where it is large enough and
 * centred where it is not. A tap counts as a click.
 */
public class PhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 10f;
    private static final long ZOOM_DURATION_MS = 200;

    /**
     * baseMatrix fits the image into the view; suppMatrix holds the user's zoom and move on top.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * baseMatrix followed by suppMatrix; applyMatrix rebuilds it and hands it to the ImageView.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * The shared output of getDisplayRect; each call overwrites it.
     */
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ValueAnimator zoomAnimator;
    private OnScaleChangedListener scaleChangedListener;
    private OnMatrixChangedListener matrixChangedListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Called on super because only the MATRIX scale type makes setImageMatrix take effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last event, e.g. 1.05, so it is applied
                // relative to the current zoom.
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the old position minus the new one, so negating them
                // moves the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangedListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangedListener = listener;
    }

    /**
     * Zooms to the given scale (1 is the fitted image; kept within 1 to 10) so that the point
     * focusX, focusY of the view stays in place; with animate the zoom runs over 200 ms.
     */
    public void setScale(float scale, float focusX, float focusY, boolean animate) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // A running zoom is stopped first so that two animations never change suppMatrix at once.
        if (zoomAnimator != null) zoomAnimator.cancel();
        if (!animate) {
            // Example: at scale 2, a target of 5 gives a factor of 2.5.
            scaleBy(target / getScale(), focusX, focusY);
            return;
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
        zoomAnimator.setDuration(ZOOM_DURATION_MS);
        zoomAnimator.addUpdateListener(animation ->
                scaleBy((float) animation.getAnimatedValue() / getScale(), focusX, focusY));
        zoomAnimator.start();
    }

    /**
     * The current zoom, 1 being the fitted image.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // suppMatrix only ever gets uniform scaling and translations, so its x scale is the zoom;
        // it starts at 1, never 0.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, the view handles touches as a plain ImageView.
        if (getDrawable() == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && zoomAnimator != null) {
            // A new touch stops a running zoom, so the finger takes over at once.
            zoomAnimator.cancel();
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets the image before this class's fields exist.
        if (suppMatrix != null) updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the fit, so the base matrix is rebuilt.
        updateBaseMatrix();
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // The clamped result decides the factor actually applied: scale 9 times 1.5 is clamped to
        // 10, so 10 / 9, about 1.11, is used.
        float applied = newScale / scale;
        // Scaling around the focus point keeps that point of the view in place.
        suppMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
        if (scaleChangedListener != null) {
            scaleChangedListener.onScaleChange(applied, newScale, focusX, focusY);
        }
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Reset first, so with no image, no view size or an image without intrinsic size the base
        // stays the identity.
        baseMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER fits the whole image and centres it, e.g. 200x100 in a 400x400 view is scaled
            // by 2 to 400x200, with 100 px above and below.
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the image in bounds, draws it with the combined matrix and reports where it is.
     */
    private void applyMatrix() {
        // suppMatrix is corrected before drawMatrix is built, so what is drawn always keeps the
        // bounds rule.
        keepInBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
        if (matrixChangedListener != null && getDisplayRect(drawMatrix) != null) {
            // A copy is passed because displayRect is overwritten by the next change.
            matrixChangedListener.onMatrixChanged(new RectF(displayRect));
        }
    }

    /**
     * Per axis: an image smaller than the view is centred, a larger one may not leave a gap at
     * either edge. Nothing is kept before the view has a size.
     */
    private void keepInBounds() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // A separate matrix here, so drawMatrix stays untouched until applyMatrix rebuilds it.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect(matrix);
        if (rect == null) return;
        // The correction goes into suppMatrix, so it shifts the user's move rather than the fit.
        suppMatrix.postTranslate(correction(rect.left, rect.right, viewWidth),
                correction(rect.top, rect.bottom, viewHeight));
    }

    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        // Example with a 400 px view: an image from 100 to 300 is 200 long, giving (400 - 200) / 2
        // - 100 = 0, already centred; an image from 0 to 200 gives 100.
        if (size <= viewSize) return (viewSize - size) / 2 - start;
        // For a larger image, one from 20 to 820 is moved by -20 to close the gap at the start.
        if (start > 0) return -start;
        // One from -500 to 300 is moved by 100 to close the gap at the end.
        if (end < viewSize) return viewSize - end;
        return 0;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable drawable = getDrawable();
        if (drawable == null) return null;
        // The image's own pixel rectangle is mapped into view pixels, e.g. through the fit above
        // 0,0,200,100 becomes 0,100,400,300.
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }
}
