package com.dorvofen.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The device's facts that the SDK sends to its servers, read from Android each time they are
 * asked for, so they follow the device's current network.
 */
public class SessionData {

    private static final String TAG = "SessionData";

    private final Context mContext;

    SessionData(Context context) {
        // Holding the application context means an activity passed in is never kept.
        mContext = context.getApplicationContext();
    }

    /**
     * @return the Wi-Fi MAC address that Android gives, null when there is no Wi-Fi
     */
    public String getDeviceMacAddress() {
        WifiInfo info = getConnectionInfo();
        // Returns null when the Wi-Fi service is absent; unlike getDeviceBSSId, null is not
        // replaced with "".
        return info == null ? null : info.getMacAddress();
    }

    /**
     * @return the BSSID of the Wi-Fi access point, "" when not connected to one
     */
    public String getDeviceBSSId() {
        WifiInfo info = getConnectionInfo();
        // A null BSSID, as when not connected, becomes "", so callers can send the value without a
        // null check.
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    /**
     * @return Settings.Secure.ANDROID_ID, "" when Android gives none
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * @param useIPv4 true for the IPv4 address, false for the IPv6 one
     * @return the first address of that kind on a network interface other than loopback, without
     * an IPv6 zone; "" when there is none
     */
    public String getDeviceIp(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces.
            if (interfaces == null) {
                return "";
            }
            // "First" follows the order Java lists the interfaces in; no particular interface is
            // preferred.
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // This keeps only addresses whose family matches the flag; with useIPv4 true,
                    // an Inet6Address gives false != true and is skipped.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    // Example: "fe80::1%wlan0" becomes "fe80::1".
                    int zone = host.indexOf('%');
                    return zone < 0 ? host : host.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            // A failure reading the interfaces returns "", the same as having no address.
            PwLog.w(TAG, "Could not read the network interfaces", e);
        }
        return "";
    }

    /**
     * @return "Android " and the release, e.g. "Android 15"
     */
    public String getAndroidOS() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * @return the screen's density bucket: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi
     */
    public String getScreenDensity() {
        int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
        // Each bound includes its top value: 200 dpi is above 160 and at most 240, so it is hdpi.
        // Anything above 480 is xxxhdpi.
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Returns null when the Wi-Fi service is missing, and callers pass that null on.
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
