/*
 * A map point, either a point of interest or a transit point such as an exit or portal, extending
 * Entity with names, zoom range, a level, flags, image and icon URLs and a string metadata map.
 * Instances are rebuilt from Parcels field by field in the exact order writeToParcel writes them,
 * after Entity's own part. getIconUrl fills in a missing icon URL from the session's screen
 * density through getPointUrl and the per-density getters. compareTo orders points by level, while
 * equals and hashCode cover almost every field.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.ParcelUtils;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.Config;

import java.util.TreeMap;

public class PwPoint extends Entity implements Parcelable, Comparable<PwPoint> {

    private long id;

    private String description;

    private String name;

    private float zoomLevel;

    private float maxZoomLevel;

    private int poiType;

    private String category;

    private boolean isActive;

    private String imageUrl;

    private boolean isExit;

    private boolean isAccessible;

    private String portalId;

    private int level;

    private String annotation;

    private String iconUrl;

    private String customIconImageUrl;

    /**
     * Only the Parcel constructor creates this map, so it stays null on objects built with the
     * private constructor.
     */
    private TreeMap<String, String> metaData;

    /**
     * Starts at 1, so a point built with the private constructor has an icon scale of 1.
     */
    private float iconScale = 1f;

    private PwPoint() {
    }

    /**
     * Each read mirrors a write in writeToParcel, after super(source) consumes Entity's part.
     * Adding, removing or reordering a field on one side only shifts every later value.
     */
    PwPoint(Parcel source) {
        super(source);
        id = source.readLong();
        description = ParcelUtils.readString(source);
        name = ParcelUtils.readString(source);
        zoomLevel = source.readFloat();
        maxZoomLevel = source.readFloat();

        poiType = source.readInt();
        category = ParcelUtils.readString(source);
        // Booleans travel as single bytes, and any non-zero byte reads back as true.
        isActive = source.readByte() != 0;
        imageUrl = ParcelUtils.readString(source);
        isExit = source.readByte() != 0;
        isAccessible = source.readByte() != 0;
        portalId = ParcelUtils.readString(source);
        level = source.readInt();
        annotation = ParcelUtils.readString(source);
        iconUrl = ParcelUtils.readString(source);
        customIconImageUrl = ParcelUtils.readString(source);
        // The map is always created before reading, so a point from a Parcel has a non-null,
        // possibly empty metaData.
        metaData = new TreeMap<String, String>();
        ParcelUtils.readMap(source, metaData);
        iconScale = source.readFloat();
    }

    /**
     * Nullable strings go through ParcelUtils rather than directly to the Parcel. The order here
     * is the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest, name);
        dest.writeFloat(zoomLevel);
        dest.writeFloat(maxZoomLevel);

        dest.writeInt(poiType);
        ParcelUtils.writeString(dest, category);
        dest.writeByte((byte) (isActive ? 1 : 0));
        ParcelUtils.writeString(dest, imageUrl);
        dest.writeByte((byte) (isExit ? 1 : 0));
        dest.writeByte((byte) (isAccessible ? 1 : 0));
        ParcelUtils.writeString(dest, portalId);
        dest.writeInt(level);
        ParcelUtils.writeString(dest, annotation);
        ParcelUtils.writeString(dest, iconUrl);
        ParcelUtils.writeString(dest, customIconImageUrl);
        ParcelUtils.writeMap(dest, metaData);
        dest.writeFloat(iconScale);
    }


    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public int getPoiType() {
        return poiType;
    }

    public String getCategory() {
        return category;
    }

    public boolean isActive() {
        return isActive;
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

    /**
     * Only a positive poiType counts as a point of interest. 0 or a negative type makes every icon
     * getter return null.
     */
    public boolean isPOI() {
        return poiType > 0;
    }

    public String getPortalId() {
        return portalId;
    }

    public int getLevel() {
        return level;
    }

    public String getAnnotation() {
        return annotation;
    }

    /**
     * The URL built here is stored in iconUrl, which equals and hashCode both read, so the first
     * call can change their results. For a non-POI, getPointUrl yields null, so the field stays
     * null and the lookup repeats on each call.
     */
    public String getIconUrl() {
        /*
         * When not set, the icon url is generated on the client side
         * from the poi type and the screen density
         */
        if (iconUrl == null)   {
            final String screenDensity = PwCoreModule.getInstance().getCoreSession().getSessionData().getScreenDensity();
            this.iconUrl = PwPoint.getPointUrl(this, screenDensity);
        }
        return iconUrl;
    }

    public String getCustomIconImageUrl() {
        return customIconImageUrl;
    }

    /**
     * The bitmap is cleared through Entity before the new URL is stored.
     */
    public void setCustomIconImageUrl(String customIconImageUrl) {
        setBitmap(null);
        this.customIconImageUrl = customIconImageUrl;
    }

    public boolean isTransitPoint() {
        return isExit || isPortal();
    }

    /**
     * An empty portalId counts the same as null, so "" is not a portal.
     */
    public boolean isPortal() {
        return portalId != null && !portalId.isEmpty();
    }

    /**
     * Any density other than the four named ones, including null when asserts are off, falls
     * through to the highest-resolution icon. For example, poiType 12 with "xhdpi" gives
     * Config.BASE_ICON_URL + "12_higher.png".
     */
    public static String getPointUrl(PwPoint poi, String screenDensity) {
        assert poi != null;
        assert screenDensity != null;

        String url;

        if ("ldpi".equals(screenDensity))
            url = poi.getLowResIconImage();
        else if ("mdpi".equals(screenDensity))
            url = poi.getNormalResIconImage();
        else if ("hdpi".equals(screenDensity))
            url = poi.getHighResIconImage();
        else if ("xhdpi".equals(screenDensity))
            url = poi.getHigherResIconImage();
        else
            url = poi.getHighestResIconImage();

        return url;
    }

    /**
     * The URL is Config.BASE_ICON_URL, then the numeric poiType, then the resolution suffix. The
     * other four getters follow the same pattern with their own suffix.
     */
    public String getLowResIconImage() {
        if (!isPOI())
            return null;
        else
            return Config.BASE_ICON_URL + poiType + "_low.png";
    }

    public String getNormalResIconImage() {
        if (!isPOI())
            return null;
        else
            return Config.BASE_ICON_URL + poiType + "_normal.png";
    }

    public String getHighResIconImage() {
        if (!isPOI())
            return null;
        else
            return Config.BASE_ICON_URL + poiType + "_high.png";
    }

    public String getHigherResIconImage() {
        if (!isPOI())
            return null;
        else
            return Config.BASE_ICON_URL + poiType + "_higher.png";
    }

    public String getHighestResIconImage() {
        if (!isPOI())
            return null;
        else
            return Config.BASE_ICON_URL + poiType + "_highest.png";
    }

    public TreeMap<String, String> getMetaData() {
        return metaData;
    }

    /**
     * Returns null both when there is no map and when the key is absent. The caller cannot tell
     * the two cases apart.
     */
    public String getMetaData(String key) {
        if (metaData == null)
            return null;

        return metaData.get(key);
    }

    public float getIconScale() {
        return iconScale;
    }

    public void setIconScale(float iconScale) {
        this.iconScale = iconScale;
    }

    /**
     * Points on the same level give 0 even when equals is false. A null argument throws a
     * NullPointerException, since it is dereferenced. For example, level 2 against level 1 gives
     * 1.
     */
    @Override
    public int compareTo(PwPoint another) {
        // ordered by level
        if (level > another.getLevel())
            return 1;
        else if (level < another.getLevel())
            return -1;
        else
            return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PwPoint> CREATOR = new Creator<PwPoint>() {

        @Override
        public PwPoint createFromParcel(final Parcel source) {
            return new PwPoint(source);
        }

        @Override
        public PwPoint[] newArray(final int size) {
            return new PwPoint[size];
        }
    };

    /**
     * customIconImageUrl is left out here and in hashCode, so setting it changes neither result.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PwPoint pwPoint = (PwPoint) o;

        if (id != pwPoint.id) return false;
        if (isAccessible != pwPoint.isAccessible) return false;
        if (isActive != pwPoint.isActive) return false;
        if (isExit != pwPoint.isExit) return false;
        if (level != pwPoint.level) return false;
        if (Float.compare(pwPoint.maxZoomLevel, maxZoomLevel) != 0) return false;
        if (poiType != pwPoint.poiType) return false;
        if (Float.compare(pwPoint.iconScale, iconScale) != 0) return false;
        if (Float.compare(pwPoint.zoomLevel, zoomLevel) != 0) return false;
        if (annotation != null ? !annotation.equals(pwPoint.annotation) : pwPoint.annotation != null) return false;
        if (category != null ? !category.equals(pwPoint.category) : pwPoint.category != null) return false;
        if (description != null ? !description.equals(pwPoint.description) : pwPoint.description != null)
            return false;
        if (iconUrl != null ? !iconUrl.equals(pwPoint.iconUrl) : pwPoint.iconUrl != null) return false;
        if (imageUrl != null ? !imageUrl.equals(pwPoint.imageUrl) : pwPoint.imageUrl != null) return false;
        if (metaData != null ? !metaData.equals(pwPoint.metaData) : pwPoint.metaData != null) return false;
        if (name != null ? !name.equals(pwPoint.name) : pwPoint.name != null) return false;
        if (portalId != null ? !portalId.equals(pwPoint.portalId) : pwPoint.portalId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Both +0.0f and -0.0f hash to 0, while Float.compare in equals tells them apart. Unequal
        // points may still share a hash.
        result = 31 * result + (zoomLevel != +0.0f ? Float.floatToIntBits(zoomLevel) : 0);
        result = 31 * result + (maxZoomLevel != +0.0f ? Float.floatToIntBits(maxZoomLevel) : 0);
        result = 31 * result + poiType;
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (isExit ? 1 : 0);
        result = 31 * result + (isAccessible ? 1 : 0);
        result = 31 * result + (portalId != null ? portalId.hashCode() : 0);
        result = 31 * result + level;
        result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
        result = 31 * result + (iconScale != +0.0f ? Float.floatToIntBits(iconScale) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PwPoint{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", zoomLevel=" + zoomLevel +
                ", maxZoomLevel=" + maxZoomLevel +
                ", poiType=" + poiType +
                ", category='" + category + '\'' +
                ", isActive=" + isActive +
                ", imageUrl='" + imageUrl + '\'' +
                ", isExit=" + isExit +
                ", isAccessible=" + isAccessible +
                ", portalId='" + portalId + '\'' +
                ", level=" + level +
                ", annotation='" + annotation + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", metaData=" + metaData +
                ", iconScale=" + iconScale +
                "} " + super.toString();
    }
}
