/*
 * A building with an id, name, coordinates, street address and an ordered list of floors. Lookups
 * search that list linearly by floor id, sort orders it by floor level and each floor's resources,
 * and nullifyImages clears the pictures of every floor resource. compareDateTo walks the floors
 * pairwise, delegating to PwFloor.compareDateTo, to tell whether this copy holds newer data than
 * another. The building and its floors travel through a Parcel as one tree.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.ParcelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PwBuilding implements Parcelable {
    private long id;
    private String name;
    private ArrayList<PwFloor> floors;
    private float latitude;
    private float longitude;
    private String streetAddress;

    /**
     * Asserts only run with assertions enabled; latitude must lie in [-90, 90], longitude in
     * [-180, 180], and the street address must be non-empty.
     */
    public PwBuilding(long id, String name, float latitude, float longitude, String streetAddress) {
        assert name != null;
        assert (latitude >= -90.0 && latitude <= 90.0);
        assert (longitude >= -180.0 && longitude <= 180.0);
        assert (streetAddress != null && streetAddress.length() > 0);

        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.streetAddress = streetAddress;

        // Starts with an empty, mutable floor list so getFloors and the search methods work before
        // any floors are added.
        floors = new ArrayList<>();
    }

    PwBuilding(Parcel source) {
        // Java evaluates constructor arguments left to right, so the reads happen in the same
        // order writeToParcel writes id, name, latitude, longitude and address.
        this(source.readLong(), ParcelUtils.readString(source), source.readFloat(), source.readFloat(),
                ParcelUtils.readString(source));

        Parcelable[] arr = source.readParcelableArray(PwFloor.class.getClassLoader());
        if (arr != null) {
            // Arrays.copyOf with PwFloor[].class turns the generic Parcelable[] into a typed
            // array, and copying it into a new ArrayList gives a resizable list rather than the
            // fixed-size view Arrays.asList returns.
            PwFloor[] convertedArr = Arrays.copyOf(arr, arr.length, PwFloor[].class);
            floors = new ArrayList<>(Arrays.asList(convertedArr));
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this building's floors.
     */
    public ArrayList<PwFloor> getFloors() {
        return floors;
    }

    /**
     * Find the PwFloor object by linear searching through the list of floors
     *
     * @param floorId The floorId that is being searched for
     * @return PwFLoor object with the floorId, null otherwise
     */
    public PwFloor findFloorById(long floorId) {
        if (floors == null || floors.isEmpty()) {
            return null;
        }

        // When two floors share an id, the first one in list order wins.
        for (PwFloor floor : floors) {
            if (floor.getId() == floorId) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Find the PwFloor index by linear searching through the list of floors
     *
     * @param floorId The floorId that is being searched for
     * @return PwFLoor index with the floorId, -1 otherwise
     */
    public int findFloorIndexById(long floorId) {
        if (floors == null || floors.isEmpty()) {
            return -1;
        }

        int size = floors.size();
        for (int i = 0; i < size; i++) {
            // The index refers to the current list order, which changes after sort.
            if (floors.get(i).getId() == floorId) {
                return i;
            }
        }
        return -1;
    }

    // region Parcelable Overrides
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PwBuilding> CREATOR = new Parcelable.Creator<PwBuilding>() {
        @Override
        public PwBuilding createFromParcel(Parcel source) {
            return new PwBuilding(source);
        }

        @Override
        public PwBuilding[] newArray(int size) {
            return new PwBuilding[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils.writeString(dest, name);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        ParcelUtils.writeString(dest, streetAddress);

        // Floors go out as a Parcelable array after the scalar fields, matching where the Parcel
        // constructor reads them.
        dest.writeParcelableArray(floors.toArray(new PwFloor[floors.size()]), flags);
    }
    // endregion

    /**
     * Nullify all the image references from the map object.
     */

    public void nullifyImages() {
        if (floors == null) {
            return;
        }

        for (PwFloor floor : floors) {
            floor.nullifyImages();
        }
    }


    /**
     * Returns 1 when this building is newer or its floor list differs in size, -1 when at least
     * one floor is older and none is newer, and 0 otherwise; a null floor list ranks below any
     * non-null one.
     */
    public int compareDateTo(PwBuilding other) {

        // this.floors == null, other.floors != null
        if (floors == null && other.floors != null) {
            return -1;
        }

        // this.floors == null, other.floors == null
        if (floors == null) {
            return 0;
        }

        // this.floors != null, other.floors == null
        if (other.floors == null) {
            return 1;
        }

        int thisSize = floors.size();
        int otherSize = other.floors.size();

        // check if list sizes match
        if (thisSize != otherSize) {
            return 1;
        }


        // compare floors pairwise by position
        int finalCheck = 0;
        // With three floor pairs returning 0, -1, 0 the result is -1; with pairs returning -1 then
        // 1 the loop returns 1 at the second pair, since any 1 returns at once.
        for (int i = 0; i < thisSize; i++) {
            PwFloor thisFloor = floors.get(i);
            PwFloor otherFloor = other.floors.get(i);

            int check = thisFloor.compareDateTo(otherFloor);
            if (check == 1) {
                return 1;
            }

            if (check == -1) {
                finalCheck = -1;
            }
        }

        return finalCheck;
    }

    /**
     * Sort the floors by level and the resources of each floor
     */
    public void sort() {
        // Any NullPointerException, such as one from a floor whose resource list is null, ends the
        // sorting at that point and is ignored, leaving whatever was already sorted in place.
        try {
            // Orders floors by level through PwFloor.compareTo; floors on the same level keep
            // their relative order because Collections.sort is stable.
            Collections.sort(floors);
            for (PwFloor floor : floors) {
                Collections.sort(floor.getResources());
            }
        } catch (NullPointerException ex) {
            // do nothing
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        PwBuilding pwBuilding = (PwBuilding) o;

        if (id != pwBuilding.id) { return false; }
        if (Float.compare(pwBuilding.latitude, latitude) != 0) { return false; }
        if (Float.compare(pwBuilding.longitude, longitude) != 0) { return false; }
        if (floors != null ? !floors.equals(pwBuilding.floors) : pwBuilding.floors != null) { return false; }
        if (name != null ? !name.equals(pwBuilding.name) : pwBuilding.name != null) { return false; }
        if (streetAddress != null ?
                !streetAddress.equals(pwBuilding.streetAddress) :
                pwBuilding.streetAddress != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (floors != null ? floors.hashCode() : 0);
        result = 31 * result + (latitude != +0.0f ? Float.floatToIntBits(latitude) : 0);
        result = 31 * result + (longitude != +0.0f ? Float.floatToIntBits(longitude) : 0);
        result = 31 * result + (streetAddress != null ? streetAddress.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Map{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", floors=" + floors +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", streetAddress='" + streetAddress + '\'' +
                "} " + super.toString();
    }
}
