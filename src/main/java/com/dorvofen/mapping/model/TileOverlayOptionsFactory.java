/*
 * Builds Google Maps tile overlay options for building floors, drawing each floor's tiles from its
 * first SVG resource. The constructor opens a disk LRU cache keyed by the app's version code. It
 * tries internal cache storage first, then external storage, and runs with no disk cache if both
 * fail. getTileOverlayOptions asks getTileProvider, which builds one provider per floor id, wraps
 * it in a disk-caching provider when a cache opened, and keeps it in a sparse array until
 * clearCachedTiles empties that array.
 */
package com.dorvofen.mapping.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dorvofen.core.PwLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class TileOverlayOptionsFactory {

    private static final String TAG = TileOverlayOptionsFactory.class.getSimpleName();

    /**
     * 32 MiB, i.e. 33,554,432 bytes, is the size limit given to whichever cache directory opens.
     */
    private static final int MAX_DISK_CACHE_BYTES = 32 * 1024 * 1024;
    /**
     * Passed to DiskLruCache.open as the number of values each cache entry holds.
     */
    private static final int VALUE_COUNT = 3;

    private final LongSparseArray<TileProvider> tileProviders;
    private Context context;
    private DiskLruCache tileCache;
    TileOverlayOptions options;

    public static TileOverlayOptionsFactory create(Context context) {
        return new TileOverlayOptionsFactory(context);
    }

    private TileOverlayOptionsFactory(Context context) {
        this.tileProviders = new LongSparseArray<>();
        this.context = context;

        // The version code becomes the cache's app version, so DiskLruCache discards tiles written
        // under a different version.
        int versionNumber;
        try {
            versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            versionNumber = 1;
            PwLog.e(TAG, "Package name not found for application, defaulting to 1", ex);
        }

        try {
            File cacheDir = new File(context.getCacheDir(), "tile");
            tileCache = DiskLruCache.open(cacheDir, versionNumber, VALUE_COUNT,
                    MAX_DISK_CACHE_BYTES);
        } catch (IOException badLocalCache) {
            PwLog.e(TAG, "Could not successfully load local cache", badLocalCache);
            // Falls back to external cache storage only when the internal cache could not be
            // opened.
            try {
                File externalCacheDir = new File(context.getExternalCacheDir(), "tile");
                tileCache = DiskLruCache.open(externalCacheDir, versionNumber, VALUE_COUNT,
                        MAX_DISK_CACHE_BYTES);
            } catch (IOException badExternalCache) {
                PwLog.e(TAG, "Could not successfully load external cache", badExternalCache);
                // A null cache means later providers are created without disk caching.
                tileCache = null;
            }
        }
    }

    /**
     * Clears the cache of tile providers.
     */
    void clearCachedTiles() {
        // Dropping the in-memory providers forces the next request for each floor to rebuild its
        // provider; flush only writes pending cache changes, so tiles already on disk stay.
        tileProviders.clear();
        if (tileCache == null) {
            return;
        }
        try {
            tileCache.flush();
        } catch (IOException ioe) {
            PwLog.e(TAG, "Error when flushing tileCache");
        }
    }

    private float[] getWorldCoordinates(FloorOptions floorOptions) {
        // Six floats are filled from the top-left, top-right and bottom-right reference points.
        float[] worldCoords = new float[6];
        ReferencePointOptions points = floorOptions.getReferencePoints();
        LocationUtils.getWorldCoordinates(points.getTopLeft(),
                points.getTopRight(), points.getBottomRight(),
                worldCoords);

        return worldCoords;

    }

    @Nullable
    private TileProvider getTileProvider(FloorOptions floorOptions) {
        TileProvider tileProvider = tileProviders.get(floorOptions.getId());

        if (tileProvider == null) { // We haven't seen this floor before.
            // Converts dpi to a scale relative to 160 dpi, e.g. 480 dpi gives 3.0.
            float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
            List<FloorResourceOptions> resources = floorOptions.getResources();

            if (resources == null || resources.isEmpty()) {
                PwLog.w(TAG, "No resource for floor: "
                        + floorOptions.getId());
                return null;
            }

            try {
                // Only the first resource of a floor is rendered; any further ones are ignored.
                String svgString = resources.get(0).getSvgResolved();

                if (svgString == null || svgString.isEmpty()) {
                    PwLog.w(TAG, "No resource for floor: "
                            + floorOptions.getId());
                    return null;
                }

                tileProvider = new SVGTileProvider(svgString,
                        getWorldCoordinates(floorOptions), density,
                        floorOptions.getMaxZoomLevel());
            } catch (IOException ex) {
                PwLog.e(TAG, "Invalid SVG file.", ex);
                return null;
            }

            if (tileCache != null) {
                // The SVG provider is wrapped, so cache misses fall through to SVG rendering.
                tileProvider = new CachedTileProvider(floorOptions.getId(), tileProvider, tileCache);
            }

            // Only successful providers are stored, so a floor that returned null is retried on
            // the next call.
            tileProviders.put(floorOptions.getId(), tileProvider);
        }

        return tileProvider;
    }

    @Nullable
    TileOverlayOptions getTileOverlayOptions(FloorOptions floorOption) {
        TileProvider tileProvider = getTileProvider(floorOption);

        if (tileProvider == null) {
            return null;
        }

        // The overlay starts hidden, so the caller must make it visible; zIndex -1 places it below
        // overlays at the default zIndex of 0.
        return new TileOverlayOptions()
                .fadeIn(true)
                .visible(false)
                .zIndex(-1)
                .tileProvider(tileProvider);
    }
}
