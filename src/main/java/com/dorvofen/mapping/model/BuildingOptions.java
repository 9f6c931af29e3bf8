/*
 * Collects a building's data through chained setters that each change and return the same
 * instance, then reports through areComplete whether enough has been set to build from. The floor
 * setter appends one floor, while floors replaces the whole list's contents. The getters return
 * the stored list and map themselves, so changes made through them show up in this object. The
 * object also writes itself to an Android Parcel and reads itself back. The POI type map is not
 * written, so a restored instance starts with an empty map.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Building data required for setup and usage of a Building.
 *
 * The required fields are checked for via {@link #areComplete()}. This class also behaves much like a builder where
 * it can accumulate data before a building is created from it.
 */
public class BuildingOptions implements Parcelable {
    /** The name of the Building */
    private String name;
    /** The id of the building */
    private long id = -1;
    /** The street address of the building */
    private String streetAddress;
    /** The GUID of the venue */
    private String venueGuid;
    /** The initial floor of the building to display */
    private long initialFloor = 1;
    /** The location of the building */
    private LatLng location;
    /** The floors of the building */
    private List<FloorOptions> floors = new ArrayList<>();
    /** The POI types for the building */
    private Map<Long, PoiType> types = new HashMap<>();

    /**
     * Leaves id at -1 and the floor list empty, so areComplete stays false until name, id,
     * location, venue GUID and at least one floor have been set.
     */
    public BuildingOptions() {

    }

    public BuildingOptions name(String name) {
        this.name = name;
        return this;
    }

    public BuildingOptions id(long id) {
        this.id = id;
        return this;
    }

    /**
     * Keeps the caller's map reference rather than copying it. Nothing rejects null here.
     */
    public BuildingOptions types(Map<Long, PoiType> types) {
        this.types = types;
        return this;
    }

    public BuildingOptions initialFloor(long initialFloor) {
        this.initialFloor = initialFloor;
        return this;
    }

    /**
     * Appends without checking for duplicates, so adding the same floor twice stores it twice.
     */
    public BuildingOptions floor(FloorOptions floor) {
        this.floors.add(floor);
        return this;
    }

    /**
     * Clears first, so the result holds exactly the given floors in their iteration order.
     */
    public BuildingOptions floors(Collection<FloorOptions> floors) {
        this.floors.clear();
        this.floors.addAll(floors);
        return this;
    }

    public BuildingOptions location(LatLng location) {
        this.location = location;
        return this;
    }

    public BuildingOptions streetAddress(String address) {
        this.streetAddress = address;
        return this;
    }

    public BuildingOptions venueGuid(String venueGuid) {
        this.venueGuid = venueGuid;
        return this;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getVenueGuid() {
        return venueGuid;
    }

    public long getInitialFloor() {
        return initialFloor;
    }

    public LatLng getLocation() {
        return location;
    }

    public List<FloorOptions> getFloors() {
        return floors;
    }

    public Map<Long, PoiType> getTypes() {
        return types;
    }

    /**
     * Uses -1 as the unset id because that is the field's initial value. Initial floor and street
     * address are not required, so options with every required field set but no floors still
     * return false.
     */
    public boolean areComplete() {
        return name != null && id != -1 && location != null
                && floors != null && floors.size() > 0 && venueGuid != null;
    }


    /**
     * Compares the same seven fields that hashCode combines. The POI type map is left out, so two
     * options that differ only in their types are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BuildingOptions that = (BuildingOptions) o;

        if (id != that.id) return false;
        if (initialFloor != that.initialFloor) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (streetAddress != null ? !streetAddress.equals(that.streetAddress) : that.streetAddress != null)
            return false;
        if (venueGuid != null ? !venueGuid.equals(that.venueGuid) : that.venueGuid != null)
            return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return !(floors != null ? !floors.equals(that.floors) : that.floors != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Folds the 64-bit id into an int by XOR-ing its high and low 32 bits, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (streetAddress != null ? streetAddress.hashCode() : 0);
        result = 31 * result + (venueGuid != null ? venueGuid.hashCode() : 0);
        result = 31 * result + (int) (initialFloor ^ (initialFloor >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (floors != null ? floors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BuildingOptions{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", streetAddress='" + streetAddress + '\'' +
                ", venueGuid='" + venueGuid + '\'' +
                ", initialFloor=" + initialFloor +
                ", location=" + location +
                ", floors=" + floors +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added, removed or
     * moved on one side must be changed on the other too.
     */
    protected BuildingOptions(Parcel in) {
        name = in.readString();
        id = in.readLong();
        streetAddress = in.readString();
        venueGuid = in.readString();
        initialFloor = in.readLong();
        location = (LatLng) in.readValue(LatLng.class.getClassLoader());
        // A marker byte of 0x01 means a list follows. Any other value restores floors as null
        // rather than empty, which matches what was written.
        if (in.readByte() == 0x01) {
            floors = new ArrayList<FloorOptions>();
            in.readList(floors, FloorOptions.class.getClassLoader());
        } else {
            floors = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeString(streetAddress);
        dest.writeString(venueGuid);
        dest.writeLong(initialFloor);
        dest.writeValue(location);
        // Writes the marker byte before the list so that the reader can tell a null list apart
        // from an empty one.
        if (floors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(floors);
        }
    }

    /**
     * Used by Parcel to rebuild instances through the protected Parcel constructor and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<BuildingOptions> CREATOR = new Parcelable.Creator<BuildingOptions>() {
        @Override
        public BuildingOptions createFromParcel(Parcel in) {
            return new BuildingOptions(in);
        }

        @Override
        public BuildingOptions[] newArray(int size) {
            return new BuildingOptions[size];
        }
    };
}
