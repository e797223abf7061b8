/*
 * Pinch and drag gestures edit one shared Matrix, which is pushed to the view with setImageMatrix
 * after every change. zoom tracks the scale relative to the fitted image. A pinch is clamped
 * through zoom, and a one-finger drag adds a translation. After either change, keepInside moves
 * the image back into place. fitImage resets both the matrix and zoom whenever the drawable or the
 * view size changes, so zoom and pan are lost at those moments.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image in the view, zooms it with a pinch (1x to 4x) and pans the
 * zoomed image with one finger, never past the image's edges.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Measured against the fitted size, not the image's pixel size.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Last touch position; a drag moves the image by the difference from it.
     */
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * 1 means the image is shown exactly as fitImage placed it.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that zoom stays within 1 to MAX_ZOOM. Example: at zoom 3 a
                // factor of 1.5 is cut to 4/3, giving zoom 4; at zoom 1.2 a factor of 0.5 is
                // raised to 1/1.2, giving zoom 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scaling about the focal point keeps the spot between the fingers still on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE is
        // handled below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Resets the reference point when a finger lifts, so the next one-finger move is
            // measured from here.
            case MotionEvent.ACTION_POINTER_UP:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch running, so a pinch does not also drag
                // the image.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInside();
                }
                // Updated even when no pan happened, so a drag that follows a pinch does not jump.
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    /**
     * Shows the whole image centred in the view, unzoomed.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        matrix.reset();
        // A view not yet laid out, or a drawable without an intrinsic size (which reports -1),
        // leaves the identity matrix.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER scales uniformly so the whole image fits, then centres it on the other axis.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back so that it covers the view where it is larger than the view, and stays
     * centred where it is smaller.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the drawable's own bounds through the matrix to get where the image lies on screen.
        matrix.mapRect(rect);
        matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, float size) {
        // When the image is no larger than the view, it is centred: span 100..300 in a 500 px view
        // gives (500-300-100)/2 = 50, moving it to 150..350.
        if (end - start <= size) {
            return (size - end - start) / 2f;
        }
        // A larger image must cover the view: a gap at the start (start 20) shifts it by -20, and
        // a gap at the end (end 450 of 500) shifts it by 50.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0f;
    }
}
