package com.dorvofen.mapping.model;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dorvofen.core.PwLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the tiles of one floor in a disk cache: a tile is read from the cache when it is there,
 * else it is taken from the wrapped provider and written to the cache. Each entry holds three
 * values: the tile's width, its height and its image data.
 */
class CachedTileProvider implements TileProvider {

    private static final String TAG = CachedTileProvider.class.getSimpleName();

    private static final int INDEX_WIDTH = 0;
    private static final int INDEX_HEIGHT = 1;
    private static final int INDEX_DATA = 2;

    private final long floorId;
    private final TileProvider tileProvider;
    private final DiskLruCache cache;

    CachedTileProvider(long floorId, TileProvider tileProvider, DiskLruCache cache) {
        this.floorId = floorId;
        this.tileProvider = tileProvider;
        this.cache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Floor, zoom, x and y are joined with underscores, so distinct tiles get distinct keys:
        // floor 7, zoom 18, x 100, y 200 give "7_18_100_200".
        String key = floorId + "_" + zoom + "_" + x + "_" + y;

        // A cache hit returns without calling the wrapped provider; any read failure is logged and
        // treated as a miss.
        Tile tile = readTile(key);
        if (tile != null) {
            return tile;
        }

        tile = tileProvider.getTile(x, y, zoom);
        // NO_TILE and a tile not available right now are handed on without being kept.
        if (tile != null && tile != NO_TILE && tile.data != null) {
            writeTile(key, tile);
        }
        return tile;
    }

    private Tile readTile(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }
            int width = Integer.parseInt(snapshot.getString(INDEX_WIDTH));
            int height = Integer.parseInt(snapshot.getString(INDEX_HEIGHT));
            InputStream in = snapshot.getInputStream(INDEX_DATA);
            // The stored length sets the buffer's starting size; it is a long and is cast to int
            // for that.
            ByteArrayOutputStream data = new ByteArrayOutputStream((int) snapshot.getLength(INDEX_DATA));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            return new Tile(width, height, data.toByteArray());
        } catch (IOException | NumberFormatException e) {
            PwLog.e(TAG, "Could not read cached tile " + key, e);
            return null;
        } finally {
            // The snapshot holds open streams on the entry, so it is closed on every path, hits
            // included.
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    private void writeTile(String key, Tile tile) {
        DiskLruCache.Editor editor = null;
        try {
            editor = cache.edit(key);
            // Another thread is writing this tile.
            if (editor == null) {
                return;
            }
            editor.set(INDEX_WIDTH, String.valueOf(tile.width));
            editor.set(INDEX_HEIGHT, String.valueOf(tile.height));
            OutputStream out = editor.newOutputStream(INDEX_DATA);
            out.write(tile.data);
            // The data stream is closed before commit so all bytes reach the entry; commit then
            // publishes width, height and data together.
            out.close();
            editor.commit();
        } catch (IOException e) {
            PwLog.e(TAG, "Could not cache tile " + key, e);
            if (editor != null) {
                // Aborting discards the partial entry, so a later read does not find half a tile.
                editor.abortUnlessCommitted();
            }
        }
    }
}
