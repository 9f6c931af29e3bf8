/*
 * Holds one route step's index, building id, floor id and points, and is filled either through the
 * four-argument constructor or through chained setters. Route uses the building and floor ids to
 * decide on which floor a step's line appears. The object is Parcelable, and the field order
 * written by writeToParcel must match what the Parcel constructor reads back. equals and hashCode
 * cover all four fields.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RouteStepOptions implements Parcelable {
    int index;
    long buildingId;
    long floorId;
    final List<PointOptions> points = new ArrayList<>();

    public RouteStepOptions() {

    }

    /**
     * The given points are copied into this object's own list, so later changes to the caller's
     * list do not affect this step.
     */
    public RouteStepOptions(int index, long buildingId, long floorId, List<PointOptions> points) {
        this.index = index;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.points.addAll(points);
    }

    public int getIndex() {
        return index;
    }

    public RouteStepOptions index(int index) {
        this.index = index;
        return this;
    }

    public long getBuildingId() {
        return buildingId;
    }

    /**
     * Unlike the other setters, this one carries a set prefix, but it still returns this for
     * chaining.
     */
    public RouteStepOptions setBuildingId(long buildingId) {
        this.buildingId = buildingId;
        return this;
    }

    public long getFloorId() {
        return floorId;
    }

    public RouteStepOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public List<PointOptions> getPoints() {
        return points;
    }

    /**
     * Appends, so repeated calls add up; the index, building id and floor id setters overwrite
     * instead.
     */
    public RouteStepOptions points(Collection<? extends PointOptions> points) {
        this.points.addAll(points);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RouteStepOptions that = (RouteStepOptions) o;

        if (index != that.index) {
            return false;
        }
        if (buildingId != that.buildingId) {
            return false;
        }
        if (floorId != that.floorId) {
            return false;
        }
        // points is final and created at declaration, so the null branch never applies, and
        // equality comes down to List.equals over PointOptions.
        return points != null ? points.equals(that.points) : that.points == null;
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (points != null ? points.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RouteStepOptions{" +
                "index=" + index +
                ", buildingId=" + buildingId +
                ", floorId=" + floorId +
                ", points=" + points +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is index, buildingId, floorId, then points; reordering this or the
        // Parcel constructor without the other misreads every later field.
        dest.writeInt(index);
        dest.writeLong(buildingId);
        dest.writeLong(floorId);
        dest.writeTypedList(points);
    }

    protected RouteStepOptions(Parcel in) {
        index = in.readInt();
        buildingId = in.readLong();
        floorId = in.readLong();
        // createTypedArrayList rebuilds each point through PointOptions.CREATOR, matching the
        // writeTypedList call in writeToParcel.
        points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
    }

    public static final Parcelable.Creator<RouteStepOptions> CREATOR = new Parcelable.Creator<RouteStepOptions>() {
        @Override
        public RouteStepOptions createFromParcel(Parcel in) {
            return new RouteStepOptions(in);
        }

        @Override
        public RouteStepOptions[] newArray(int size) {
            return new RouteStepOptions[size];
        }
    };
}
