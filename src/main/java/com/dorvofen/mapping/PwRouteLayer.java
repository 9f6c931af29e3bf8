package com.dorvofen.mapping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;

import com.dorvofen.mapping.model.PwCoordinateSpace;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.PwRoute;

import java.util.ArrayList;

/**
 * Layer that draws a {@link PwRoute} on the
 * {@link com.dorvofen.mapping.PwMapView}
 *
 */
public class PwRouteLayer implements PwMapViewLayer {

	@SuppressWarnings("unused")
	private static final String TAG = PwRouteLayer.class.getSimpleName();

	private static final String _CURRENT_SEGMENT_END_INDEX = "current_segment_end_index";
	private static final String _SEGMENT_POINT_IDS = "segment_point_ids";

	/**
	 * Highlight color and width sit on top of the wider base stroke, so the traveled part shows as
	 * a thinner line inside the base route.
	 */
	private static final int ROUTE_BASE_COLOR = Color.parseColor("#FF448BEA");
	private static final int ROUTE_HIGHLIGHT_COLOR = Color.parseColor("#FFD71E27");
	private static final float ROUTE_BASE_STROKE_WIDTH = 15;
	private static final float ROUTE_HIGHLIGHT_STROKE_WIDTH = 8;


	private PwMapView mMapView = null;

	private final PwRoute mRoute;

	/**
	 * Paint for the primary (non highlighted) route
	 */
	private final Paint mRoutePaint;

	/**
	 * Paint for the highlighted portion of the route
	 */
	private final Paint mRouteHighlightPaint;

	/**
	 * Whole route
	 */
	private final Path mRoutePath;

	/**
	 * Segment of path that should be highlighted
	 */
	private final Path mRouteHighlightPath;

	/**
	 * Segment point indices, kept across saved instance state
	 */
	private ArrayList<Integer> mSegmentPointIndices;

	/**
	 * Index of the last route point in the highlighted segment
	 */
	private int mCurrentSegmentEndIndex;

	public PwRouteLayer(PwRoute route) {
		assert route != null;

		mRoute = route;

		mRoutePaint = new Paint();
		mRoutePaint.setColor(ROUTE_BASE_COLOR);
		mRoutePaint.setStrokeWidth(ROUTE_BASE_STROKE_WIDTH);
		mRoutePaint.setDither(true);
		mRoutePaint.setStyle(Paint.Style.STROKE);
		mRoutePaint.setStrokeJoin(Paint.Join.ROUND);
		mRoutePaint.setStrokeCap(Paint.Cap.ROUND);
		mRoutePaint.setPathEffect(new CornerPathEffect(10));
		mRoutePaint.setAntiAlias(true);

		// Copies every base setting (style, joins, caps, corner effect, anti-alias) and then
		// changes only the color and width.
		mRouteHighlightPaint = new Paint(mRoutePaint);
		mRouteHighlightPaint.setColor(ROUTE_HIGHLIGHT_COLOR);
		mRouteHighlightPaint.setStrokeWidth(ROUTE_HIGHLIGHT_STROKE_WIDTH);

		mRoutePath = new Path();
		mRouteHighlightPath = new Path();

		mSegmentPointIndices = new ArrayList<Integer>();
		mCurrentSegmentEndIndex = 0;
	}

	@Override
	public void onDraw(Context context, Canvas c, PwCoordinateSpace coordinateSpace, int zoomLevel, Resources res) {
		float x, y;
		boolean drawStarted = false;

		ArrayList<PwPoint> routePath = mRoute.getPoints();
		if (routePath == null || routePath.isEmpty()) {
			return;
		}

		final int pathSize = routePath.size();
		// A single point cannot form a line, so nothing is drawn.
		if (pathSize == 1) {
			// Only one point, it is the starting/destination point
			return;
		}

		// The paths are rebuilt from scratch on every frame.
		mRoutePath.rewind();
		mRouteHighlightPath.rewind();

		// Points on other floors are skipped and the remaining ones are joined in order. For
		// example, with levels 1,1,2,1 on floor 1, point 3 joins straight to point 1.
		for (int i = 0; i < pathSize; i++) {
			final PwPoint routePoint = routePath.get(i);

			//only draw points on current floor
			if (routePoint.getLevel() == mMapView.getCurrentFloorLevel()) {

				x = coordinateSpace.convertX(routePoint.x);
				y = coordinateSpace.convertY(routePoint.y);

				if (!drawStarted) {
					mRoutePath.moveTo(x, y);
					// Points up to mCurrentSegmentEndIndex are also drawn in highlight. If the
					// first point on this floor is past that index, the highlight path stays
					// empty.
					if (i <= mCurrentSegmentEndIndex) {
						mRouteHighlightPath.moveTo(x, y);
					}
					drawStarted = true;
				} else {
					mRoutePath.lineTo(x, y);

					if (i <= mCurrentSegmentEndIndex) {
						mRouteHighlightPath.lineTo(x, y);
					}
				}
			}
		}

		// The highlight is drawn second so it sits on top of the base route.
		c.drawPath(mRoutePath, mRoutePaint);
		c.drawPath(mRouteHighlightPath, mRouteHighlightPaint);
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
		mMapView = mapView;



		if (savedInstance != null) {
			// If the key is missing, getInt returns 0, which resets the highlight to the start.
			mCurrentSegmentEndIndex = savedInstance.getInt(_CURRENT_SEGMENT_END_INDEX);
			// The list is saved and restored but never read by the drawing code.
			mSegmentPointIndices = savedInstance.getIntegerArrayList(_SEGMENT_POINT_IDS);

			if (mSegmentPointIndices == null) {
				mSegmentPointIndices = new ArrayList<Integer>();
			}
		}
	}

