package com.dorvofen.mapping;

/**
 * Listener that will be notified whenever the {@link com.dorvofen.mapping.PwMapView}'s state changes.
 * For example, whenever the displayed floor level changes or the zoom changes
 */
public interface PwOnMapViewStateChangedListener {
    /**
     * Called when floor is changed.
     *
     * @param previousFloorLevel previous Floor level.
     * @param newFloorLevel  new Floor level.
     */
    void onFloorChange(int previousFloorLevel, int newFloorLevel);

    /**
     * Called when zoom is changed.
     *
     * @param oldZoomLevel       the old zoom level.
     * @param newZoomLevel       the new zoom level.
     */
    void onZoomLevelChange(int oldZoomLevel, int newZoomLevel);
}
