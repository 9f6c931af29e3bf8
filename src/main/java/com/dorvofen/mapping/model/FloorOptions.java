/*
 * Holds one floor's settings as a fluent builder: each setter stores its value and returns the
 * same object, so calls chain, and the getters read the values back. Instances move between
 * Android components as a Parcelable. For that, writeToParcel and the Parcel constructor must
 * handle the fields in the same order and with matching types. getBounds turns the four
 * reference-point corners into Google Maps bounds. Equality compares fields by value. The hash
 * covers a subset of the fields that equals checks, so equal objects still hash alike.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class FloorOptions implements Parcelable {
  private long id;
  private long buildingId;
  private long level;
  private String name;
  private double width;
  private double height;
  private String locationMapHierarchy;
  String originalMapUrl;
  boolean isOutdoor;
  long offsetX;
  long offsetY;
  /**
   * Starts as an empty list so the Parcel constructor can fill it with readTypedList, which needs
   * an existing list to add into. The same holds for poiOptions below.
   */
  List<FloorResourceOptions> resources = new ArrayList<>();
  List<PointOptions> poiOptions = new ArrayList<>();
  long maxZoomLevel;
  ReferencePointOptions referencePoints;
  long externalId;

  public FloorOptions() {
  }

  public FloorOptions id(long id) {
    this.id = id;
    return this;
  }

  public FloorOptions name(String name) {
    this.name = name;
    return this;
  }

  public FloorOptions level(long level) {
    this.level = level;
    return this;
  }

  public FloorOptions buildingId(long buildingId) {
    this.buildingId = buildingId;
    return this;
  }

  public FloorOptions width(double width) {
    this.width = width;
    return this;
  }

  public FloorOptions height(double height) {
    this.height = height;
    return this;
  }

  public FloorOptions locationMapHierarchy(String locationMapHierarchy) {
    this.locationMapHierarchy = locationMapHierarchy;
    return this;
  }

  public FloorOptions originalMapUrl(String originalMapUrl) {
    this.originalMapUrl = originalMapUrl;
    return this;
  }

  public FloorOptions isOutdoor(boolean isOutdoor) {
    this.isOutdoor = isOutdoor;
    return this;
  }

  public FloorOptions offsetX(long offsetX) {
    this.offsetX = offsetX;
    return this;
  }

  public FloorOptions offsetY(long offsetY) {
    this.offsetY = offsetY;
    return this;
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes to that list show up here.
   * Passing null replaces the empty default.
   */
  public FloorOptions resources(List<FloorResourceOptions> resources) {
    this.resources = resources;
    return this;
  }

  public FloorOptions maxZoomLevel(long maxZoomLevel) {
    this.maxZoomLevel = maxZoomLevel;
    return this;
  }

  public FloorOptions referencePoints(ReferencePointOptions referencePoints) {
    this.referencePoints = referencePoints;
    return this;
  }

  public FloorOptions externalId(long externalId) {
    this.externalId = externalId;
    return this;
  }

  public FloorOptions poiOptions(List<PointOptions> poiOptions) {
    this.poiOptions = poiOptions;
    return this;
  }

  public long getId() {
    return id;
  }

  public long getBuildingId() {
    return buildingId;
  }

  public long getLevel() {
    return level;
  }

  public String getName() {
    return name;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public String getLocationMapHierarchy() {
    return locationMapHierarchy;
  }

  public String getOriginalMapUrl() {
    return originalMapUrl;
  }

  public boolean isOutdoor() {
    return isOutdoor;
  }

  public long getOffsetX() {
    return offsetX;
  }

  public long getOffsetY() {
    return offsetY;
  }

  public List<FloorResourceOptions> getResources() {
    return resources;
  }

  public long getMaxZoomLevel() {
    return maxZoomLevel;
  }

  public ReferencePointOptions getReferencePoints() {
    return referencePoints;
  }

  public long getExternalId() {
    return externalId;
  }

  public List<PointOptions> getPoiOptions() {
    return poiOptions;
  }

  /**
   * Includes each corner, and the builder widens the bounds to cover every point it is given. When
   * referencePoints is null nothing is included, and build() throws IllegalStateException because
   * the Maps builder needs at least one point.
   */
  public LatLngBounds getBounds() {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    if (referencePoints != null) {
      builder.include(referencePoints.getBottomLeft().toLatLng());
      builder.include(referencePoints.getTopLeft().toLatLng());
      builder.include(referencePoints.getTopRight().toLatLng());
      builder.include(referencePoints.getBottomRight().toLatLng());
    }
    return builder.build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Compares exact classes rather than using instanceof, so an instance of a subclass never
    // equals a FloorOptions.
    if (o == null || getClass() != o.getClass())
      return false;

    FloorOptions that = (FloorOptions) o;

    if (id != that.id)
      return false;
    if (buildingId != that.buildingId)
      return false;
    if (level != that.level)
      return false;
    // Uses Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0. This
    // matches the doubleToLongBits hashing below.
    if (Double.compare(that.width, width) != 0)
      return false;
    if (Double.compare(that.height, height) != 0)
      return false;
    if (isOutdoor != that.isOutdoor)
      return false;
    if (offsetX != that.offsetX)
      return false;
    if (offsetY != that.offsetY)
      return false;
    if (maxZoomLevel != that.maxZoomLevel)
      return false;
    if (externalId != that.externalId)
      return false;
    // Each reference field counts as equal when both sides are null or equals() holds. poiOptions
    // takes no part in equality.
    if (name != null ? !name.equals(that.name) : that.name != null)
      return false;
    if (locationMapHierarchy != null ? !locationMapHierarchy.equals(that.locationMapHierarchy) : that.locationMapHierarchy != null)
      return false;
    if (originalMapUrl != null ? !originalMapUrl.equals(that.originalMapUrl) : that.originalMapUrl != null)
      return false;
    if (resources != null ? !resources.equals(that.resources) : that.resources != null)
      return false;
    return referencePoints != null ? referencePoints.equals(that.referencePoints) : that.referencePoints == null;

  }

  @Override
  public int hashCode() {
    int result;
    long temp;
    // Folds each 64-bit long into 32 bits by XORing its high half into its low half. For id =
    // 0x100000005 the halves are 1 and 5, giving 4. Each later step multiplies the running value
    // by 31 before adding the next field.
    result = (int) (id ^ (id >>> 32));
    result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
    result = 31 * result + (int) (level ^ (level >>> 32));
    result = 31 * result + (name != null ? name.hashCode() : 0);
    temp = Double.doubleToLongBits(width);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(height);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (locationMapHierarchy != null ? locationMapHierarchy.hashCode() : 0);
    result = 31 * result + (originalMapUrl != null ? originalMapUrl.hashCode() : 0);
    result = 31 * result + (isOutdoor ? 1 : 0);
    result = 31 * result + (int) (offsetX ^ (offsetX >>> 32));
    result = 31 * result + (int) (offsetY ^ (offsetY >>> 32));
    result = 31 * result + (int) (maxZoomLevel ^ (maxZoomLevel >>> 32));
    result = 31 * result + (int) (externalId ^ (externalId >>> 32));
    // resources and referencePoints are left out of the hash. Equal objects still hash alike
    // because every hashed field is also compared in equals.
    return result;
  }

  @Override
  public String toString() {
    // Prints every field, including poiOptions, which appears under the key poiOption.
    return "FloorOptions{" +
        "id=" + id +
        ", buildingId=" + buildingId +
        ", level=" + level +
        ", name='" + name + '\'' +
        ", width=" + width +
        ", height=" + height +
        ", locationMapHierarchy='" + locationMapHierarchy + '\'' +
        ", originalMapUrl='" + originalMapUrl + '\'' +
        ", isOutdoor=" + isOutdoor +
        ", offsetX=" + offsetX +
        ", offsetY=" + offsetY +
        ", resources=" + resources +
        ", maxZoomLevel=" + maxZoomLevel +
        ", referencePoints=" + referencePoints +
        ", externalId=" + externalId +
        ", poiOption=" + poiOptions +
        '}';
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. A parcel holds no field names, so
   * adding or moving a field on one side only shifts every later read onto the wrong bytes.
   */
  protected FloorOptions(Parcel in) {
    id = in.readLong();
    buildingId = in.readLong();
    level = in.readLong();
    name = in.readString();
    width = in.readDouble();
    height = in.readDouble();
    locationMapHierarchy = in.readString();
    originalMapUrl = in.readString();
    // The boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads back as
    // true.
    isOutdoor = in.readByte() != 0;
    offsetX = in.readLong();
    offsetY = in.readLong();
    // Fills the list made by the field initializer, which runs before this constructor body.
    in.readTypedList(resources, FloorResourceOptions.CREATOR);
    maxZoomLevel = in.readLong();
    // readValue pairs with writeValue, which records the value's type and can also carry null. A
    // floor without reference points therefore comes back with null here.
    referencePoints = (ReferencePointOptions) in.readValue(ReferencePointOptions.class.getClassLoader());
    externalId = in.readLong();
    in.readTypedList(poiOptions, PointOptions.CREATOR);
  }

  @Override
  public int describeContents() {
    // Zero declares no special contents such as file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeLong(buildingId);
    dest.writeLong(level);
    dest.writeString(name);
    dest.writeDouble(width);
    dest.writeDouble(height);
    dest.writeString(locationMapHierarchy);
    dest.writeString(originalMapUrl);
    dest.writeByte((byte) (isOutdoor ? 1 : 0));
    dest.writeLong(offsetX);
    dest.writeLong(offsetY);
    dest.writeTypedList(resources);
    dest.writeLong(maxZoomLevel);
    dest.writeValue(referencePoints);
    dest.writeLong(externalId);
    dest.writeTypedList(poiOptions);
  }

  /**
   * Android finds this static field by the name CREATOR to rebuild instances. createFromParcel
   * hands the parcel to the protected constructor.
   */
  public static final Parcelable.Creator<FloorOptions> CREATOR = new Parcelable.Creator<FloorOptions>() {
    @Override
    public FloorOptions createFromParcel(Parcel in) {
      return new FloorOptions(in);
    }

    @Override
    public FloorOptions[] newArray(int size) {
      return new FloorOptions[size];
    }
  };
}
