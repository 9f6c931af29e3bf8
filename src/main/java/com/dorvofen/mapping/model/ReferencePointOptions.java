/*
 * Bundles a floor plan's rotation and four corners for Parcel transfer and value comparison.
 * Corners are stored by reference, so changing a passed LocationOptions later also changes what
 * this object holds, writes and compares.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The four corner locations of a floor plan on the map and its rotation, passed between
 * components as a Parcelable. Any corner may be null.
 */
public class ReferencePointOptions implements Parcelable {
    double rotation;
    /**
     * Each corner stays null until set; writeToParcel, equals and hashCode all accept null
     * corners.
     */
    LocationOptions topLeft;
    LocationOptions topRight;
    LocationOptions bottomLeft;
    LocationOptions bottomRight;

    public ReferencePointOptions() {
    }

    /**
     * Each setter returns this so calls chain, e.g. new
     * ReferencePointOptions().rotation(r).topLeft(a).
     */
    public ReferencePointOptions rotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public ReferencePointOptions topLeft(LocationOptions topLeft) {
        this.topLeft = topLeft;
        return this;
    }

    public ReferencePointOptions topRight(LocationOptions topRight) {
        this.topRight = topRight;
        return this;
    }

    public ReferencePointOptions bottomLeft(LocationOptions bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public ReferencePointOptions bottomRight(LocationOptions bottomRight) {
        this.bottomRight = bottomRight;
        return this;
    }

    public LocationOptions getTopLeft() {
        return topLeft;
    }

    public LocationOptions getTopRight() {
        return topRight;
    }

    public LocationOptions getBottomLeft() {
        return bottomLeft;
    }

    public LocationOptions getBottomRight() {
        return bottomRight;
    }

    /**
     * Reads in the order writeToParcel writes; readValue brings a null corner back as null.
     */
    protected ReferencePointOptions(Parcel in) {
        rotation = in.readDouble();
        topLeft = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
        topRight = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
        bottomLeft = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
        bottomRight = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0: nothing written here is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, rotation then topLeft, topRight, bottomLeft, bottomRight, is the order
        // the Parcel constructor reads.
        dest.writeDouble(rotation);
        // writeValue tags each corner with its kind, a null marker for a missing one and the
        // Parcelable class name otherwise, which readValue needs to rebuild it with the given
        // class loader.
        dest.writeValue(topLeft);
        dest.writeValue(topRight);
        dest.writeValue(bottomLeft);
        dest.writeValue(bottomRight);
    }

    public static final Parcelable.Creator<ReferencePointOptions> CREATOR = new Parcelable.Creator<ReferencePointOptions>() {
        @Override
        public ReferencePointOptions createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, so the read order lives in one place.
            return new ReferencePointOptions(in);
        }

        @Override
        public ReferencePointOptions[] newArray(int size) {
            return new ReferencePointOptions[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferencePointOptions that = (ReferencePointOptions) o;

        // Two null corners count as equal and a null and a set corner do not; set corners compare
        // through LocationOptions.equals, so by value.
        if (Double.compare(that.rotation, rotation) != 0) return false;
        if (topLeft != null ? !topLeft.equals(that.topLeft) : that.topLeft != null) return false;
        if (topRight != null ? !topRight.equals(that.topRight) : that.topRight != null) return false;
        if (bottomLeft != null ? !bottomLeft.equals(that.bottomLeft) : that.bottomLeft != null)
            return false;
        return bottomRight != null ? bottomRight.equals(that.bottomRight) : that.bottomRight == null;
    }

    @Override
    public int hashCode() {
        // Same folding as LocationOptions.hashCode, with a null corner adding 0; with rotation 0
        // and all corners null the result stays 0, and objects equal under equals hash alike.
        long temp = Double.doubleToLongBits(rotation);
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (topLeft != null ? topLeft.hashCode() : 0);
        result = 31 * result + (topRight != null ? topRight.hashCode() : 0);
        result = 31 * result + (bottomLeft != null ? bottomLeft.hashCode() : 0);
        result = 31 * result + (bottomRight != null ? bottomRight.hashCode() : 0);
        return result;
    }
}
