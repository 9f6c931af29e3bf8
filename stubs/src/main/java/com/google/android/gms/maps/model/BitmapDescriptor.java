// Stands in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a bitmap or a drawable resource id, kept so that a run can read it.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** @return the bitmap, or null for a descriptor made from a resource */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** @return the drawable resource id, or 0 for a descriptor made from a bitmap */
    public int getResourceId() {
        return resourceId;
    }
}
