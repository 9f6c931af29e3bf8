/*
 * Carries one coordinate pair through chained setters, a Parcel and value equality; toLatLng
 * builds a fresh LatLng on every call.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Chainable holder for one latitude and longitude, passed between components as a Parcelable.
 */
public class LocationOptions implements Parcelable {
    /**
     * Both start at 0 until a setter or the Parcel constructor sets them.
     */
    double latitude;
    double longitude;

    public LocationOptions() {
    }

    public LocationOptions latitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public LocationOptions longitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Must read the two doubles in the order writeToParcel writes them, latitude then longitude,
     * or the values swap.
     */
    protected LocationOptions(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<LocationOptions> CREATOR = new Parcelable.Creator<LocationOptions>() {
        @Override
        public LocationOptions createFromParcel(Parcel in) {
            return new LocationOptions(in);
        }

        @Override
        public LocationOptions[] newArray(int size) {
            return new LocationOptions[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationOptions that = (LocationOptions) o;

        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==.
        return Double.compare(that.latitude, latitude) == 0
                && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each double's 64 bits into 32 as Double.hashCode does, so values equal under
        // Double.compare hash alike; latitude 0 and longitude 0 give 31 * 0 + 0 = 0.
        long temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
