/*
 * Describes one resource of a floor: identifiers, a zoom level and several string fields. It
 * travels between Android components as a Parcelable. Fluent setters cover every field except
 * createdAt and updateAt, which no setter assigns; among the code shown, only the Parcel
 * constructor fills them. FloorOptions keeps these objects in its resources list and writes them
 * with writeTypedList, which in turn calls writeToParcel here.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FloorResourceOptions implements Parcelable {
  long id;
  long floorId;
  String pdfUrl;
  String svgUrl;
  String svgResolved;
  long zoomLevel;
  String createdAt;
  String updateAt;
  long externalId;

  public FloorResourceOptions() {

  }

  public FloorResourceOptions id(long id) {
    this.id = id;
    return this;
  }

  public FloorResourceOptions floorId(long floorId) {
    this.floorId = floorId;
    return this;
  }

  public FloorResourceOptions pdfUrl(String pdfUrl) {
    this.pdfUrl = pdfUrl;
    return this;
  }

  public FloorResourceOptions svgUrl(String svgUrl) {
    this.svgUrl = svgUrl;
    return this;
  }

  public FloorResourceOptions svgResolved(String svgResolved) {
    this.svgResolved = svgResolved;
    return this;
  }

  public FloorResourceOptions zoomLevel(long zoomLevel) {
    this.zoomLevel = zoomLevel;
    return this;
  }

  public FloorResourceOptions externalId(long externalId) {
    this.externalId = externalId;
    return this;
  }

  /**
   * Reads in the exact order writeToParcel writes: two longs, three strings, a long, two strings,
   * a long. Any change must be made on both sides, or every later field reads the wrong bytes.
   */
  protected FloorResourceOptions(Parcel in) {
    id = in.readLong();
    floorId = in.readLong();
    pdfUrl = in.readString();
    svgUrl = in.readString();
    svgResolved = in.readString();
    zoomLevel = in.readLong();
    createdAt = in.readString();
    updateAt = in.readString();
    externalId = in.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeLong(floorId);
    dest.writeString(pdfUrl);
    dest.writeString(svgUrl);
    dest.writeString(svgResolved);
    dest.writeLong(zoomLevel);
    dest.writeString(createdAt);
    dest.writeString(updateAt);
    dest.writeLong(externalId);
  }

  /**
   * readTypedList in FloorOptions uses this CREATOR to rebuild each list element.
   */
  public static final Parcelable.Creator<FloorResourceOptions> CREATOR = new Parcelable.Creator<FloorResourceOptions>() {
    @Override
    public FloorResourceOptions createFromParcel(Parcel in) {
      return new FloorResourceOptions(in);
    }

    @Override
    public FloorResourceOptions[] newArray(int size) {
      return new FloorResourceOptions[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // Requires an exact class match, so a subclass instance never equals one of this class.
    if (o == null || getClass() != o.getClass())
      return false;

    FloorResourceOptions that = (FloorResourceOptions) o;

    if (id != that.id)
      return false;
    if (floorId != that.floorId)
      return false;
    if (zoomLevel != that.zoomLevel)
      return false;
    if (externalId != that.externalId)
      return false;
    // String fields compare null-safely: both null counts as equal, and exactly one null does not.
    if (pdfUrl != null ? !pdfUrl.equals(that.pdfUrl) : that.pdfUrl != null)
      return false;
    if (svgUrl != null ? !svgUrl.equals(that.svgUrl) : that.svgUrl != null)
      return false;
    if (svgResolved != null ? !svgResolved.equals(that.svgResolved) : that.svgResolved != null)
      return false;
    if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null)
      return false;
    // All nine fields take part in equality, and hashCode below hashes the same nine, so the two
    // stay consistent.
    return updateAt != null ? updateAt.equals(that.updateAt) : that.updateAt == null;

  }

  @Override
  public int hashCode() {
    int result;
    // Each long folds to 32 bits by XORing its upper half into its lower half. For zoomLevel = 3
    // the upper half is 0, so 3 passes through unchanged. Null strings add 0.
    result = (int) (id ^ (id >>> 32));
    result = 31 * result + (int) (floorId ^ (floorId >>> 32));
    result = 31 * result + (pdfUrl != null ? pdfUrl.hashCode() : 0);
    result = 31 * result + (svgUrl != null ? svgUrl.hashCode() : 0);
    result = 31 * result + (svgResolved != null ? svgResolved.hashCode() : 0);
    result = 31 * result + (int) (zoomLevel ^ (zoomLevel >>> 32));
    result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
    result = 31 * result + (updateAt != null ? updateAt.hashCode() : 0);
    result = 31 * result + (int) (externalId ^ (externalId >>> 32));
    return result;
  }

  public long getId() {
    return id;
  }

  public long getFloorId() {
    return floorId;
  }

  public String getPdfUrl() {
    return pdfUrl;
  }

  public String getSvgUrl() {
    return svgUrl;
  }

  public String getSvgResolved() {
    return svgResolved;
  }

  public long getZoomLevel() {
    return zoomLevel;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public String getUpdateAt() {
    return updateAt;
  }

  public long getExternalId() {
    return externalId;
  }
}
