// Stands in for OnStateChangeListener of the uk.co.senab.photoview fork that PwMapView extends, which
// no registry serves.
package uk.co.senab.photoview;

/**
 * Told when the zoom level of a {@link PhotoViewAttacher} changes.
 */
public interface OnStateChangeListener {

    void onZoomLevelChange(int oldZoomLevel, int newZoomLevel);
}
