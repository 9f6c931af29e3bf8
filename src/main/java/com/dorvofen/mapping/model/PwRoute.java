/*
 * A route between two point ids, with an accessibility flag and the ordered list of PwPoint steps.
 * It crosses Parcels by writing the scalars and then the points as a Parcelable array, which the
 * Parcel constructor reads back in the same order. equals and hashCode compare the point lists
 * element by element, in order.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class PwRoute implements Parcelable {

    private long id;

    private long startPointId;

    private long endPointId;

    private boolean isAccessible;

    /**
     * This may be null, for example after the no-argument constructor or after reading a Parcel
     * that carried a null array.
     */
    private ArrayList<PwPoint> data;

    public PwRoute() {
    }

    public long getId() {
        return id;
    }

    public long getStartPointId() {
        return startPointId;
    }

    public long getEndPointId() {
        return endPointId;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public ArrayList<PwPoint> getPoints() {
        return data;
    }

    PwRoute(Parcel in) {
        id = in.readLong();
        startPointId = in.readLong();
        endPointId = in.readLong();
        isAccessible = in.readByte() != 0;
        // PwPoint's class loader is passed so that each element can be rebuilt as a PwPoint.
        final Parcelable[] arr = in.readParcelableArray(PwPoint.class.getClassLoader());
        if (arr != null) {
            // readParcelableArray returns a Parcelable[], which cannot be cast to PwPoint[]
            // directly. Arrays.copyOf copies it into a new PwPoint[] and throws
            // ArrayStoreException if an element is not a PwPoint.
            final PwPoint[] convertedArr = Arrays.copyOf(arr, arr.length, PwPoint[].class);
            this.data = new ArrayList<PwPoint>(Arrays.asList(convertedArr));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(startPointId);
        dest.writeLong(endPointId);
        dest.writeByte((byte) (isAccessible ? 1 : 0));
        // A null list is written as a null array, which reads back as a null data list, not an
        // empty one.
        dest.writeParcelableArray(data != null ? data.toArray(new PwPoint[data.size()]) : null, flags);
    }

    public static final Parcelable.Creator<PwRoute> CREATOR = new Parcelable.Creator<PwRoute>() {

        public PwRoute createFromParcel(Parcel in) {
            return new PwRoute(in);
        }

        public PwRoute[] newArray(int size) {
            return new PwRoute[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PwRoute pwRoute = (PwRoute) o;

        if (endPointId != pwRoute.endPointId) return false;
        if (id != pwRoute.id) return false;
        if (isAccessible != pwRoute.isAccessible) return false;
        if (startPointId != pwRoute.startPointId) return false;
        // ArrayList.equals compares size and elements in order, so the same points in a different
        // order are not equal.
        return data != null ? data.equals(pwRoute.data) : pwRoute.data == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (startPointId ^ (startPointId >>> 32));
        result = 31 * result + (int) (endPointId ^ (endPointId >>> 32));
        result = 31 * result + (isAccessible ? 1 : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PwRoute{" +
                "id=" + id +
                ", startPointId=" + startPointId +
                ", endPointId=" + endPointId +
                ", isAccessible=" + isAccessible +
                ", data=" + data +
                "} " + super.toString();
    }
}
