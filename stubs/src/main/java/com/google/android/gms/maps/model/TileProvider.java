// Stands in for Google Maps' TileProvider (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

/**
 * Hands out the tile images of a tile overlay.
 */
public interface TileProvider {

    /** Returned when there is no tile at a place; the map does not ask for it again. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * @return the tile at x, y (web Mercator tile numbers) and zoom, {@link #NO_TILE}, or null when
     * the tile is not available right now
     */
    Tile getTile(int x, int y, int zoom);
}
