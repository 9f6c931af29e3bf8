/*
 * Holds one maneuver's data (position index, floor, distance, portal and turn flags, bearing,
 * direction and points) as a fluent builder that can cross process boundaries as a Parcel. Setters
 * return this so calls chain, and the points setter appends rather than replaces. writeToParcel
 * and the Parcel constructor must keep the same field order, because the reader takes values
 * strictly by position. equals and hashCode cover every field, including the point list, so they
 * rely on PointOptions providing its own equality.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RouteManeuverOptions implements Parcelable {
    public enum Direction {
        STRAIGHT,
        LEFT,
        RIGHT,
        BEAR_LEFT,
        BEAR_RIGHT,
        FLOOR_CHANGE
    }

    int index;
    long floorId;
    double distance;
    boolean portalManeuver;
    boolean turnManeuver;
    float bearing;
    Direction direction;
    /**
     * Final and created here, so the list is never null; getPoints hands out this same list, and
     * changes made through it alter equals, hashCode and the parcel output.
     */
    final List<PointOptions> points = new ArrayList<>();

    public RouteManeuverOptions() {

    }

    public int getIndex() {
        return index;
    }

    public RouteManeuverOptions index(int index) {
        this.index = index;
        return this;
    }

    public long getFloorId() {
        return floorId;
    }

    public RouteManeuverOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public double getDistance() {
        return distance;
    }

    public RouteManeuverOptions distance(double distance) {
        this.distance = distance;
        return this;
    }

    public boolean isPortalManeuver() {
        return portalManeuver;
    }

    public RouteManeuverOptions portalManeuver(boolean portalManeuver) {
        this.portalManeuver = portalManeuver;
        return this;
    }

    public boolean isTurnManeuver() {
        return turnManeuver;
    }

    public RouteManeuverOptions turnManeuver(boolean turnManeuver) {
        this.turnManeuver = turnManeuver;
        return this;
    }

    public float bearing() {
        return bearing;
    }

    public RouteManeuverOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public Direction getDirection() {
        return direction;
    }

    public RouteManeuverOptions direction(Direction direction) {
        this.direction = direction;
        return this;
    }

    public List<PointOptions> getPoints() {
        return points;
    }

    /**
     * Appends to the existing points, so calling this twice with two points each leaves four; a
     * null collection throws from addAll.
     */
    public RouteManeuverOptions points(Collection<? extends PointOptions> points) {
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

        RouteManeuverOptions that = (RouteManeuverOptions) o;

        if (index != that.index) {
            return false;
        }
        if (floorId != that.floorId) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike the ==
        // operator used for the integer fields.
        if (Double.compare(that.distance, distance) != 0) {
            return false;
        }
        if (portalManeuver != that.portalManeuver) {
            return false;
        }
        if (turnManeuver != that.turnManeuver) {
            return false;
        }
        if (Float.compare(that.bearing, bearing) != 0) {
            return false;
        }
        if (direction != that.direction) {
            return false;
        }
        return points != null ? points.equals(that.points) : that.points == null;

    }

    @Override
    public int hashCode() {
        int result = index;
        // Folds the 64-bit id into 32 bits by XOR-ing the high half onto the low half. For
        // example, floorId 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, which casts to 3.
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        long temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (portalManeuver ? 1 : 0);
        result = 31 * result + (turnManeuver ? 1 : 0);
        // Because -0.0f != +0.0f is false, both zeros hash to 0 even though equals tells them
        // apart, which still keeps the hash contract of equal objects sharing a hash.
        result = 31 * result + (bearing != +0.0f ? Float.floatToIntBits(bearing) : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (points != null ? points.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RouteManeuverOptions{" +
                "index=" + index +
                ", distance=" + distance +
                ", portalManeuver=" + portalManeuver +
                ", turnManeuver=" + turnManeuver +
                ", bearing=" + bearing +
                ", direction=" + direction +
                ", points=" + points +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is index, floorId, distance, two flag bytes, bearing, direction and
        // points, and the Parcel constructor reads them back in exactly this order.
        dest.writeInt(index);
        dest.writeLong(floorId);
        dest.writeDouble(distance);
        dest.writeByte(portalManeuver ? (byte) 1 : 0);
        dest.writeByte(turnManeuver ? (byte) 1 : 0);
        dest.writeFloat(bearing);
        // Direction travels as its ordinal, so reordering or inserting enum constants changes the
        // meaning of parcels already written; a null direction travels as -1.
        dest.writeInt(direction != null ? direction.ordinal() : -1);
        dest.writeTypedList(points);
    }

    protected RouteManeuverOptions(Parcel in) {
        index = in.readInt();
        floorId = in.readLong();
        distance = in.readDouble();
        // Flags travel as one byte each, and only the value 1 reads back as true.
        portalManeuver = in.readByte() == 1;
        turnManeuver = in.readByte() == 1;
        bearing = in.readFloat();
        // -1 reads back as a null direction; any other ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        int directionOrdinal = in.readInt();
        direction = directionOrdinal != -1 ? Direction.values()[directionOrdinal] : null;
        // Points are read with PointOptions.CREATOR, so each element must have been written by
        // PointOptions.writeToParcel through writeTypedList.
        points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
    }

    public static final Parcelable.Creator<RouteManeuverOptions> CREATOR = new Parcelable.Creator<RouteManeuverOptions>() {
        @Override
        public RouteManeuverOptions createFromParcel(Parcel in) {
            return new RouteManeuverOptions(in);
        }

        @Override
        public RouteManeuverOptions[] newArray(int size) {
            return new RouteManeuverOptions[size];
        }
    };
}
