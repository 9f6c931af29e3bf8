/*
 * Maps points between a fixed width-by-height coordinate space and an image of imageWidth by
 * imageHeight pixels drawn at a zoom factor, scale. convertX and convertY go from the space to the
 * scaled image, and convertXToMSE and convertYToMSE invert them. The image size starts at 0 and
 * the scale at 1, so setImageWidth and setImageHeight must be called before conversions give
 * useful results.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a coordinate space for a map and has the ability to convert between it and
 * MapSE dimensions
 * <p/>
 * This class is not immutable. It will be returned with the getters so modifiers can be applied.
 */
public class PwCoordinateSpace implements Parcelable {
    private final float height;
    private final float width;
    private float imageWidth = 0;
    private float imageHeight = 0;
    private float scale = 1.0f;

    /**
     * Parameters are width then height, the order writeToParcel writes them and the Parcel
     * constructor reads them.
     */
    public PwCoordinateSpace(float width, float height) {
        this.height = height;
        this.width = width;
    }

    PwCoordinateSpace(Parcel source) {
        // Reads width then height through the main constructor, then the mutable fields, in
        // writeToParcel's order.
        this(source.readFloat(), source.readFloat());
        imageWidth = source.readFloat();
        imageHeight = source.readFloat();
        scale = source.readFloat();
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public float[] getDimensions() {
        return new float[]{ width, height };
    }

    public float convertX(float x) {
        // With width 1000, imageWidth 500 and scale 2, x = 100 becomes 100 * 500 / 1000 = 50, then
        // 50 * 2 = 100.
        float convertedX = (x * imageWidth) / width;
        return convertedX * scale;
    }

    public float convertY(float y) {
        float convertedY = (y * imageHeight) / height;
        return convertedY * scale;
    }

    public float convertXToMSE(float x) {
        // Undoes convertX: with the same values, 100 / 2 = 50, then 50 / 500 * 1000 = 100. A zero
        // imageWidth divides by zero and yields infinity or NaN rather than throwing.
        float scaledX = (x / scale);
        return (scaledX / imageWidth) * width;
    }

    public float convertYToMSE(float y) {
        float scaledY = y / scale;
        return (scaledY / imageHeight) * height;
    }

    public float[] convertDimensions(float x, float y) {
        return new float[]{ convertX(x), convertY(y) };
    }

    public float[] convertDimensions(float[] dimensions) {
        // Only the first two elements are used; any extra ones are ignored.
        if (dimensions == null || dimensions.length < 2) {
            throw new IllegalArgumentException("Dimension parameter must have a width and height element.");
        }
        return convertDimensions(dimensions[0], dimensions[1]);
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public float getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }

    public float[] getImageDimensions() {
        return new float[]{ imageWidth, imageHeight };
    }

    /**
     * Scale multiplies every converted coordinate, so changing it moves all converted points
     * without touching width, height or image size.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    // region Parcelable Overrides
    public static final Parcelable.Creator<PwCoordinateSpace> CREATOR
            = new Parcelable.Creator<PwCoordinateSpace>() {
        public PwCoordinateSpace createFromParcel(Parcel source) {
            return new PwCoordinateSpace(source);
        }

        public PwCoordinateSpace[] newArray(int size) {
            return new PwCoordinateSpace[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(imageWidth);
        dest.writeFloat(imageHeight);
        dest.writeFloat(scale);
    }
    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        PwCoordinateSpace that = (PwCoordinateSpace) o;

        // All five floats are compared with Float.compare, so NaN equals NaN and 0.0f differs from
        // -0.0f.
        if (Float.compare(that.height, height) != 0) { return false; }
        if (Float.compare(that.imageHeight, imageHeight) != 0) { return false; }
        if (Float.compare(that.imageWidth, imageWidth) != 0) { return false; }
        if (Float.compare(that.scale, scale) != 0) { return false; }
        if (Float.compare(that.width, width) != 0) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (imageWidth != +0.0f ? Float.floatToIntBits(imageWidth) : 0);
        result = 31 * result + (imageHeight != +0.0f ? Float.floatToIntBits(imageHeight) : 0);
        result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        return result;
    }

    @Override
    public String toString() {
        // Appends Object's toString, the class name and identity hash, after the fields.
        return "PwCoordinateSpace{" +
                "height=" + height +
                ", width=" + width +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", scale=" + scale +
                "} " + super.toString();
    }
}
