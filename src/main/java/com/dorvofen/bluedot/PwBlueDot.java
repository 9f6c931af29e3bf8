package com.dorvofen.bluedot;

import android.graphics.PointF;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.ParcelUtils;
import com.dorvofen.mapping.model.Entity;

import java.util.Date;

/**
 * An object that represents a phone on a map. A {@link PwBlueDot} has a unique MAC address, an
 * updated date and location on a map.
 *
 */
public class PwBlueDot extends Entity implements Parcelable {

	/**
	 * Number of miliseconds in one minute.
	 */
	public static final int ONE_MINUTE = 60 * 1000;
	/**
	 * The accuracy of the location an object has.
	 */
	public static final float ACCURACY = 3.5052F;
	private long buildingId;
	private int level;
	private String macAddress;
	private Date updatedAt;
	private LatLng location;

	/**
	 * Create a PwBlueDot object.
	 */
	private PwBlueDot() {
		super();
	}

	public PwBlueDot(long updatedAt) {
		this();
		this.updatedAt = new Date(updatedAt);
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, after the Entity fields
	 * read by the superclass.
	 */
	public PwBlueDot(Parcel source) {
		super(source);
		buildingId = source.readLong();
		level = source.readInt();
		macAddress = ParcelUtils.readString(source);
		// The timestamp is restored as epoch milliseconds, so updatedAt is never null after
		// unparcelling.
		updatedAt = new Date(source.readLong());
		location = source.readParcelable(LatLng.class.getClassLoader());
	}

	/**
	 * Returns the id of the building an object has.
	 *
	 * @return the building id.
	 */
	public long getBuildingId() {
		return buildingId;
	}

	/**
	 * The buildingId of the building an object has.
	 *
	 *
	 * @param buildingId building identifier.
	 */
	public void setBuildingId(long buildingId) {
		this.buildingId = buildingId;
	}

	/**
	 * Returns the level the object is on.
	 *
	 * @return level
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * Sets the level the object is on.
	 *
	 * @param level the level.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Returns the MAC address of the phone.
	 *
	 * @return the MAC address.
	 */
	public String getMACAddress() {
		return macAddress;
	}

	/**
	 * Sets the MAC address of the phone.
	 *
	 * @param macAddress MAC address.
	 */
	public void setMACAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Returns the time the object was last updated.
	 *
	 * @return the updatd date.
	 */
	public Date getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Returns the location of the object.
	 *
	 * @return the location.
	 */
	public LatLng getLocation() {
		return location;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(buildingId);
		dest.writeInt(level);
		ParcelUtils.writeString(dest, macAddress);
		// updatedAt must be set here, or this throws; only the long constructor and the Parcel
		// constructor assign it.
		dest.writeLong(updatedAt.getTime());
		// The location written here is whatever was stored in the field; setCoordinates changes
		// the inherited coordinates, not this field.
		dest.writeParcelable(location, flags);
	}

	public static final Parcelable.Creator<PwBlueDot> CREATOR = new Parcelable.Creator<PwBlueDot>() {
		// Delegates to the Parcel constructor so reading stays in one place.
		public PwBlueDot createFromParcel(Parcel source) {
			return new PwBlueDot(source);
		}

		public PwBlueDot[] newArray(int size) {
			return new PwBlueDot[size];
		}
	};

	/**
	 * Checks to see if at object is old.
	 *
	 * @return true if the object was last updated more than one minute ago.
	 */
	public boolean isOld() {
		Date now = new Date();
		// Comparing epoch milliseconds ignores time zones; a future updatedAt gives a negative
		// difference and counts as not old.
		long diff = now.getTime() - updatedAt.getTime();
		// Exactly one minute counts as fresh; the object is old only beyond 60000 ms.
		return diff > ONE_MINUTE;
	}

	/**
	 * Sets the coordinate of the object given a GPS location and floor level.
	 * @param location the GPS location.
	 * @param floorLevel the floor level.
	 */
	public void setCoordinates(Location location, int floorLevel) {
		// The conversion is done before the inherited setter runs, so an unmatched level stores
		// NaN or infinite coordinates.
		PointF coordinate = mseCoordinateForGPSLocation(location, floorLevel);
		setCoordinates(coordinate.x, coordinate.y);
	}

	/**
	 * Takes in a GPS location and returns the represented MSE coordinates.
	 *
	 * @param location the GPS location.
	 * @param floorLevel the floor level.
	 * @return the MSE coordinate.
	 */
	public static PointF mseCoordinateForGPSLocation(Location location, int floorLevel) {
		Location upperLevelReferenceLocation = new Location("gps");
		upperLevelReferenceLocation.setLatitude(33.773681640625f);
		upperLevelReferenceLocation.setLongitude(-84.32725524902344f);
		PointF upperLevelReferenceMSEPoint = new PointF(52.4f, 111.1f);

		PointF entryLevelReferenceLocation = new PointF(47.1f, 99.9f);

		PointF lowerLevelReferenceLocation = new PointF(47.7f, 98f);

		Location referenceLocation = new Location("gps");
		PointF referenceMSEPoint = new PointF(0,0);
		// Only levels 0 to 2 are matched; any other level keeps the empty reference location and
		// the 0,0 point, so the scales below divide by zero and the result is NaN or infinite.
		switch (floorLevel) {
			case 0:
				// All three levels share one GPS reference and differ only in their MSE reference
				// point.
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
		// Latitude is scaled onto x and longitude onto y.
		double latitudeScale = referenceMSEPoint.x / referenceLocation.getLatitude();
		double longitudeScale = referenceMSEPoint.y / referenceLocation.getLongitude();
		// Each axis is scaled linearly with no origin offset, so a GPS position equal to the
		// reference location maps exactly onto the level's reference MSE point (e.g. level 2 gives
		// 52.4, 111.1).
		return new PointF((float) (location.getLatitude() * latitudeScale), (float) (location.getLongitude() * longitudeScale));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Inherited Entity state must match as well, and hashCode starts from super.hashCode to
		// stay consistent with this.
		if (!super.equals(o)) {
			return false;
		}

		PwBlueDot pwBlueDot = (PwBlueDot) o;

		if (buildingId != pwBlueDot.buildingId) {
			return false;
		}
		if (level != pwBlueDot.level) {
			return false;
		}
		if (location != null ? !location.equals(pwBlueDot.location) : pwBlueDot.location != null) {
			return false;
		}
		if (macAddress != null ? !macAddress.equals(pwBlueDot.macAddress)
				: pwBlueDot.macAddress != null) {
			return false;
		}
		if (updatedAt != null ? !updatedAt.equals(pwBlueDot.updatedAt) : pwBlueDot.updatedAt != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the upper and lower 32 bits of the long id into one int.
		result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
		result = 31 * result + level;
		result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
		result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
		result = 31 * result + (location != null ? location.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "PwBlueDot{" +
				"buildingId=" + buildingId +
				", level=" + level +
				", macAddress='" + macAddress + '\'' +
				", updatedAt=" + updatedAt +
				", location=" + location +
				'}';
	}
}
