/*
 * A floor of a building, with a level, name, list of resources, a coordinate space and a
 * last-update time. compareTo orders floors by level alone, which PwBuilding.sort relies on, while
 * compareDateTo compares update times and then resources pairwise to decide which copy is newer.
 * When they are not set, the coordinate space is derived lazily from width and height, and the
 * last-update time from updatedAt. A floor and its resources cross a Parcel together, in a fixed
 * field order.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.ParcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PwFloor implements Parcelable, Comparable<PwFloor> {
    private final long id;
    private long buildingId;
    private final int level;
    private final String name;
    private ArrayList<PwFloorResource> resources;
    private PwCoordinateSpace coordinateSpace;
    private float width;
    private float height;
    private long lastUpdated;
    private Date updatedAt;


    /**
     * buildingId, width and height are not set here and stay 0 unless the Parcel constructor fills
     * them.
     */
    public PwFloor(long id, int level, String name, PwCoordinateSpace coordinateSpace, long lastUpdated) {
        assert (name != null);
        assert (coordinateSpace != null);

        this.id = id;
        this.level = level;
        this.name = name;

        resources = new ArrayList<>(3);
        this.coordinateSpace = coordinateSpace;
        this.lastUpdated = lastUpdated;
    }

    PwFloor(Parcel source) {
        // Arguments are read left to right in the order writeToParcel writes id, level, name,
        // coordinate space and last-update time; the remaining fields follow.
        this(source.readLong(), source.readInt(), ParcelUtils.readString(source),
                source.readParcelable(PwCoordinateSpace.class.getClassLoader()),
                source.readLong());

        buildingId = source.readLong();
        width = source.readFloat();
        height = source.readFloat();

        // A null array leaves the empty list the main constructor made; otherwise the typed copy
        // replaces it with a resizable list.
        Parcelable[] arr = source.readParcelableArray(PwFloorResource.class.getClassLoader());
        if (arr != null) {
            PwFloorResource[] convertedArr = Arrays.copyOf(arr, arr.length, PwFloorResource[].class);
            resources = new ArrayList<>(Arrays.asList(convertedArr));
        }
    }

    public long getId() {
        return id;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PwFloorResource> getResources() {
        return resources;
    }

    public PwCoordinateSpace getCoordinateSpace() {
        if (coordinateSpace == null) {
            // Built from width and height only when none was supplied; the object is then cached
            // and returned, so callers' changes to its image size and scale persist.
            coordinateSpace = new PwCoordinateSpace(width, height);
        }
        return coordinateSpace;
    }

    long getLastUpdated() {
        // A zero time counts as unset: it is replaced by updatedAt's milliseconds since the epoch
        // and cached. If both are unset it stays 0.
        if (lastUpdated == 0 && updatedAt != null) {
            lastUpdated = updatedAt.getTime();
        }
        return lastUpdated;
    }

    // region Parcelable Overrides
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwFloor> CREATOR = new Parcelable.Creator<PwFloor>() {
        @Override
        public PwFloor createFromParcel(Parcel source) {
            return new PwFloor(source);
        }

        @Override
        public PwFloor[] newArray(int size) {
            return new PwFloor[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(level);
        ParcelUtils.writeString(dest, name);
        // Uses the getters so the lazily derived space and time are written, never a null space,
        // and never a 0 time while updatedAt is set.
        dest.writeParcelable(getCoordinateSpace(), flags);
        dest.writeLong(getLastUpdated());
        dest.writeLong(buildingId);
        dest.writeFloat(width);
        dest.writeFloat(height);

        dest.writeParcelableArray(resources.toArray(new PwFloorResource[resources.size()]), flags);
    }
    // endregion

    /**
     * Nullify all the image references from the floor object.
     */
    public void nullifyImages() {
        if (resources == null) {
            return;
        }

        for (PwFloorResource resource : resources) {
            // Clears each resource's picture while keeping the resources in the list.
            resource.setPicture(null);
        }
    }


    /**
     * Returns 1 when this floor was updated later, its resource list differs in size, or any
     * resource pair returns 1. Returns -1 when it was updated earlier, or when some resource is
     * older and none is newer. Returns 0 otherwise, and a null resource list ranks below any
     * non-null one.
     */
    public int compareDateTo(PwFloor other) {

        // this.resources == null, other.resources != null
        if (resources == null && other.resources != null) {
            return -1;
        }

        // this.resources == null, other.resources == null
        if (resources == null) {
            return 0;
        }

        // this.resources != null, other.resources == null
        if (other.resources == null) {
            return 1;
        }

        // compare last update times
        if (getLastUpdated() > other.getLastUpdated()) {
            return 1;
        }

        // compare last update times
        if (getLastUpdated() < other.getLastUpdated()) {
            return -1;
        }

        int thisSize = resources.size();
        int otherSize = other.resources.size();

        // check if list sizes match
        if (thisSize != otherSize) {
            return 1;
        }

        // compare resources pairwise by position
        int finalCheck = 0;
        // With equal times and three resource pairs returning 0, -1, 0 the result is -1; a 1 at
        // any pair returns immediately.
        for (int i = 0; i < thisSize; i++) {
            PwFloorResource thisResource = resources.get(i);
            PwFloorResource otherResource = other.resources.get(i);

            int check = thisResource.compareDateTo(otherResource);
            if (check == 1) {
                return 1;
            }

            if (check == -1) {
                finalCheck = -1;
            }
        }

        return finalCheck;
    }

    @Override
    public int compareTo(PwFloor o) {
        // A null argument ranks below this floor. Two floors on the same level compare as 0 even
        // when equals says they differ.
        if (o == null) {
            return 1;
        }

        if (getLevel() < o.getLevel()) {
            return -1;
        } else if (getLevel() == o.getLevel()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        PwFloor floor = (PwFloor) o;

        if (buildingId != floor.buildingId) { return false; }
        if (Float.compare(floor.height, height) != 0) { return false; }
        if (id != floor.id) { return false; }
        // Compares the raw field; the updatedAt fallback in getLastUpdated is not applied here.
        if (lastUpdated != floor.lastUpdated) { return false; }
        if (level != floor.level) { return false; }
        if (Float.compare(floor.width, width) != 0) { return false; }
        if (coordinateSpace != null ?
                !coordinateSpace.equals(floor.coordinateSpace) :
                floor.coordinateSpace != null) {
            return false;
        }
        if (name != null ? !name.equals(floor.name) : floor.name != null) { return false; }
        if (resources != null ? !resources.equals(floor.resources) : floor.resources != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + level;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (resources != null ? resources.hashCode() : 0);
        result = 31 * result + (coordinateSpace != null ? coordinateSpace.hashCode() : 0);
        // As in the other classes, -0.0f and 0.0f both hash to 0 because the != test treats them
        // as equal.
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "PwFloor{" +
                "id=" + id +
                ", buildingId=" + buildingId +
                ", level=" + level +
                ", name='" + name + '\'' +
                ", resources=" + resources +
                ", coordinateSpace=" + coordinateSpace +
                ", width=" + width +
                ", height=" + height +
                ", lastUpdated=" + lastUpdated +
                ", updatedAt=" + updatedAt +
                "} " + super.toString();
    }
}
