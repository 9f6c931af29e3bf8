/*
 * An overlay item drawn on a map: it holds a bitmap, a position, a floor id and visibility flags,
 * and records the screen rectangle it was last drawn into. draw paints the bitmap and refreshes
 * that rectangle through setBounds, which containsPoint and getBoundingBox then read for hit
 * testing; setBitmap(null) or clearBounds empties it. Parceling carries the bounds, flags,
 * position and floor id but not the bitmap, so a restored entity draws nothing until setBitmap is
 * called.
 */
package com.dorvofen.mapping.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An Entity class used to overlay graphics on the map
 */
public class Entity implements Parcelable {
    private Bitmap bitmap;
    private RectF boundingBox;
    private boolean inDisplay;
    private boolean isVisible;
    public float x;
    public float y;
    private long floorId;

    public Entity() {
        x = y = 0;
        isVisible = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as a byte where
     * 1 means true.
     */
    protected Entity(Parcel source) {
        boundingBox = source.readParcelable(RectF.class.getClassLoader());
        inDisplay = source.readByte() == 1;
        x = source.readFloat();
        y = source.readFloat();
        isVisible = source.readByte() == 1;
        floorId = source.readLong();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Update the bitmap that will be displayed for this map overlay
     *
     * @param newBitmap the new bitmap; null clears the bounds
     */
    public void setBitmap(Bitmap newBitmap) {
        this.bitmap = newBitmap;

        if (newBitmap == null) {
            this.clearBounds();
        }
    }

    /**
     * Get the bounding box of the bitmap. The bounding box is not stable and is reset on every
     * {@link #draw(android.graphics.Canvas, float, float, android.graphics.Paint, boolean)} method call.
     *
     * @return null if no bounds are set or they are empty
     */
    public RectF getBoundingBox() {
        // An emptied rectangle (after clearBounds, or one of zero width or height) is reported as
        // null, so callers only need to test for null.
        if (boundingBox != null && !boundingBox.isEmpty()) {
            return boundingBox;
        } else {
            return null;
        }
    }

    /**
     * Right and bottom extend by the bitmap size: left 10, top 20 and a 30x40 bitmap give (10, 20,
     * 40, 60). With no bitmap the rectangle has zero size and getBoundingBox returns null. The
     * RectF is reused across calls rather than reallocated on every draw.
     */
    public void setBounds(float leftCoord, float topCoord) {
        float right = leftCoord;
        float bottom = topCoord;
        if (bitmap != null) {
            right += bitmap.getWidth();
            bottom += bitmap.getHeight();
        }

        if (boundingBox == null) {
            boundingBox = new RectF();
        }
        boundingBox.set(leftCoord, topCoord, right, bottom);
    }

    public void clearBounds() {
        if (boundingBox != null) {
            // Zeroes the rectangle but keeps the object, so a later setBounds can reuse it.
            boundingBox.setEmpty();
        }
    }

    public boolean isInDisplay() {
        return inDisplay;
    }

    public void setInDisplay(final boolean inDisplay) {
        this.inDisplay = inDisplay;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Retrieve the floor ID associated with this entity
     *
     * @return floorId
     */
    public long getFloorId() {
        return floorId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setCoordinates(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void draw(final Canvas canvas, final float left, final float top, Paint paint,
                     final boolean drawBounds) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, left, top, paint);

        // Bounds are recorded after drawing, from the same left and top, so hit tests match where
        // the bitmap was painted on this call.
        setBounds(left, top);
        if (drawBounds) {
            // A fresh Paint is used for the outline so the caller's paint keeps its style and
            // colour.
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2f);
            canvas.drawRect(getBoundingBox(), paint);
        }
    }

    /**
     * Decides if the bounding box contains the provided point
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return true if the point lies within the bounding box
     */
    public boolean containsPoint(float x, float y) {
        // RectF.contains treats the right and bottom edges as outside and returns false for an
        // empty rectangle, so a cleared entity never reports a hit.
        return boundingBox != null && boundingBox.contains(x, y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; the bitmap is not written.
        dest.writeParcelable(boundingBox, flags);
        dest.writeByte((byte) (inDisplay ? 1 : 0));
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeByte((byte) (isVisible ? 1 : 0));
        dest.writeLong(floorId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Entity entity = (Entity) o;

        // Equality ignores the bitmap, so two entities with the same position, flags and bounds
        // are equal even if they show different images.
        if (floorId != entity.floorId) { return false; }
        if (inDisplay != entity.inDisplay) { return false; }
        if (isVisible != entity.isVisible) { return false; }
        if (Float.compare(entity.x, x) != 0) { return false; }
        if (Float.compare(entity.y, y) != 0) { return false; }
        if (boundingBox != null ? !boundingBox.equals(entity.boundingBox) : entity.boundingBox != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (boundingBox != null ? boundingBox.hashCode() : 0);
        result = 31 * result + (inDisplay ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        // Both zeros map to 0 here because -0.0f != +0.0f is false, while equals uses
        // Float.compare and treats them as different.
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Entity{" +
                "bitmap=" + bitmap +
                ", boundingBox=" + boundingBox +
                ", inDisplay=" + inDisplay +
                ", isVisible=" + isVisible +
                ", x=" + x +
                ", y=" + y +
                ", floorId=" + floorId +
                '}';
    }
}
