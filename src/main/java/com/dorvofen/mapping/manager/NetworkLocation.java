package com.dorvofen.mapping.manager;

/**
 * The location object from the web, holding a latitude and longitude.
 * @hide
 */
class NetworkLocation {

    double latitude;

    double longitude;

    /**
     * The empty constructor lets a deserializer create the object before setting its fields.
     */
    public NetworkLocation() {

    }

    public NetworkLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
