/*
 * Holds the data for one point of interest; a Point copies its fields from it. Chained setters
 * each assign one field and return this, and getters read the fields back. equals and hashCode
 * cover every field. Parcelable support lets it travel in a Bundle or Intent: writeToParcel writes
 * the fields in a fixed sequence, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same sequence.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * POI options object.
 *
 */
public class PointOptions implements Parcelable {
    /**
     * Like every other field, id takes part in equals and hashCode, so two options with the same
     * id but different names are not equal.
     */
    private long id;
    private long floorId;
    private long buildingId;
    private String description;
    private String name;
    /**
     * Stored as a whole number here. Point widens it to a float and uses it as the zoom threshold
     * for showing a marker, where 0 or less means always shown.
     */
    private long zoomLevel;
    private long maxZoomLevel;
    /**
     * When this is above 0 and no custom icon URL is set, Point builds an icon URL from this id.
     */
    private long poiType;
    private String category;
    private boolean isActive;
    private String imageUrl;
    private boolean isExit;
    private boolean isAccessible;
    private String portalId;
    private long level;
    private String annotation;
    private String iconUrl;
    /**
     * When this is non-empty, Point downloads this image as the marker icon instead of deriving a
     * URL from poiType.
     */
    private String customIconImageUrl;
    /**
     * The setter stores the caller's map by reference, so changing that map later changes these
     * options and their hash.
     */
    private Map<String, String> metaData;
    private float iconScale;
    private LatLng location;

    /**
     * Every field starts at the Java default: 0, false or null.
     */
    public PointOptions() {
    }

    public long getId() {
        return id;
    }

