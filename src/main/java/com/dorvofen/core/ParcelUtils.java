package com.dorvofen.core;

import android.os.Parcel;

import java.util.Map;

/**
 * Null-safe helpers for the SDK's Parcelable models; each read must mirror its write.
 */
public final class ParcelUtils {

    /**
     * Written in place of a map's size when the map is null.
     */
    private static final int NULL_MAP = -1;

    private ParcelUtils() {
    }

    /**
     * Writes a string that may be null.
     */
    public static void writeString(Parcel dest, String value) {
        // Parcel writes null strings natively, so no marker is added.
        dest.writeString(value);
    }

    /**
     * Reads a string written by {@link #writeString}; null when null was written.
     */
    public static String readString(Parcel source) {
        return source.readString();
    }

    /**
     * Writes the size and then each key and value; a null map is written as {@link #NULL_MAP}.
     */
    public static void writeMap(Parcel dest, Map<String, String> map) {
        if (map == null) {
            // readMap reads this as a size below zero, so its loop runs zero times.
            dest.writeInt(NULL_MAP);
            return;
        }
        dest.writeInt(map.size());
        // Entries are written in the map's iteration order, and each key comes before its value.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    /**
     * Puts the entries written by {@link #writeMap} into the given map; a null map written leaves
     * it unchanged.
     */
    public static void readMap(Parcel source, Map<String, String> map) {
        // A NULL_MAP size skips the loop and never touches the map, so even a null map argument is
        // accepted then.
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            String key = source.readString();
            // The key is read before the value to mirror writeMap; a key already in the map gets
            // the parcelled value.
            map.put(key, source.readString());
        }
    }
}
