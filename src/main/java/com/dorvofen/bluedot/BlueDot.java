/*
 * Holds one user position fix for a building: building id, level, a MAC address string (hashed
 * when LocationManager sets it) and an update time, layered on the inherited Entity state.
 * Instances travel between components as Parcels. The superclass fields are written first and this
 * class's fields are appended in a fixed order that the Parcel constructor reads back. isOld
 * compares the update time with the current clock. The Location-based setCoordinates turns a
 * latitude/longitude pair into map coordinates through a per-floor linear scale, then stores them
 * through the inherited coordinate setter.
 */
package com.dorvofen.bluedot;

import android.graphics.PointF;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.ParcelUtils;
import com.dorvofen.mapping.model.Entity;

import java.util.Date;

/**
 * A BlueDot contains data used to place the current user location on the map.
 */
public class BlueDot extends Entity implements Parcelable {
    private long buildingId;

    private int level;

    private String macAddress;

    private Date updatedAt;

    /**
     * Staleness threshold in milliseconds (60,000), used by isOld.
     */
    public static final int ONE_MINUTE = 1000 * 60;

    private BlueDot() {

    }

    /**
     * The only public way to build a fresh dot. updatedAt is epoch milliseconds, for example a
     * Location's getTime(), and it must be set here because writeToParcel reads it
     * unconditionally. Building id, level and MAC stay at 0, 0 and null until their setters are
     * called.
     */
    public BlueDot(long updatedAt) {
        this();
        this.updatedAt = new Date(updatedAt);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them, after the superclass has
     * consumed its own; reordering either side shifts every later value.
     */
    public BlueDot(Parcel source) {
        super(source);
        buildingId = source.readLong();
        level = source.readInt();
        macAddress = ParcelUtils.readString(source);
        updatedAt = new Date(source.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<BlueDot> CREATOR = new Creator<BlueDot>() {
        @Override
        public BlueDot createFromParcel(Parcel source) {
            return new BlueDot(source);
        }

        @Override
        public BlueDot[] newArray(int size) {
            return new BlueDot[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeLong(buildingId);
        dest.writeInt(level);
        ParcelUtils.writeString(dest, macAddress);
        // updatedAt is stored as epoch milliseconds and rebuilt as a new Date on read, so it must
        // be non-null here.
        dest.writeLong(updatedAt.getTime());
    }

    public long getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(long buildingId) {
        this.buildingId = buildingId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMACAddress() {
        return macAddress;
    }

    public void setMACAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Checks to see if a blue dot is too old to be found.
     *
     * @return True if blue dot is old.
     */
    public boolean isOld() {
        // Example: a dot updated 61,000 ms ago gives diff 61,000 > 60,000, so it is old; at
        // exactly 60,000 ms it is not. A timestamp in the future gives a negative diff and counts
        // as fresh.
        Date now = new Date();
        long diff = now.getTime() - updatedAt.getTime();
        if (diff > ONE_MINUTE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // BlueDot.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        BlueDot blueDot = (BlueDot) o;

        if (buildingId != blueDot.buildingId)
            return false;
        if (level != blueDot.level)
            return false;
        if (macAddress != null ? !macAddress.equals(blueDot.macAddress)
                : blueDot.macAddress != null)
            return false;
        if (updatedAt != null ? !updatedAt.equals(blueDot.updatedAt)
                : blueDot.updatedAt != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into 32 bits by xor-ing its high and low halves. hashCode uses the
        // same fields as equals, so equal dots hash alike.
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + level;
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }

	@Override
	public String toString() {
		return "BlueDot{" +
		"buildingId=" + buildingId +
		", level=" + level +
		", macAddress='" + macAddress + '\'' +
		", updatedAt=" + updatedAt +
		"} " + super.toString();
	}

/**
     * Sets BlueDot coordinates from Location object.
     *
     * @param location The current user location provided by Qualcomm SDK.
     * @param floor The current floor level of the User.
     */
    public void setCoordinates(Location location, int floor) {
        // Converts with the given floor's scale, then stores the result through the inherited
        // two-float setter.
        PointF coords = mseCoordinateForGPSLocation(location, floor);
        setCoordinates(coords.x, coords.y);
    }

    /**
     * Scales each axis by reference x over reference latitude and reference y over reference
     * longitude; no offset is applied, so latitude 0 maps to x 0. Example on floor 1: xRatio =
     * 47.1 / 33.773681640625 ≈ 1.3946, so the reference latitude itself maps back to x ≈ 47.1.
     */
    public static PointF mseCoordinateForGPSLocation(Location location, int floorLevel) {
        Location upperLevelReferenceLocation = new Location("gps");
        upperLevelReferenceLocation.setLatitude(33.773681640625);
        upperLevelReferenceLocation.setLongitude(-84.32725524902344);

        PointF upperLevelReferenceMSEPoint = new PointF(52.4f,111.1f);
        PointF entryLevelReferenceLocation = new PointF(47.1f,99.9f);
        PointF lowerLevelReferenceLocation = new PointF(47.7f,98.0f);

        Location referenceLocation  = new Location("gps");
        PointF referenceMSEPoint = new PointF(0, 0);

        // Only floors 0, 1 and 2 choose a reference map point. All three share the same reference
        // latitude and longitude and differ only in the map point.
        switch (floorLevel){
            case 0:
                referenceLocation = upperLevelReferenceLocation;
                referenceMSEPoint = lowerLevelReferenceLocation;
                break;
            case 1:
                referenceLocation = upperLevelReferenceLocation;
                referenceMSEPoint = entryLevelReferenceLocation;
                break;
            case 2:
                referenceLocation = upperLevelReferenceLocation;
                referenceMSEPoint = upperLevelReferenceMSEPoint;
                break;
        }

        final double xRatio = referenceMSEPoint.x / referenceLocation.getLatitude();
        final double yRatio = referenceMSEPoint.y / referenceLocation.getLongitude();

        // x is derived from latitude and y from longitude, each by its own ratio.
        return new PointF((float)(location.getLatitude() * xRatio), (float)(location.getLongitude() * yRatio));
    }

}
