// Stands in for Google Maps' TileOverlay (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

/**
 * A layer of tiles on the map. Nothing is drawn: a run asks it for a tile with
 * {@link #getTile(int, int, int)}, which hands out what its {@link TileProvider} gives.
 */
public final class TileOverlay {

    private final TileProvider tileProvider;
    private final boolean fadeIn;
    private final float zIndex;
    private boolean visible;
    private boolean removed;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.getTileProvider();
        fadeIn = options.getFadeIn();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    /** @return the provider's tile at x, y and zoom (web Mercator tile numbers) */
    public Tile getTile(int x, int y, int zoom) {
        // Asks the provider on every call. The real overlay caches tiles until clearTileCache().
        return tileProvider.getTile(x, y, zoom);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the overlay off the map; it leaves {@code GoogleMap.getTileOverlays()}. */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public float getZIndex() {
        return zIndex;
    }
}
