package com.dorvofen.mapping;

import android.graphics.PointF;

import com.dorvofen.mapping.model.PwPoint;

/**
 * Callback used when POI is clicked.
 */
public interface PwOnPOIClickListener {
    /**
     * Called when a POI is clicked.
     *
     * @param poi      {@link com.dorvofen.mapping.model.PwPoint} that was clicked
     * @param pointF   point (x,y) in the map where the click occurred.
     * @param screenF  point (x,y) on the screen where the click occurred.
     */
    void onClick(PwPoint poi, PointF pointF, PointF screenF);
}
