/*
 * Pairs two LocationOptions corners, top-right and bottom-left, set through chained setters and
 * held in package-private fields. It travels through a Parcel via writeValue and readValue, and it
 * compares and hashes by both corners.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PortalReferencePointOptions implements Parcelable {
    LocationOptions topRight;
    LocationOptions bottomLeft;

    public PortalReferencePointOptions() {
    }

    public PortalReferencePointOptions topRight(LocationOptions topRight) {
        this.topRight = topRight;
        return this;
    }

    public PortalReferencePointOptions bottomLeft(LocationOptions bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    protected PortalReferencePointOptions(Parcel in) {
        // The reads must follow the write order, top-right first and then bottom-left. Each value
        // carries a type tag, so a null corner reads back as null.
        this.topRight = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
        this.bottomLeft = (LocationOptions) in.readValue(LocationOptions.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts only types it can tag, such as Parcelable or Serializable, so
        // LocationOptions must be one of these.
        dest.writeValue(this.topRight);
        dest.writeValue(this.bottomLeft);
    }

    public static final Parcelable.Creator<PortalReferencePointOptions> CREATOR = new Parcelable.Creator<PortalReferencePointOptions>() {
        @Override
        public PortalReferencePointOptions createFromParcel(Parcel in) {
            return new PortalReferencePointOptions(in);
        }

        @Override
        public PortalReferencePointOptions[] newArray(int size) {
            return new PortalReferencePointOptions[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PortalReferencePointOptions that = (PortalReferencePointOptions) o;

        // A null corner matches only another null corner.
        if (topRight != null ? !topRight.equals(that.topRight) : that.topRight != null)
            return false;
        return bottomLeft != null ? bottomLeft.equals(that.bottomLeft) : that.bottomLeft == null;

    }

    @Override
    public int hashCode() {
        // Fields are combined in the same order equals checks them; a null corner contributes 0.
        int result = topRight != null ? topRight.hashCode() : 0;
        result = 31 * result + (bottomLeft != null ? bottomLeft.hashCode() : 0);
        return result;
    }
}
