/*
 * Glides a marker toward its latest target point instead of jumping there. setDestinationPoint
 * records the target. Each interpolate call moves the current point a tenth of the remaining way,
 * converts it to screen coordinates and passes it to the subclass's onInterpolatedDraw. It then
 * calls invalidate while that screen position still differs from the target's, so redraws keep
 * driving the motion.
 */
package com.dorvofen.bluedot;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.PwMapView;
import com.dorvofen.mapping.model.PwCoordinateSpace;

/* package */abstract class Interpolate {

    private static final String TAG = "Interpolate";

    private PointF mInterpolatedPoint;
    private PointF mDestinationPoint;

    private static final float FRAC = 0.1f;

    public PointF getInterpolatedPoint() {
        return mInterpolatedPoint;
    }

    public abstract void onInterpolatedDraw(Canvas canvas, PointF screenPoint);

    public void setDestinationPoint(PointF location) {
        if (location == null) {
            String errorState = "Location object cannot be null.";
            PwLog.p(TAG, errorState);
            throw new IllegalArgumentException(errorState);
        }

        // The first destination also becomes the current point, so the marker appears there
        // directly. The caller's PointF is stored, not copied.
        if (mInterpolatedPoint == null) {
            mInterpolatedPoint = location;
        }

        mDestinationPoint = location;
    }

    public abstract void invalidate();

    public void interpolate(PwMapView mapView, Canvas canvas,
                            PwCoordinateSpace coordinateSpace) {
        if (mapView == null) {
            return;
        }

        // setDestinationPoint sets both fields together, so this check skips drawing until a first
        // destination exists.
        if (mInterpolatedPoint == null && mDestinationPoint == null) {
            return;
        }

        PointF newInterpolatedPoint = calculate(mInterpolatedPoint,
                mDestinationPoint, FRAC);
        mInterpolatedPoint = newInterpolatedPoint;

        PointF interpolatedPointOnScreen = new PointF();
        PointF destinationPointOnScreen = new PointF();

        interpolatedPointOnScreen.x = coordinateSpace.convertX(newInterpolatedPoint.x);
        interpolatedPointOnScreen.y = coordinateSpace.convertY(newInterpolatedPoint.y);
        destinationPointOnScreen.x = coordinateSpace.convertX(mDestinationPoint.x);
        destinationPointOnScreen.y = coordinateSpace.convertY(mDestinationPoint.y);

        onInterpolatedDraw(canvas, interpolatedPointOnScreen);

        if (!interpolatedPointOnScreen.equals(destinationPointOnScreen)) {
            invalidate();
        }

    }

    private static PointF calculate(PointF locationA, PointF locationB,
                                    float frac) {
        if (locationA == null || locationB == null) {
            throw new IllegalArgumentException("Cannot be null.");
        }

        // Linear step toward B. Example with frac 0.1: x moving from 0 toward 100 goes 10, 19,
        // 27.1, each step closing a tenth of the remaining gap.
        float nx = locationA.x + (locationB.x - locationA.x) * frac;
        float ny = locationA.y + (locationB.y - locationA.y) * frac;

        PointF location = new PointF();
        location.x = nx;
        location.y = ny;

        return location;
    }

}
