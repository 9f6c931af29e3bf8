package com.dorvofen.mapping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.PwCoordinateSpace;
import com.dorvofen.mapping.model.PwMarker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * {@link PwMarker} layer  Allows adding and removing {@link PwMarker} that are
 * displayed {@link PwMapView}
 *
 */
public class PwMarkerLayer implements PwMapViewLayer {
	private static final String TAG = PwMarkerLayer.class.getSimpleName();



	private PwMapView mPwMapView = null;

	/**
	 * List of {@link PwMarker} being managed by this layer
	 */
	private ArrayList<PwMarker> mMarkers = new ArrayList<PwMarker>();


	public PwMarkerLayer() {
	}

	/**
	 * Add a marker to managed {@link PwMarker} list
	 * <p/>
	 * Added marker will now be drawn on the {@link PwMapView}.
	 *
	 * @param marker The {@link PwMarker} to add to the {@link PwMapView}.
	 */

	public void addMarker(PwMarker marker) {

		// Null and duplicate markers (by equals) are ignored, and the view is redrawn only when
		// the list really changed.
		if (marker != null && !mMarkers.contains(marker)) {
			mMarkers.add(marker);
			if (mPwMapView != null) {
				mPwMapView.invalidate();
			}
		}

	}

	/**
	 * Remove a {@link PwMarker}
	 *
	 * @param marker A {@link PwMarker} already added to the {@link PwMapView}
	 * @return True if the marker was removed
	 */
	public boolean removeMarker(PwMarker marker) {
		boolean result = mMarkers.remove(marker);

		if (result && mPwMapView != null) {
			mPwMapView.invalidate();
		}

		return result;
	}

	/**
	 * Removes all the {@link PwMarker}
	 */
	public void removeAllMarkers() {
		// Like removeMarker this redraws the view, so cleared markers leave the screen. The null
		// check covers calls after onDestroy.
		if (mMarkers != null) {
			mMarkers.clear();
		}
		if (mPwMapView != null) {
			mPwMapView.invalidate();
		}
	}

	/**
	 * Gets a list of all the {@link PwMarker} being managed
	 *
	 * @return List of {@link PwMarker}
	 */
	public ArrayList<PwMarker> getMarkers() {
		// Returns the live list, so changes made by the caller affect what is drawn.
		return mMarkers;
	}

	@Override
	public void onDraw(Context context, Canvas c, PwCoordinateSpace coordinateSpace, int zoomLevel, Resources res) {
		// Also covers the null list left after onDestroy.
		if (mMarkers == null || mMarkers.isEmpty()) {
			return;
		}


		float x, y;
		// Relies on onCreate having set the view; calling onDraw before onCreate or after
		// onDestroy throws NullPointerException.
		long currentFloorId = mPwMapView.getCurrentFloorId();

		for (final PwMarker marker : mMarkers) {
			// A marker is skipped on this frame while its bitmap loads; once the bitmap arrives
			// the callback invalidates the view so the marker appears on the next draw. Until a
			// load succeeds, each draw starts a new request.
			if (marker.getBitmap() == null) {
				Picasso.with(context)
						.load(marker.getDrawableResId())
						.into(new Target() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
								marker.setBitmap(bitmap);
								if (mPwMapView != null) {
									mPwMapView.invalidate();
								}
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								PwLog.e(TAG, "Couldn't load Marker drawable: " + marker);
							}

							@Override
							public void onPrepareLoad(Drawable placeHolderDrawable) {

							}
						});
				continue;
			}

			if (marker.isVisible() && currentFloorId == marker.getFloorId()) {
				// Offsets are added after conversion, so they are in screen units rather than map
				// units.
				x = coordinateSpace.convertX(marker.x) + marker.xOffset;
				y = coordinateSpace.convertY(marker.y) + marker.yOffset;

				marker.draw(c, x, y, null, false);
			}
		}
	}

	@Override
	public boolean onTouchDown(PointF mapPointF, PointF screenPointF) {

		return false;
	}

	@Override
	public boolean onTouchUp(final PointF mapPointF, final PointF screenPointF) {

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstance, PwMapView mapView) {
		mPwMapView = mapView;

	}

	@Override
	public void onDestroy() {
		// After this the layer cannot be reused: the marker list is null and addMarker would
		// throw.
		mPwMapView = null;
		mMarkers.clear();
		mMarkers = null;

	}

	@Override
	public void onLowMemory() {

	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {

	}

}
