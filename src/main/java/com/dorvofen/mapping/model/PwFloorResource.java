/*
 * Holds one floor's SVG resource: its URL, the zoom level it applies to and a last-update time,
 * plus a Picture that callers attach once it is loaded. Instances cross Android Parcels through
 * CREATOR and writeToParcel, which must write the same fields in the same order that the Parcel
 * constructor reads them. compareTo orders resources by zoom level and compareDateTo orders them
 * by update time. equals and hashCode leave out the picture and updatedAt.
 */
package com.dorvofen.mapping.model;

import android.graphics.Picture;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.ParcelUtils;

import java.util.Date;

public class PwFloorResource implements Parcelable, Comparable<PwFloorResource> {

    private long floorId;
    private long id;
    private String svgUrl;
    private float zoomLevel;
    private long lastUpdated;
    /**
     * Only getLastUpdated reads this, and only as a fallback when lastUpdated is 0.
     */
    private Date updatedAt;

    /**
     * The picture is never written to a Parcel, so a copy rebuilt from one starts with null and
     * needs setPicture again.
     */
    private Picture picture;

    /**
     * The asserts are checked only when assertions are enabled. floorId stays 0 here, and only the
     * Parcel constructor sets it.
     */
    public PwFloorResource(long id, String svgUrl, float zoomLevel, long lastUpdated) {
        assert svgUrl != null;
        assert zoomLevel >= 0;
        assert lastUpdated > 0;
        this.id = id;
        this.svgUrl = svgUrl;
        this.zoomLevel = zoomLevel;
        this.lastUpdated = lastUpdated;
        this.picture = null;
    }

	/* package scope constructor, used by Parcelable */

    PwFloorResource(Parcel source) {
        // Reads id, svgUrl, zoomLevel and lastUpdated in writeToParcel's order. floorId, written
        // last, is read after the this(...) call, which must come first.
        this(source.readLong(), ParcelUtils.readString(source), source.readFloat(), source.readLong());
        floorId = source.readLong();
    }

    public long getId() {
        return id;
    }

    public long getFloorId() {
        return floorId;
    }

    public String getSvgUrl() {
        return svgUrl;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    /**
     * When lastUpdated is 0 and updatedAt is set, it copies updatedAt's milliseconds into the
     * field, so later calls return the stored value.
     */
    long getLastUpdated() {
        if (lastUpdated == 0 && updatedAt != null) {
            lastUpdated = updatedAt.getTime();
        }
        return lastUpdated;
    }

    public Picture getPicture() {
        return picture;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }


	/*
	 * Parcelable methods
	 */

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwFloorResource> CREATOR = new Parcelable.Creator<PwFloorResource>() {

        @Override
        public PwFloorResource createFromParcel(final Parcel source) {
            return new PwFloorResource(source);
        }

        @Override
        public PwFloorResource[] newArray(final int size) {
            return new PwFloorResource[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(id);
        ParcelUtils.writeString(dest, svgUrl);
        dest.writeFloat(zoomLevel);
        // Writes through the getter, so a time taken from updatedAt is carried into the Parcel.
        dest.writeLong(getLastUpdated());
        dest.writeLong(floorId);
    }

    /**
     * A null argument counts as older. For example, 2000 against 1000 gives 1, and equal times
     * give 0.
     */
    public int compareDateTo(PwFloorResource that) {
        if (that == null || getLastUpdated() > that.getLastUpdated()) {
            return 1;
        } else if (getLastUpdated() == that.getLastUpdated()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Compares only zoom levels, so resources with different ids but the same zoom give 0. For
     * example, 1.0 against 2.0 gives -1.
     */
    @Override
    public int compareTo(PwFloorResource that) {
        if (that == null) {
            return 1;
        }

        if (this.getZoomLevel() < that.getZoomLevel()) {
            return -1;
        } else if (this.getZoomLevel() == that.getZoomLevel()) {
            return 0;
        } else {
            return 1;
        }
    }

	/*
	 * Standard methods
	 */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PwFloorResource that = (PwFloorResource) o;

        if (floorId != that.floorId) return false;
        if (id != that.id) return false;
        if (lastUpdated != that.lastUpdated) return false;
        if (Float.compare(that.zoomLevel, zoomLevel) != 0) return false;
        return svgUrl != null ? svgUrl.equals(that.svgUrl) : that.svgUrl == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (svgUrl != null ? svgUrl.hashCode() : 0);
        // Both +0.0f and -0.0f hash to 0, because == treats them as equal.
        result = 31 * result + (zoomLevel != +0.0f ? Float.floatToIntBits(zoomLevel) : 0);
        result = 31 * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
        // The picture is left out, as in equals, so loading it keeps the hash code.
        return result;
    }

    @Override
    public String toString() {
        return "PwFloorResource{" +
                "floorId=" + floorId +
                ", id=" + id +
                ", svgUrl='" + svgUrl + '\'' +
                ", zoomLevel=" + zoomLevel +
                ", lastUpdated=" + lastUpdated +
                ", picture=" + picture +
                "}\n";
    }
}
