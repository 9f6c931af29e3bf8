/*
 * Package-private helpers for the map view: a test of whether a bitmap is on screen, a zoom range
 * check and bitmap scaling.
 */
package com.dorvofen.mapping;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dorvofen.core.PwLog;

class Utils {

	private static final String TAG = "Mapping Utils";


	public static boolean bitmapIsInDisplay(float gLeft, float gTop, float bitmapWidth, float bitmapHeight,
	                                                 float viewWidth, float viewHeight) {
		PwLog.p(TAG, gLeft + ", " + gTop + ", " + bitmapWidth + ", " + bitmapHeight + ", " + viewWidth + ", " + viewHeight);
		RectF object = new RectF(gLeft, gTop, gLeft + bitmapWidth, gTop + bitmapHeight);
		RectF map = new RectF(0, 0, viewWidth, viewHeight);
		// The bitmap counts as in display when any part overlaps the view. For example, gLeft -10
		// with width 20 on a 100-wide view spans -10 to 10 and returns true, while gLeft 100 only
		// touches the right edge and returns false, because RectF.intersects needs a strict
		// overlap.
		boolean contains = map.contains(object);
		boolean intersects = RectF.intersects(map, object);

		return (contains || intersects);
	}

	/**
	 * Example: zoom 5 with min 2 and max 0 is in range; with max 4 it is not.
	 */
	public static boolean isInZoomLevel(int currentZoom, float minZoom, float maxZoom) {
		// A max zoom below 1 means no upper limit
		return currentZoom >= minZoom && (maxZoom < 1f || currentZoom <= maxZoom);
	}

	public static Bitmap scaleBitmap(Bitmap bm, float scale) {
		if (bm == null) {
			return null;
		}

		if (scale == 1.0f) {
			return bm; // No scaling need be done
		}

		// For any other scale a new bitmap is created with filtering off; scale 0.5 on a 200 by
		// 100 bitmap gives about 100 by 50.
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
	}


}