    public long getFloorId() {
        return floorId;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public long getZoomLevel() {
        return zoomLevel;
    }

    public long getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public long getPoiType() {
        return poiType;
    }

    public String getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isExit() {
        return isExit;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getPortalId() {
        return portalId;
    }

    public long getLevel() {
        return level;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCustomIconImageUrl() {
        return customIconImageUrl;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public float getIconScale() {
        return iconScale;
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * Each setter returns this so calls chain, for example new
     * PointOptions().id(7).name("Lobby").zoomLevel(2); fields that are never set keep their
     * defaults.
     */
    public PointOptions id(long id) {
        this.id = id;
        return this;
    }

    public PointOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public PointOptions buildingId(long buildingId) {
        this.buildingId = buildingId;
        return this;
    }

    public PointOptions description(String description) {
        this.description = description;
        return this;
    }

    public PointOptions name(String name) {
        this.name = name;
        return this;
    }

    public PointOptions zoomLevel(long zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public PointOptions maxZoomLevel(long maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
        return this;
    }

    public PointOptions poiType(long poiType) {
        this.poiType = poiType;
        return this;
    }

    public PointOptions category(String category) {
        this.category = category;
        return this;
    }

    public PointOptions imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public PointOptions isExit(boolean isExit) {
        this.isExit = isExit;
        return this;
    }

    public PointOptions isAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
        return this;
    }

    public PointOptions isActive(boolean isActive) {
        this.isActive = isActive;
        return this;
    }

    public PointOptions portalId(String portalId) {
        this.portalId = portalId;
        return this;
    }

    public PointOptions level(long level) {
        this.level = level;
        return this;
    }

    public PointOptions annotation(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public PointOptions iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public PointOptions customIconImageUrl(String customIconImageUrl) {
        this.customIconImageUrl = customIconImageUrl;
        return this;
    }

    public PointOptions metaData(Map<String, String> metaData) {
        this.metaData = metaData;
        return this;
    }

    public PointOptions iconScale(float iconScale) {
        this.iconScale = iconScale;
        return this;
    }

    public PointOptions location(LatLng location) {
        this.location = location;
        return this;
    }

    @Override
    public String toString() {
        // The output is labelled "PoiOptions". String fields are quoted, so a null name prints as
        // name='null'.
        return "PoiOptions{" +
                "id=" + id +
                ", floorId=" + floorId +
                ", buildingId=" + buildingId +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", zoomLevel=" + zoomLevel +
                ", maxZoomLevel=" + maxZoomLevel +
                ", poiType=" + poiType +
                ", category='" + category + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", isExit=" + isExit +
                ", isAccessible=" + isAccessible +
                ", isActive=" + isActive +
                ", portalId='" + portalId + '\'' +
                ", level=" + level +
                ", annotation='" + annotation + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", customIconImageUrl='" + customIconImageUrl + '\'' +
                ", metaData=" + metaData +
                ", iconScale=" + iconScale +
                ", location=" + location +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain PointOptions.
        if (o == null || getClass() != o.getClass()) return false;

        PointOptions that = (PointOptions) o;

        if (id != that.id) return false;
        if (floorId != that.floorId) return false;
        if (buildingId != that.buildingId) return false;
        if (zoomLevel != that.zoomLevel) return false;
        if (maxZoomLevel != that.maxZoomLevel) return false;
        if (poiType != that.poiType) return false;
        if (isExit != that.isExit) return false;
        if (isAccessible != that.isAccessible) return false;
        if (isActive != that.isActive) return false;
        if (level != that.level) return false;
        // Float.compare is used instead of == so two NaN scales count as equal while 0.0f and
        // -0.0f do not.
        if (Float.compare(that.iconScale, iconScale) != 0) return false;
        // Strings, metaData and location use null-safe equality: two nulls match, while null
        // against a value does not.
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (category != null ? !category.equals(that.category) : that.category != null)
            return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null)
            return false;
        if (portalId != null ? !portalId.equals(that.portalId) : that.portalId != null) return false;
        if (annotation != null ? !annotation.equals(that.annotation) : that.annotation != null)
            return false;
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) return false;
        if (customIconImageUrl != null ? !customIconImageUrl.equals(that.customIconImageUrl) : that.customIconImageUrl != null)
            return false;
        if (metaData != null ? !metaData.equals(that.metaData) : that.metaData != null)
            return false;
        return location != null ? location.equals(that.location) : that.location == null;

    }

    @Override
    public int hashCode() {
        // Each long is folded by XORing its upper 32 bits into its lower 32 before the int cast.
        // For example, id 0x1_0000_0002 gives 1 ^ 2 = 3, so the high bits still affect the hash;
        // each field is then mixed in with the usual multiplier of 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (int) (zoomLevel ^ (zoomLevel >>> 32));
        result = 31 * result + (int) (maxZoomLevel ^ (maxZoomLevel >>> 32));
        result = 31 * result + (int) (poiType ^ (poiType >>> 32));
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (isExit ? 1 : 0);
        result = 31 * result + (isAccessible ? 1 : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (portalId != null ? portalId.hashCode() : 0);
        result = 31 * result + (int) (level ^ (level >>> 32));
        result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (customIconImageUrl != null ? customIconImageUrl.hashCode() : 0);
        result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
        // 0.0f and -0.0f both hash to 0 because each is == +0.0f; any other value contributes its
        // bit pattern. Equal options still hash alike, since equals demands matching scales.
        result = 31 * result + (iconScale != +0.0f ? Float.floatToIntBits(iconScale) : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }

    public long getBuildingId() {
        return buildingId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly. Adding or
        // moving a field on only one side shifts every later read.
        dest.writeLong(this.id);
        dest.writeLong(this.floorId);
        dest.writeLong(this.buildingId);
        dest.writeString(this.description);
        dest.writeString(this.name);
        dest.writeLong(this.zoomLevel);
        dest.writeLong(this.maxZoomLevel);
        dest.writeLong(this.poiType);
        dest.writeString(this.category);
        dest.writeString(this.imageUrl);
        // Each boolean is written as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte(this.isExit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAccessible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        dest.writeString(this.portalId);
        dest.writeLong(this.level);
        dest.writeString(this.annotation);
        dest.writeString(this.iconUrl);
        dest.writeString(this.customIconImageUrl);
        // The map goes out as a count followed by key and value string pairs. A null map and an
        // empty map both write a count of 0.
        if (this.metaData != null) {
            dest.writeInt(this.metaData.size());
            for (Map.Entry<String, String> entry : this.metaData.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeFloat(this.iconScale);
        // writeParcelable records the class name along with the value, so a null location also
        // round-trips as null.
        dest.writeParcelable(this.location, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected PointOptions(Parcel in) {
        this.id = in.readLong();
        this.floorId = in.readLong();
        this.buildingId = in.readLong();
        this.description = in.readString();
        this.name = in.readString();
        this.zoomLevel = in.readLong();
        this.maxZoomLevel = in.readLong();
        this.poiType = in.readLong();
        this.category = in.readString();
        this.imageUrl = in.readString();
        this.isExit = in.readByte() != 0;
        this.isAccessible = in.readByte() != 0;
        this.isActive = in.readByte() != 0;
        this.portalId = in.readString();
        this.level = in.readLong();
        this.annotation = in.readString();
        this.iconUrl = in.readString();
        this.customIconImageUrl = in.readString();
        int metaDataSize = in.readInt();
        // A count of 0 restores metaData as null. Options sent with an empty map therefore come
        // back with null, which equals treats as different.
        if (metaDataSize > 0) {
            // The map is sized to the count just read, then filled with that many key and value
            // pairs.
            this.metaData = new HashMap<String, String>(metaDataSize);
            for (int i = 0; i < metaDataSize; i++) {
                String key = in.readString();
                String value = in.readString();
                this.metaData.put(key, value);
            }
        } else {
            this.metaData = null;
        }
        this.iconScale = in.readFloat();
        // Passing LatLng's class loader lets the Parcel find that class when rebuilding the
        // location.
        this.location = in.readParcelable(LatLng.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<PointOptions> CREATOR = new Parcelable.Creator<PointOptions>() {
        @Override
        public PointOptions createFromParcel(Parcel source) {
            return new PointOptions(source);
        }

        @Override
        public PointOptions[] newArray(int size) {
            // Used for typed arrays; every slot starts as null.
            return new PointOptions[size];
        }
    };
}