	@Override
	public void onDestroy() {
		mRoutePath.reset();
		mRoutePaint.reset();

		mRouteHighlightPath.reset();
		mRouteHighlightPaint.reset();
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		outstate.putInt(_CURRENT_SEGMENT_END_INDEX, mCurrentSegmentEndIndex);
		outstate.putIntegerArrayList(_SEGMENT_POINT_IDS, mSegmentPointIndices);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Route layers are equal when they draw equal routes.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		return mRoute.equals(((PwRouteLayer) o).mRoute);
	}

	@Override
	public int hashCode() {
		return mRoute.hashCode();
	}

	/**
	 * Make the next segment of the route highlighted
	 */
	public void nextRouteSegment() {
		// mRoute.getPoints() runs before the mRoute null check, so that check never prevents a
		// NullPointerException.
		ArrayList<PwPoint> routePointList = mRoute.getPoints();


		if (mRoute == null || routePointList == null || routePointList.isEmpty() || mMapView == null) {
			return;
		}

		PwPoint startPoint;
		final int routeSize = routePointList.size();
		// Moves the end index forward to the next transit point. If the point after it is also a
		// transit point and not a portal, that one is included too, e.g. transit points at 4 and 5
		// (5 not a portal) give end index 5.
		for (int i = mCurrentSegmentEndIndex + 1; i < routeSize; i++) {
			//Mark the next transit point
			startPoint = routePointList.get(i);
			if (startPoint.isTransitPoint()) {
				final int iPlusOne = i + 1;
				if (iPlusOne < routeSize && (routePointList.get(iPlusOne).isTransitPoint())
						&& (!routePointList.get(iPlusOne).isPortal())) {
					mCurrentSegmentEndIndex = iPlusOne;

				} else {
					mCurrentSegmentEndIndex = i;
				}

				invalidate(startPoint.getFloorId());

				//Look no further
				return;
			}
		}

		// With no transit point ahead, the whole route is highlighted. The index is routeSize-1
		// and never goes past the end.
		mCurrentSegmentEndIndex = routeSize - 1;
		invalidate(routePointList.get(mCurrentSegmentEndIndex).getFloorId());

	}

	private void invalidate(long floorId) {
		// Switches the map to the floor of the new segment end before redrawing.
		mMapView.setCurrentFloorById(floorId);
		mMapView.invalidate();
	}

	/**
	 * Make the previous segment of the route highlighted
	 */
	public void previousRouteSegment() {
		ArrayList<PwPoint> routePointList = mRoute.getPoints();
		if (mRoute == null || routePointList == null || routePointList.isEmpty() || mMapView == null) {
			return;
		}

		PwPoint startPoint;
		// An end on the second point of a transit pair (see nextRouteSegment) steps back past the
		// pair's first point too.
		int last = mCurrentSegmentEndIndex - 1;
		if (last > 0 && routePointList.get(last).isTransitPoint()
				&& routePointList.get(mCurrentSegmentEndIndex).isTransitPoint()
				&& !routePointList.get(mCurrentSegmentEndIndex).isPortal()) {
			last--;
		}
		// Mirror of nextRouteSegment: steps back to the previous transit point, pairing with the
		// point before it under the same rule.
		for (int i = last; i >= 0; i--) {
			startPoint = routePointList.get(i);
			if (startPoint.isTransitPoint()) {
				final int iMinusOne = i - 1;
				if ((iMinusOne >= 0) && (routePointList.get(iMinusOne).isTransitPoint())
						&& (!routePointList.get(iMinusOne).isPortal())) {
					mCurrentSegmentEndIndex = iMinusOne;
				} else {
					mCurrentSegmentEndIndex = i;
				}

				invalidate(startPoint.getFloorId());

				//Look no further
				return;
			}
		}

		// With no earlier transit point, the highlight falls back to just the first point.
		mCurrentSegmentEndIndex = 0;

		invalidate(routePointList.get(mCurrentSegmentEndIndex).getFloorId());

	}

	/**
	 * Is there another segment of the route to highlight
	 *
	 * @return True if there is more of the route to highlight
	 */
	public boolean hasNextRouteSegment() {
		ArrayList<PwPoint> routePoints = mRoute.getPoints();
		// The null check on mRoute comes after getPoints(), as in nextRouteSegment.
		return mRoute != null && routePoints != null && mCurrentSegmentEndIndex < routePoints.size() - 1;
	}

	/**
	 * Is there a previous segment of the route to highlight
	 *
	 * @return True if there is a previous segment to highlight
	 */
	public boolean hasPreviousRouteSegment() {
		ArrayList<PwPoint> routePoints = mRoute.getPoints();

		return !(mRoute == null || routePoints == null) && mCurrentSegmentEndIndex > 0;
	}

}
