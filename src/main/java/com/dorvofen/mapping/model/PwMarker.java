/*
 * A map marker that adds a drawable resource id and x/y offsets to what Entity holds, with its
 * floor and coordinates set through Entity's setters. For Parcels, Entity's fields go first
 * through super.writeToParcel and then this class's three, matching the order the Parcel
 * constructor reads them. equals and hashCode extend Entity's versions with the same three fields.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PwMarker extends Entity implements Parcelable {

    private int drawableResId;
    public float xOffset;
    public float yOffset;

    /**
     * drawableResId keeps its default 0 here.
     */
    public PwMarker() {
        xOffset = 0;
        yOffset = 0;
    }

    /**
     * The offsets are left at their default 0. The floor and position go through Entity's setters,
     * not through fields in this class.
     */
    public PwMarker(int drawableResId, long floorId, float x, float y) {
        this.drawableResId = drawableResId;
        setFloorId(floorId);
        setCoordinates(x, y);
    }

    /**
     * super(source) must first consume Entity's part of the Parcel. Only then are the marker's own
     * int and two floats read.
     */
    public PwMarker(Parcel source) {
        super(source);
        drawableResId = source.readInt();
        xOffset = source.readFloat();
        yOffset = source.readFloat();
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public void setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwMarker> CREATOR = new Parcelable.Creator<PwMarker>() {

        @Override
        public PwMarker createFromParcel(final Parcel source) {
            return new PwMarker(source);
        }

        @Override
        public PwMarker[] newArray(final int size) {
            return new PwMarker[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(drawableResId);
        dest.writeFloat(xOffset);
        dest.writeFloat(yOffset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PwMarker pwMarker = (PwMarker) o;

        if (drawableResId != pwMarker.drawableResId) return false;
        if (Float.compare(pwMarker.xOffset, xOffset) != 0) return false;
        if (Float.compare(pwMarker.yOffset, yOffset) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + drawableResId;
        // Both +0.0f and -0.0f hash to 0, while Float.compare in equals tells them apart. Unequal
        // markers may still share a hash.
        result = 31 * result + (xOffset != +0.0f ? Float.floatToIntBits(xOffset) : 0);
        result = 31 * result + (yOffset != +0.0f ? Float.floatToIntBits(yOffset) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PwMarker{" +
                "drawableResId=" + drawableResId +
                ", xOffset=" + xOffset +
                ", yOffset=" + yOffset +
                "} " + super.toString();
    }
}
