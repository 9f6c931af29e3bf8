// Stands in for PhotoView of the uk.co.senab.photoview fork that PwMapView extends, which no registry
// serves.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that pinch, drag and double tap zoom and move, through the
 * {@link PhotoViewAttacher} made last for it (one is made with the view).
 */
public class PhotoView extends ImageView {

    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        new PhotoViewAttacher(this);
    }

    /**
     * Called by a new attacher of this view; the one before it is cleaned up.
     */
    void setAttacher(PhotoViewAttacher attacher) {
        if (mAttacher != null && mAttacher != attacher) {
            mAttacher.cleanup();
        }
        mAttacher = attacher;
    }

    /**
     * @return The scale of the image against its size when it fits the view
     */
    public float getScale() {
        return mAttacher.getScale();
    }

    /**
     * @return The scale at which a zoom level starts
     */
    public float getScale(int zoomLevel) {
        return PhotoViewAttacher.getScale(zoomLevel);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, true);
    }

    /**
     * @param drawable   The new image, fitted into the view
     * @param resetScale Whether the zoom and position go back to the start; false keeps them
     */
    public void setImageDrawable(Drawable drawable, boolean resetScale) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set an image before the attacher exists.
        if (mAttacher != null) {
            mAttacher.update(resetScale);
        }
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        mAttacher.setOnMatrixChangeListener(listener);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }
}
