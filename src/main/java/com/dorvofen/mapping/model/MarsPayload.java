package com.dorvofen.mapping.model;

/**
 * The body of a device registration with the registration server: the app and venue, the device
 * (with its MAC address, which the server answers hashed) and the time it was sent.
 */
public class MarsPayload {

    private final App app;
    private final Device device;
    private final String timestamp;

    /**
     * Values are kept as given, without checks; the class has no getters or setters.
     */
    public MarsPayload(App app, Device device, String timestamp) {
        this.app = app;
        this.device = device;
        this.timestamp = timestamp;
    }
}
