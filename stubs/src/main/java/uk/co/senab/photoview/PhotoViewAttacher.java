// Stands in for PhotoViewAttacher of the uk.co.senab.photoview fork that PwMapView extends, which no
// registry serves.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zooms and moves the image of an ImageView with a matrix: a base matrix fits the image into the
 * view, a second matrix holds the scale and translation on top of that. Pinch and double tap zoom,
 * drag moves.
 * <p/>
 * The scale is measured against the fitted image and is cut into whole zoom levels: zoom level
 * {@code n} starts at scale {@code 2^(n - minimum)}, so the fitted image is the minimum level and
 * each level doubles the size, up to the maximum level.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    private static final int MIN_ZOOM_LEVEL = 1;
    private static final int MAX_ZOOM_LEVEL = 3;

    /**
     * Told the drawn rect of the image, in view pixels, whenever the matrix changes.
     */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    /**
     * Told a tap on the image, as fractions (0 to 1) of the image's width and height.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    /**
     * Told a tap on the view outside the image (or anywhere when no photo tap listener is set), in
     * view pixels.
     */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private boolean mIgnoreBounds;
    private int mZoomLevel = MIN_ZOOM_LEVEL;

    private OnMatrixChangedListener mMatrixChangeListener;
    private OnStateChangeListener mStateChangeListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnViewTapListener mViewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).setAttacher(this);
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleListener());
        update(true);
    }

    public static int getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public static int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    /**
     * @return The scale at which a zoom level starts
     */
    public static float getScale(int zoomLevel) {
        return (float) Math.pow(2, zoomLevel - MIN_ZOOM_LEVEL);
    }

    /**
     * @return The scale of the image against its size when it fits the view
     */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * @return The view, or null after {@link #cleanup()}
     */
    public ImageView getImageView() {
        return mImageView;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
        // A listener set after the image is in place learns the current rect at once.
        RectF rect = getDisplayRect();
        if (listener != null && rect != null) {
            listener.onMatrixChanged(rect);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mViewTapListener = listener;
    }

    /**
     * @param ignoreBounds False keeps the image over the view: an image smaller than the view is
     *                     centred, a larger one leaves no empty edge. True lets it go anywhere.
     */
    public void setIgnoreBounds(boolean ignoreBounds) {
        mIgnoreBounds = ignoreBounds;
        applyMatrix();
    }

    /**
     * Moves the image, at its scale, so that its middle is at x, y of the view.
     */
    public void centerImage(float x, float y) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        mSuppMatrix.postTranslate(x - rect.centerX(), y - rect.centerY());
        applyMatrix();
    }

    /**
     * Sets the scale and moves the image so that the point of the image now at x, y of the view
     * comes to screenX, screenY.
     */
    public void centerImage(float x, float y, float scale, float screenX, float screenY) {
        if (mImageView == null) {
            return;
        }
        Matrix inverse = new Matrix();
        mDrawMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point); // image pixels

        mSuppMatrix.setScale(scale, scale);
        Matrix draw = new Matrix(mBaseMatrix);
        draw.postConcat(mSuppMatrix);
        draw.mapPoints(point);
        mSuppMatrix.postTranslate(screenX - point[0], screenY - point[1]);
        applyMatrix();
    }

    /**
     * Lets go of the view: no more touches, layouts or listeners.
     */
    public void cleanup() {
        if (mImageView != null) {
            mImageView.setOnTouchListener(null);
            mImageView.removeOnLayoutChangeListener(this);
        }
        mImageView = null;
        mMatrixChangeListener = null;
        mStateChangeListener = null;
        mPhotoTapListener = null;
        mViewTapListener = null;
    }

    /**
     * Fits the view's image into it again.
     *
     * @param resetScale Whether the scale and translation go back to none
     */
    void update(boolean resetScale) {
        if (mImageView == null) {
            return;
        }
        mBaseMatrix.reset();
        Drawable drawable = mImageView.getDrawable();
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        // Before layout, or for an image without a size, the image keeps its own size.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        if (resetScale) {
            mSuppMatrix.reset();
        }
        applyMatrix();
    }

    /**
     * @return The image's rect in view pixels, or null without an image
     */
    private RectF getDisplayRect() {
        Drawable drawable = mImageView == null ? null : mImageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the image within bounds, hands the matrix to the view and tells the listeners.
     */
    private void applyMatrix() {
        if (mImageView == null) {
            return;
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        if (!mIgnoreBounds) {
            keepInBounds();
        }
        mImageView.setImageMatrix(mDrawMatrix);

        RectF rect = getDisplayRect();
        if (mMatrixChangeListener != null && rect != null) {
            mMatrixChangeListener.onMatrixChanged(rect);
        }

        int zoomLevel = MIN_ZOOM_LEVEL;
        // A small margin keeps a scale rounded just below a level's start in that level.
        while (zoomLevel < MAX_ZOOM_LEVEL && getScale() >= getScale(zoomLevel + 1) * 0.999f) {
            zoomLevel++;
        }
        if (zoomLevel != mZoomLevel) {
            int oldZoomLevel = mZoomLevel;
            mZoomLevel = zoomLevel;
            if (mStateChangeListener != null) {
                mStateChangeListener.onZoomLevelChange(oldZoomLevel, zoomLevel);
            }
        }
    }

    private void keepInBounds() {
        RectF rect = getDisplayRect();
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        if (rect == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float dx = shiftIntoView(rect.left, rect.right, viewWidth);
        float dy = shiftIntoView(rect.top, rect.bottom, viewHeight);
        mSuppMatrix.postTranslate(dx, dy);
        mDrawMatrix.postTranslate(dx, dy);
    }

    private static float shiftIntoView(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(getScale(MIN_ZOOM_LEVEL), Math.min(getScale(MAX_ZOOM_LEVEL), scale * factor));
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    /**
     * Feeds the gestures and returns false, so that the view's own onTouchEvent still sees every
     * touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mImageView == null || mImageView.getDrawable() == null) {
            return false;
        }
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update(false);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mScaleGestureDetector.isInProgress()) {
                return false;
            }
            mSuppMatrix.postTranslate(-distanceX, -distanceY);
            applyMatrix();
            return true;
        }

        /**
         * Zooms in to the next zoom level at the tap, or back out to the minimum from the maximum.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int next = mZoomLevel < MAX_ZOOM_LEVEL ? mZoomLevel + 1 : MIN_ZOOM_LEVEL;
            zoomBy(getScale(next) / getScale(), e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ImageView view = mImageView;
            RectF rect = getDisplayRect();
            if (view == null) {
                return false;
            }
            if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                mPhotoTapListener.onPhotoTap(view, (e.getX() - rect.left) / rect.width(),
                        (e.getY() - rect.top) / rect.height());
                return true;
            }
            if (mViewTapListener != null) {
                mViewTapListener.onViewTap(view, e.getX(), e.getY());
                return true;
            }
            return false;
        }
    }
}
