/*
 * Keeps one Matrix that both fit and onTouch change; apply switches the view to matrix scaling and
 * hands it that matrix. fit needs the view laid out and a picture size, taken from the drawable or
 * else from the two size setters, and it does nothing until both are available. Callers forward
 * each MotionEvent to onTouch.
 */
package com.zendaza.argo.Others;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Pinch-zoom and drag of an ImageView's picture through its image matrix, with a fit to the
 * view's width or to the whole view.
 */
public class FullImageViewZoomScroll {
    /**
     * Gesture state: NONE ignores moves, DRAG follows the first finger, and ZOOM follows the
     * spread of two fingers.
     */
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    private final ImageView mView;
    private final Matrix mMatrix = new Matrix();
    private int mImageWidth, mImageHeight, mMode = NONE;
    private float mLastX, mLastY, mLastDistance;

    public FullImageViewZoomScroll(ImageView view) {
        mView = view;
    }

    public void setImageWidth(int width) { mImageWidth = width; }

    public void setImageHeight(int height) { mImageHeight = height; }

    public void setWidthFit() { fit(true); }

    public void setPageFit() { fit(false); }

    /** Scales the picture to the view's width (or into the whole view) and centres it. */
    private void fit(boolean widthOnly) {
        Drawable d = mView.getDrawable();
        // the shown drawable may be a down-sampled copy of the file
        float w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : mImageWidth;
        float h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : mImageHeight;
        if (w <= 0 || h <= 0 || mView.getWidth() == 0) return;
        // Example with a 1080x1920 view and a 1000x4000 picture: the width scale is 1.08, and the
        // page fit takes min(1.08, 1920/4000 = 0.48) = 0.48.
        float scale = mView.getWidth() / w;
        if (!widthOnly) scale = Math.min(scale, mView.getHeight() / h);
        mMatrix.setScale(scale, scale);
        // Centres the picture both ways, but the vertical offset is clamped at 0. Under the width
        // fit above, the picture is 4320 high, so (1920 - 4320)/2 = -1200 becomes 0 and the top of
        // the picture shows.
        mMatrix.postTranslate((mView.getWidth() - w * scale) / 2, Math.max(0, (mView.getHeight() - h * scale) / 2));
        apply();
    }

    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Starts from the matrix that the current scale type draws with, so the first drag
                // continues from what is on screen.
                if (mView.getScaleType() != ImageView.ScaleType.MATRIX) mMatrix.set(mView.getImageMatrix());
                mMode = DRAG;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastDistance = distance(event);
                mMode = ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                } else if (mMode == ZOOM && event.getPointerCount() > 1 && mLastDistance > 0) {
                    float distance = distance(event);
                    float scale = distance / mLastDistance;
                    mMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mLastDistance = distance;
                }
                apply();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting either of two fingers ends the gesture; the finger still down does not
                // drag until a new ACTION_DOWN.
                mMode = NONE;
                break;
        }
    }

    private void apply() {
        mView.setScaleType(ImageView.ScaleType.MATRIX);
        mView.setImageMatrix(mMatrix);
    }

    private static float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
