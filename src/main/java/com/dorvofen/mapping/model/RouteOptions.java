/*
 * Collects everything needed to build a Route: its id, start and end point ids, an accessibility
 * flag, and lists of point, maneuver and step options. It is filled through chained setters and
 * read through getters, and Route reads it once in its constructor to create the map objects. The
 * three list setters append to lists created here, so those lists are never null. The whole tree,
 * nested maneuver and step options included, can be written to and rebuilt from a Parcel. equals
 * and hashCode compare the nested lists element by element.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the various options for a {@link com.dorvofen.mapping.model.Route}.
 */
public class RouteOptions implements Parcelable {
    long id;
    long startPointId;
    long endPointId;
    boolean isAccessible;
    final List<PointOptions> points = new ArrayList<>();
    final List<RouteManeuverOptions> maneuvers = new ArrayList<>();
    final List<RouteStepOptions> steps = new ArrayList<>();

    public RouteOptions() {

    }

    public RouteOptions id(long id) {
        this.id = id;
        return this;
    }

    public RouteOptions startPointId(long startPointId) {
        this.startPointId = startPointId;
        return this;
    }

    public RouteOptions endPointId(long endPointId) {
        this.endPointId = endPointId;
        return this;
    }

    /**
     * Overloads the isAccessible() getter by parameter. The setter stores the flag and returns
     * this, while the getter returns the flag.
     */
    public RouteOptions isAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
        return this;
    }

    /**
     * Adds to any points already present rather than replacing them; maneuvers and steps below
     * behave the same way.
     */
    public RouteOptions points(List<PointOptions> points) {
        this.points.addAll(points);
        return this;
    }

    public RouteOptions maneuvers(List<RouteManeuverOptions> maneuvers) {
        this.maneuvers.addAll(maneuvers);
        return this;
    }

    public RouteOptions steps(List<RouteStepOptions> steps) {
        this.steps.addAll(steps);
        return this;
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

    /**
     * Returns the live list, not a copy, so edits made after a Route is built from these options
     * do not reach that Route, which copied the entries into its own lists.
     */
    public List<PointOptions> getPoints() {
        return points;
    }

    public List<RouteManeuverOptions> getManeuvers() {
        return maneuvers;
    }

    public List<RouteStepOptions> getSteps() {
        return steps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RouteOptions that = (RouteOptions) o;

        if (id != that.id) {
            return false;
        }
        if (startPointId != that.startPointId) {
            return false;
        }
        if (endPointId != that.endPointId) {
            return false;
        }
        if (isAccessible != that.isAccessible) {
            return false;
        }
        // List.equals requires the same elements in the same order, so the same points in a
        // different order make two options unequal.
        if (!points.equals(that.points)) {
            return false;
        }
        if (!maneuvers.equals(that.maneuvers)) {
            return false;
        }
        return steps.equals(that.steps);
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its two 32-bit halves, and every later field is
        // mixed in with the multiplier 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (startPointId ^ (startPointId >>> 32));
        result = 31 * result + (int) (endPointId ^ (endPointId >>> 32));
        result = 31 * result + (isAccessible ? 1 : 0);
        result = 31 * result + points.hashCode();
        result = 31 * result + maneuvers.hashCode();
        result = 31 * result + steps.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RouteOptions{" +
                "id=" + id +
                ", startPointId=" + startPointId +
                ", endPointId=" + endPointId +
                ", isAccessible=" + isAccessible +
                ", points=" + points +
                ", maneuvers=" + maneuvers +
                ", steps=" + steps +
                '}';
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
        dest.writeByte(isAccessible ? (byte) 1 : 0);
        // writeTypedList calls each element's own writeToParcel, so the maneuver and step formats
        // are nested inside this parcel, and any change to them changes this layout too.
        dest.writeTypedList(points);
        dest.writeTypedList(maneuvers);
        dest.writeTypedList(steps);
    }

    protected RouteOptions(Parcel in) {
        id = in.readLong();
        startPointId = in.readLong();
        endPointId = in.readLong();
        isAccessible = in.readByte() == 1;
        // The lists must be read in the order they were written (points, maneuvers, steps), each
        // with its element type's CREATOR.
        points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
        maneuvers.addAll(in.createTypedArrayList(RouteManeuverOptions.CREATOR));
        steps.addAll(in.createTypedArrayList(RouteStepOptions.CREATOR));
    }

    public static final Creator<RouteOptions> CREATOR = new Creator<RouteOptions>() {
        @Override
        public RouteOptions createFromParcel(Parcel in) {
            return new RouteOptions(in);
        }

        @Override
        public RouteOptions[] newArray(int size) {
            return new RouteOptions[size];
        }
    };
}
