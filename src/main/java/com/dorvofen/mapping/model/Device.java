/*
 * Holds five string identifiers of a device (access point BSSID, device id, IP address, MAC
 * address and platform id), all of which take part in equality, hashing and the labelled string
 * form.
 */
package com.dorvofen.mapping.model;

public class Device {

    /**
     * Field labels used only by toString, so the printed keys match the field names.
     */
    private static final String AP_BSSID = "apBSSID";
    private static final String DEVICE_ID = "deviceId";
    private static final String IP_ADDRESS = "ipAddress";
    private static final String MAC_ADDRESS = "macAddress";
    private static final String PLATFORM_ID = "platformId";

    private String apBSSID;
    private String deviceId;
    private String ipAddress;
    private String macAddress;
    private String platformId;

    /**
     * Every public construction passes through here, so the MAC address check runs first; assert
     * statements only fire when assertions are enabled at runtime.
     */
    private Device(String macAddress) {
        assert (macAddress != null);
        this.macAddress = macAddress;
    }

    public Device(String apBssid, String deviceId, String ipAddress, String macAddress, String platformId) {
        this(macAddress);
        assert (apBssid != null);
        assert (deviceId != null);
        assert (ipAddress != null);
        assert (platformId != null);

        apBSSID = apBssid;
        this.deviceId = deviceId;
        this.ipAddress = ipAddress;
        this.platformId = platformId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        Device device = (Device) o;

        // Fields are compared one by one and none may be null, since each is dereferenced
        // directly; the constructor's asserts are what keep them non-null.
        if (!apBSSID.equals(device.apBSSID)) { return false; }
        if (!deviceId.equals(device.deviceId)) { return false; }
        if (!ipAddress.equals(device.ipAddress)) { return false; }
        if (!macAddress.equals(device.macAddress)) { return false; }
        return platformId.equals(device.platformId);

    }

    @Override
    public int hashCode() {
        // The standard 31-multiplier fold runs over the same five fields that equals uses, so
        // equal devices get equal hash codes.
        int result = apBSSID.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + ipAddress.hashCode();
        result = 31 * result + macAddress.hashCode();
        result = 31 * result + platformId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Device{" +
                AP_BSSID + "='" + apBSSID + '\'' +
                ", " + DEVICE_ID + "='" + deviceId + '\'' +
                ", " + IP_ADDRESS + "='" + ipAddress + '\'' +
                ", " + MAC_ADDRESS + "='" + macAddress + '\'' +
                ", " + PLATFORM_ID + "='" + platformId + '\'' +
                '}';
    }
}
