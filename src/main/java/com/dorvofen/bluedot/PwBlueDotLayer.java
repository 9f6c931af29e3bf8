package com.dorvofen.bluedot;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.PwMapView;
import com.dorvofen.mapping.PwMapViewLayer;
import com.dorvofen.mapping.model.PwCoordinateSpace;

/**
 * A map overlay that draws a blue dot at the user's current location. In this case "blue dot" is only
 * representative of color and style.
 * 
 */
public class PwBlueDotLayer extends Interpolate implements 
        PwMapViewLayer, LocationManager.LocationListener {

    private static final String TAG = "PwBlueDotLayer";

    private static final String BUNDLE_KEY_BLUE_DOT_OBJECT = "blue dot object";
    private static final String BUNDLE_KEY_MODE = "mode";
    private static final String BUNDLE_KEY_IS_TOUCHED_EVENT = "touched event";
    private static final String BUNDLE_KEY_POINT = "point on map";
    private static final String BUNDLE_KEY_DRAW_BLUE_DOT = "draw blue dot";

    private static final int MODE_STAY_CENTER = 1;
    private static final int MODE_NORMAL = 2;
    private static final int MODE_LOCATE_ME = 3;

    private static final int CENTER_ZOOM_LEVEL = 2;

    private static final int FLAG_NO_LIVE_BLUE_DOT = Integer.MIN_VALUE;


    private PwMapView mMapView;
    private DrawBlueDot mDrawBlueDot;
    private BlueDot mLatestMSEBlueDot;
    private LocationManager mLocationManager;
    private int mMode;
    private boolean mIsTouchEventTriggered=false;

    /**
     * Point on the map.
     */
    private PointF mPointOnMap;


    /**
     * Listener to get notified about the first onBlueDotAvailable() callback.
     */
    private PwBlueDotListener mPwBlueDotListener;

    /**
     * Constructor.
     */
    public PwBlueDotLayer() {
        super();
        mMode = MODE_NORMAL;
        mPointOnMap = new PointF();
        // Integer.MIN_VALUE stored in a float marks "no live location"; hasLiveLocation() compares
        // against it, so both coordinates must be set to it together.
        mPointOnMap.x = FLAG_NO_LIVE_BLUE_DOT;
        mPointOnMap.y = FLAG_NO_LIVE_BLUE_DOT;
        mDrawBlueDot = new DrawBlueDot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PwMapView pwMapView) {
        PwLog.d(TAG, "PwBlueDotLayer.onCreate().");

        mMapView = pwMapView;
        // getApplicationContext() reads mMapView, so mMapView must be assigned on the line before
        // this one or the manager gets a null context.
        mLocationManager = new LocationManager(getApplicationContext(), pwMapView.getMapData());
        mLocationManager.requestLocationUpdate(this, pwMapView.getContext());

        PwLog.d(TAG, "PwBlueDotLayer.onStart() current number of requests is "
                + mLocationManager.getNumberOfRequests());

        if (savedInstanceState != null) {
            // Restored state replaces the constructor defaults; any of these parcelables may come
            // back null, and onDraw re-creates mPointOnMap when it is null.
            mLatestMSEBlueDot = savedInstanceState.getParcelable(BUNDLE_KEY_BLUE_DOT_OBJECT);
            mMode = savedInstanceState.getInt(BUNDLE_KEY_MODE);
            mIsTouchEventTriggered =savedInstanceState.getBoolean(BUNDLE_KEY_IS_TOUCHED_EVENT);
            mPointOnMap = savedInstanceState.getParcelable(BUNDLE_KEY_POINT);
            mDrawBlueDot = savedInstanceState.getParcelable(BUNDLE_KEY_DRAW_BLUE_DOT);
            PwLog.d(TAG, "mPointOnMap is " + (mPointOnMap == null ? "null." : "is not null."));
            if (mLatestMSEBlueDot != null) {
                // Re-seeds the interpolation target from the restored fix so drawing resumes at
                // the last known position and does not jump from the origin.
                setDestinationPoint(new PointF(mLatestMSEBlueDot.x, mLatestMSEBlueDot.y));
            }
        }
        // A listener set before onCreate had no manager to attach to; passing it through again
        // hands it to the newly created manager.
        if (mPwBlueDotListener != null) {
            setBlueDotListener(mPwBlueDotListener);
        }
    }

    @Override
    public void onDestroy() {
        PwLog.d(TAG, "PwBlueDotLayer.onDestroy().");

        if (mLocationManager != null) {
            // Stops updates from reaching this layer after it is destroyed; without this the
            // manager keeps a reference to the layer.
            mLocationManager.removeUpdates(this);

            PwLog.d(TAG,
                    "PwBlueDotLayer.onDestroy: is mLocationManager active "
                            + mLocationManager.isActive());
        }
    }

    @Override
    public void onLowMemory() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        PwLog.d(TAG, "PwBlueDotLayer.onSavedInstanceState().");
        outState.putParcelable(BUNDLE_KEY_BLUE_DOT_OBJECT, mLatestMSEBlueDot);
        outState.putInt(BUNDLE_KEY_MODE, mMode);
        outState.putBoolean(BUNDLE_KEY_IS_TOUCHED_EVENT, mIsTouchEventTriggered);
        outState.putParcelable(BUNDLE_KEY_POINT, mPointOnMap);
        outState.putParcelable(BUNDLE_KEY_DRAW_BLUE_DOT, mDrawBlueDot);
    }

    /**
     * When the touch ends, set mIsTouchEventTriggered to false.
     */
    @Override
    public boolean onTouchUp(PointF mapPoint, PointF touchPoint) {
        mIsTouchEventTriggered = false;
        // Returns false so the map view still handles the gesture; this layer only tracks whether
        // a touch is in progress.
        return false;
    }

    /**
     * If there is a touch event, set mIsTouchEventTriggered to true.
     */
    @Override
    public boolean onTouchDown(PointF mapPoint, PointF touchPoint) {
        mIsTouchEventTriggered = true;
        return false;
    }


    /**
     * First, check to make sure that mMapView is not null. Then, call invalidate() if mMapView is shown.
     */
    @Override
    public void onBlueDotLocationListener(BlueDot blueDot) {
        PwLog.d(TAG, "onBlueDotLocationListener: " + blueDot);
        // Updates are dropped while the map is hidden, so mLatestMSEBlueDot can lag behind the
        // newest fix until the map is shown again.
        if (mMapView != null && mMapView.isShown() == true) {
            PointF point;
            if (blueDot == null) {
                // A null fix is turned into the sentinel point, so the interpolated draw hides the
                // dot rather than drawing it at (0,0).
                point = new PointF(FLAG_NO_LIVE_BLUE_DOT, FLAG_NO_LIVE_BLUE_DOT);
            } else {
                point = new PointF(blueDot.x, blueDot.y);
            }
            setDestinationPoint(point);
            // Stored after setDestinationPoint so that onDraw, run by invalidate(), sees the new
            // fix and the new target together.
            mLatestMSEBlueDot = blueDot;
            invalidate();
        }
    }

    /**
     * Draw the blue dot onto the map.
     */
    @Override
    public void onDraw(Context context, Canvas canvas,
        final PwCoordinateSpace coordinateSpace, int pointSystem, 
        Resources resources) {

        if (hasErrorOnDraw(context, canvas, coordinateSpace)) {
            return;
        }

        long blueDotFloorId = mLatestMSEBlueDot.getFloorId();
        long mapFloorId = mMapView.getCurrentFloorId();

        PwLog.d(TAG, "draw onBlueDotLocationListener blueDotFloorId=" + blueDotFloorId + ", " +
                "mapFloorId=" + mapFloorId);

        // The dot is drawn only on the floor it was located on; a fix on another floor draws
        // nothing.
        if (blueDotFloorId != mapFloorId) {
            return;
        }

        // Restoring from a bundle can leave this null, so it is re-created before the coordinates
        // are written.
        if (mPointOnMap == null) {
            mPointOnMap = new PointF();
        }

        // convert point to map point
        mPointOnMap.x = coordinateSpace.convertX(mLatestMSEBlueDot.x);
        mPointOnMap.y = coordinateSpace.convertY(mLatestMSEBlueDot.y);


        mDrawBlueDot.setRadarAccuracyDistance(coordinateSpace);
        if (mMode == MODE_STAY_CENTER) {
            mDrawBlueDot.draw(canvas, mPointOnMap.x, mPointOnMap.y, true);
            if(!mIsTouchEventTriggered) {
                // Centering is skipped while a finger is down so the user's pan is not fought by
                // re-centering on every frame.
                mMapView.centerToPointInMap(new PointF(mPointOnMap.x, mPointOnMap.y),
                        CENTER_ZOOM_LEVEL);
            }
        } else if (mMode == MODE_LOCATE_ME) {
            // Locate-me is a one-shot mode: it draws once and then falls back to normal, so the
            // next frame interpolates again.
            mMode = MODE_NORMAL;
            mDrawBlueDot.draw(canvas, mPointOnMap.x, mPointOnMap.y, true);
        } else if (mMode == MODE_NORMAL) {
            if(!mIsTouchEventTriggered) {
                interpolate(mMapView, canvas, coordinateSpace);
            } else {
                // While touching, the dot is frozen at the current interpolated point instead of
                // animating, which avoids moving it during a pan.
                PointF interpolatedPoint = getInterpolatedPoint();
                float x = coordinateSpace.convertX(interpolatedPoint.x);
                float y = coordinateSpace.convertY(interpolatedPoint.y);
                mDrawBlueDot.draw(canvas, x, y, false);
            }
        }
    }

    /**
     * This is a callback that will be triggered by Interpolate. If there is live location, then draw a the blue
     * dot at the location.
     */
    @Override
    public void onInterpolatedDraw(Canvas canvas, PointF location) {
        // Interpolation can still run after the fix is lost; the sentinel check keeps the dot from
        // being drawn at the sentinel coordinates.
        if (hasLiveLocation() == true) {
            mDrawBlueDot.draw(canvas, location.x, location.y, true);
        }
    }

    @Override
    public void invalidate() {
        if (mMapView != null) {
            mMapView.invalidate();
        }
    }

    /**
     * Enables or disables keeping the map centered on the blue dot. When enabled and a blue dot point exists, the
     * map is centered on it right away.
     * 
     * @param enable Calling this function with true enables the centering mode; false returns us to a normal map mode.
     */
    public void enableCentering(boolean enable) {
        if (enable) {
            mMode = MODE_STAY_CENTER;
            // mPointOnMap holds the last drawn map position, so centering here uses the point from
            // the previous frame, not the newest fix.
            if (mMapView != null && mPointOnMap != null && hasLiveLocation()) {
                mMapView.centerToPointInMap(new PointF(mPointOnMap.x,
                        mPointOnMap.y), CENTER_ZOOM_LEVEL);
            }
        } else {
            mMode = MODE_NORMAL;
        }
    }

    /**
     * Pans and center the map view to current blue dot location.
     */
    public void centerBlueDot() {
        // The mode is set even with no live location, so the next onDraw with a fix still runs the
        // one-shot locate-me path.
        mMode = MODE_LOCATE_ME;
        if (mMapView != null && mPointOnMap != null && hasLiveLocation()) {
            mMapView.centerToPointInMap(new PointF(mPointOnMap.x, mPointOnMap.y),
                    CENTER_ZOOM_LEVEL);
        }
    }

    /**
     * Determines if a live location is set. Before the blue dot point is set, if there is a location update, the blue
     * dot is drawn. If location updates stop, and mPointOnMap is null, the blue dot should not be drawn.
     * 
     * @return True if mPointOnMap is not null and a valid location exists.
     */
    private boolean hasLiveLocation() {
        if (mPointOnMap != null) {
            // Either coordinate equal to the sentinel means no fix; a real fix exactly at
            // Integer.MIN_VALUE would also read as none.
            return mPointOnMap.x != FLAG_NO_LIVE_BLUE_DOT && mPointOnMap.y != FLAG_NO_LIVE_BLUE_DOT;
        }
        return false;
    }

    private Context getApplicationContext() {
        // Returns null before onCreate, when mMapView is not yet set.
        return mMapView != null && mMapView.getContext() != null ? mMapView.getContext().getApplicationContext() : null;
    }

    /**
     * Returns the most recently received blue dot. If no blue dot has been received, returns null.
     * 
     * @return The last blue dot received.
     */
    public BlueDot getLatestMSEBlueDot() {
        return mLatestMSEBlueDot;
    }

    /**
     * The draw function has to check many different conditions. Outsourcing them to a separate function makes draw(,,,)
     * a little cleaner.
     * 
     * @return true if there is an error in onDraw; false otherwise.
     */
    private boolean hasErrorOnDraw(Context context, Canvas canvas, PwCoordinateSpace coordinateSpace) {
        // Checked in this order because onDraw dereferences mMapView, mDrawBlueDot and
        // mLatestMSEBlueDot right after this returns false.
        if (mMapView == null) {
            PwLog.d(TAG, "Cannot draw blue dot. mMapView is null.");
            return true;
        }

        if (mDrawBlueDot == null) {
            PwLog.d(TAG, "Cannot draw blue dot. mDrawBlueDot is null.");
            return true;
        }

        if (mLatestMSEBlueDot == null) {
            PwLog.d(TAG, "Cannot draw blue dot. mLatestMSEBlueDot is null.");
            return true;
        }

        if (coordinateSpace == null) {
            PwLog.d(TAG, "Cannot draw blue dot. coordinateSpace is null.");
            return true;
        }

        if (canvas == null) {
            PwLog.d(TAG, "Cannot draw blue dot. canvas is null.");
            return true;
        }

        if (context == null) {
            PwLog.d(TAG, "Cannot draw blue dot. context is null.");
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Every instance of the same class compares equal, so a collection holds at most one of
        // these layers.
        return true;
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * An interface to get notified about the onBlueDotAvailable callback.
     */
    public static interface PwBlueDotListener {
        /**
         * Invoked when the first onBlueDotLocationListener callback happens.
         */
        public void onBlueDotAvailable();
    }

    /**
     * Set an instance of PwBlueDotListener to notify when the first onBlueDotLocationListener callback happens.
     */
    public void setBlueDotListener(PwBlueDotListener listener) {
        mPwBlueDotListener = listener;

        if (mLocationManager != null) {
            // The field is written directly, so a listener set after onCreate still reaches the
            // existing manager.
            mLocationManager.pwBlueDotListener = listener;
        }
    }
}
