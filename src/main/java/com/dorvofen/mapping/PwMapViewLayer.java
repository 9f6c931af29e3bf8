package com.dorvofen.mapping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;

import com.dorvofen.mapping.model.PwCoordinateSpace;

/**
 * This interface should be implemented from all layers added to the map, in order to have access
 * to those features rendered into the physical map (PDF)
 */
public interface PwMapViewLayer {

    /**
     * Draw method called by the MapView for this layer to chance how it wants to draw itself
     * onto the map (PDF Document)
     * <p/>
     * WARNING! this method is called in the UI thread, don't offload any heavy tasks to this method
     *
     * @param context current application context
     * @param canvas  current canvas to which this layer can draw realted items
     * @param coordinates translation space between View area and the PDF map
     * @param zoomLevel     current zoom level setting for the PDF map
     * @param res current application resources
     */
    void onDraw(Context context, Canvas canvas, PwCoordinateSpace coordinates, int zoomLevel, Resources res);

    /**
     * This method is called every time the user releases their touch event
     * over the area assigned to this layer.
     *
     * The layer should propagate this information to any interested listeners
     *
     * @param flippedPointF  position point in MAP/PDF coordinates
     * @param viewPointF     original position point of the touch event
     *
     * @return true if the event was consumed, false if it should keep propagating
     */
    boolean onTouchUp(PointF flippedPointF, PointF viewPointF);

    /**
     * This method is called every time the user presses down on the screen over the
     * area assigned to this layer.
     *
     * The layer should propagate this information to any interested listeners
     *
     * @param flippedPointF  position point in MAP/PDF coordinates
     * @param viewPointF     original position point of the touch event
     *
     * @return true if the event was consumed, false if it should keep propagating
     */
    boolean onTouchDown(PointF flippedPointF, PointF viewPointF);

    /**
     * Called before the layer is inserted into the overlay stack
     *
     * @param savedInstanceState saved state for the application Activity, if any
     * @param mapView            current map view in which the layer is going to attach
     */
    void onCreate(Bundle savedInstanceState, PwMapView mapView);

    /**
     * any resources should be freed when this occurs
     */
    void onDestroy();

    /**
     * Save any state of the layer
     *
     * @param outstate
     */
    void onSaveInstanceState(Bundle outstate);

    /**
     * Called when memory is low; the layer should free resources it can rebuild, such as bitmaps.
     */
    void onLowMemory();

}
