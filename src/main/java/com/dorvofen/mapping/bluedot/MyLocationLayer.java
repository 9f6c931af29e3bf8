package com.dorvofen.mapping.bluedot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;
import com.dorvofen.mapping.model.Building;

import java.util.ArrayList;
import java.util.List;

/**
 * An object which manages a user's location, and uses that data to manipulate the position of the
 * map camera.
 * 
 * Each instance of this class manages a single {@link PwLocationProvider} instance and the
 * {@link Marker} and {@link Circle} objects showing the user's current position onscreen.
 * 
 * If blue dot smoothing is enabled, this also handles internally updating the
 * user's reported position based on a smoothing algorithm.
 */
class MyLocationLayer implements PwLocationListener, Building.OnFloorChangedListener {

    /**
     * Receives each new heading together with the last known location; the default implementation
     * turns it into a camera move.
     */
    public interface SensorChangedCallback {
        void onSensorChanged(Location newLocation, int duration, float heading);
    }

	private final DorvofenMap mPwMap;
    private final Building building;
    private BlueDotAnimator mBlueDotAnimator;
    private boolean mBlueDotSmoothingEnabled;
	private LocationManager.ModifyLocationListener modifyLocationListener;
	
	private boolean mSnappingToRoute;
	
	/**
	 * Floor id of the last applied location; -1 until a location with a floor id has been applied.
	 */
	private long mCurrentFloorId = -1;

	private boolean mBluedotEnable = false;

    public void addOnLocationUpdateListener(LocationManager.LocationListener listener) {
        updateListeners.add(listener);
    }

    public void removeOnLocationUpdateListener(LocationManager.LocationListener listener) {
        updateListeners.remove(listener);
    }

    private List<LocationManager.LocationListener> updateListeners = new ArrayList<LocationManager.LocationListener>();
	
	private static final String TAG = MyLocationLayer.class.getSimpleName();

	private static final float MARKER_ANCHOR_DEFAULT = 0.5f;
    
    /**
     * Shared by all instances.
     */
    static int i = 0;

    /**
     * Constant value indicating that the MyLocation layer is off.
     */
	public static final int MODE_NORMAL = 0;
	
	/**
     * Constant value indicating that the map will update upon location change.
     */
	public static final int MODE_LOCATE_ME = 1;

	/**
     * Constant value indicating that the map will update upon location change, and will update the
     * camera rotation according to a device's {@link SensorManager}.
     */	
	public static final int MODE_FOLLOW_ME = 3;
	
    /**
     * 33333 microseconds between sensor events, about 30 updates per second.
     */
    private static final int SENSOR_UPDATE_RATE_US = 33333;
    /**
     * Camera animation length in milliseconds; it matches the sensor rate so each move ends about
     * when the next event arrives.
     */
    private static final int CAMERA_MOVE_DURATION = 33;
    
	private int mMyLocationMode;
	/**
	 * Floor currently shown on the map, set by onFloorChanged; -1 until the first floor change.
	 */
	private long mCurrentlyVisibleFloorId = -1;
	
    private float[] mRotationMatrix;
    private float[] mOrientation;
    
    private boolean mTrackingSensors;
    
    private double mHeading;

    private GeomagneticField mGeomagneticField;

    private SensorChangedCallback mSensorChangedCallback;
    
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override public void onSensorChanged(SensorEvent event) {
            // Check that this is a rotation vector type sensor
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                onSensorRotationVectorChanged(event.values);
            }
        }
        
    };
    
    /**
     * Converts a rotation vector into a true-north heading in the range [0, 360) and hands it,
     * with the last location, to mSensorChangedCallback.
     */
    protected void onSensorRotationVectorChanged(float[] values) {
        if (values != null) {
            try {
                // Some devices reject the 4-element vector with IllegalArgumentException; the
                // catch retries with only the first three values.
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
            } catch (IllegalArgumentException e) {
                // for some devices expects vector to be length 3
                // The sensor manager should handle the additional (4th) value, but some devices don't. In that
                // case, lop off any values past the 3rd for the rotation matrix
                if (values.length > 3) {
                	float[] values3 = new float[] {
                		values[0],
                		values[1],
                		values[2]
                	};
                	
                	SensorManager.getRotationMatrixFromVector(mRotationMatrix, values3);
                }
            }
            
            // We need to remap the coordinate system to match the current screen orientation
            // Hard coding screen orientation portrait
            SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, mRotationMatrix);

            // mOrientation[0] receives the azimuth in radians, in the range -PI to PI.
            SensorManager.getOrientation(mRotationMatrix, mOrientation);

            // Geomagnetic declination may have changed if we have moved to a new location so update
            // that here
            Location l = getMyLocation();
            // The declination is only refreshed when a location is known; until then the heading
            // stays magnetic.
            if (l != null) {
	            mGeomagneticField = new GeomagneticField(
	            		Double.valueOf(l.getLatitude()).floatValue(),
	            		Double.valueOf(l.getLongitude()).floatValue(),
	            		Double.valueOf(l.getAltitude()).floatValue(),
	                    System.currentTimeMillis());
            }

            // For example, an azimuth of -PI/2 gives -90 degrees, and mod() below turns it into
            // 270.
            float compassHeading = (float) Math.toDegrees(mOrientation[0]);

            mHeading = computeTrueNorth(compassHeading);
            mHeading = mod(mHeading, 360.0);
            // mLastLocation may still be null here; the default callback ignores a null location.
            mSensorChangedCallback.onSensorChanged(mLastLocation, CAMERA_MOVE_DURATION, (float) mHeading);

        }
    }
    
    /**
	 * Constructor for the MyLocationLayer class
	 * 
	 * @param pwMap A PwMap instance to pipe into the MyLocationLayer listener
	 */
	public MyLocationLayer(PwLocationProvider locationProvider, DorvofenMap pwMap, Building building) {
		// The map and building are required because the default sensor callback and floor
		// selection use them; the location provider may be null.
		if (pwMap == null) {
			throw new IllegalArgumentException("pwMap can not be null");
        }
        if (building == null) {
            throw new IllegalArgumentException("building can not be null");
        }
        this.mLocationProvider = locationProvider;
		this.mPwMap = pwMap;
        this.building = building;

        // getOrientation writes only 3 values, so 9 elements for mOrientation is more than enough.
        mRotationMatrix = new float[9];
        mOrientation = new float[9];
        mSensorManager = (SensorManager) pwMap.getContext().getSystemService(Context.SENSOR_SERVICE);

        mSensorChangedCallback = new SensorChangedCallback() {
            @Override
            public void onSensorChanged(Location newLocation, int duration, float heading) {
                if (newLocation != null) {
                    // The camera only follows the user while the floor on screen is one where the
                    // blue dot may be shown.
                    if (bluedotVisibleOnFloor(mCurrentlyVisibleFloorId)) {

                        float zoom = mPwMap.getGoogleMap().getCameraPosition().zoom;
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()))
                                .zoom(zoom)
                                .bearing(heading)
                                .build();
                        mPwMap.getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(position), duration, null);
                    }
                }
            }
        };
	}

    /**
     * @param sensorChangedCallback the callback to notify when the sensor orientation changes
     */
    public MyLocationLayer(PwLocationProvider locationProvider, DorvofenMap pwMap, Building building, Context context, SensorChangedCallback sensorChangedCallback) {
        // The delegating constructor builds a default callback and sensor manager first; both are
        // replaced below.
        this(locationProvider, pwMap, building);
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (sensorChangedCallback == null) {
            throw new IllegalArgumentException("sensorChangedCallback can not be null");
        }
        mRotationMatrix = new float[9];
        mOrientation = new float[9];
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorChangedCallback = sensorChangedCallback;
    }

    /**
     * Remainder that is never negative for positive b: mod(-90, 360) = 270, where -90 % 360 is
     * -90.
     */
    protected double mod(double a, double b) {
        return ((a % b) + b) % b;
    }

    /**
     * Tells the location provider to stop listening for location updates.
     */
	public void removeLocationUpdates(){
		if (mLocationProvider != null) {
			mLocationProvider.removeLocationUpdates(this);
		}
        // Sensor tracking is stopped along with location updates, so FOLLOW_ME stops rotating the
        // camera.
        removeSensorUpdates();
		if (mBlueDotAnimator != null) {
			mBlueDotAnimator.stop();
		}
		
		if (getMyLocationMarker() !=null && getMyLocationMarker().isVisible()) {
			getMyLocationMarker().setVisible(false);
		}
		
		if (getMyLocationAccuracyCircle() != null && getMyLocationAccuracyCircle().isVisible()) {
			getMyLocationAccuracyCircle().setVisible(false);
		}
	}
	
	
	/**
	 * Tells the location provider to start listening for location updates.
	 */
	public void requestLocationUpdates(){
		if (mLocationProvider != null) {
			mLocationProvider.requestLocationUpdates(this);
		}
		// Sensor tracking stopped by removeLocationUpdates starts again for FOLLOW_ME.
		if (mMyLocationMode == MODE_FOLLOW_ME && !isTrackingSensors()) {
			requestSensorUpdates();
		}
		
		// Turns off the map's built-in location layer so that only this layer's marker is drawn;
		// the SecurityException is logged and ignored.
		try {
			mPwMap.getGoogleMap().setMyLocationEnabled(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enable of disable bluedot on map
	 * @param bluedotEnable set true to enable bluedot, set false to disable bluedot
	 * 
	 */
	public void setBluedotEnable(boolean bluedotEnable) {
		mBluedotEnable = bluedotEnable;
	}
	
	/** 
	 * @return if the bluedot is shown on the map
	 * 
	 */
	public boolean isBluedotEnable() {
		return mBluedotEnable;
	}
    /**
     * True when the dot's floor matches floorId, when the dot has no floor (FLOOR_UNAVAILABLE), or
     * when floorId is -1 (no floor known on screen).
     */
    private boolean bluedotVisibleOnFloor(long floorId) {
    	return (mCurrentFloorId == floorId) || (mCurrentFloorId == PwMapUtils.FLOOR_UNAVAILABLE) || (floorId == -1);    	
    }
	
	void setModifyLocationListener(LocationManager.ModifyLocationListener modifyLocationListener) {
		this.modifyLocationListener = modifyLocationListener;
	}
    
    /**
     * Order: smooth, drop duplicates, store, notify listeners, then switch floors and animate the
     * dot. Listeners are told even when the blue dot is disabled. Any exception is logged and
     * swallowed.
     */
    protected void updateLocation(Location newLocation) {

		try {
			if (newLocation == null) {
				return;
			}

			String provider = PwMapUtils.getLocationProviderFromLocation(newLocation);
			if (provider == null) {
				provider = "unknown";
			}
			long locationFloorId = PwMapUtils.getFloorIdFromLocation(newLocation);

	          PwLog.d(TAG, "reportedFloorId = " + locationFloorId);
	            PwLog.d(TAG, "mCurrentFloorId = " + mCurrentFloorId );
			// if the floorId has changed and the provider is not Fused, remove the last smoothed location list
			if (locationFloorId != mCurrentFloorId && locationFloorId != -1 && !provider.equalsIgnoreCase("Fused")) {
				getBlueDotSmootherInstance().clearLocations();
			}

            // update user's location to the passed location
			Location latestLocation = null;
            if (mBlueDotSmoothingEnabled ) {
            	// The smoother may return null when it does not accept the sample yet; nothing is
            	// updated then.
            	latestLocation = getBlueDotSmootherInstance().addLocation(newLocation);
            	//if latestLocation is null, it means the new passed location does not met requirement, so just return.
            	if (latestLocation == null) {
            		return;
            	}
        	
            } else {
            	latestLocation = newLocation;
            }

            // Identical repeats are dropped so listeners and the animator do not run again for the
            // same fix.
            if (latestLocation.equals(mLastLocation)) {
                return;
            }

            mLastLocation = latestLocation;
            
        	if (modifyLocationListener != null) {
        		modifyLocationListener.onNewLocation(mLastLocation);
        	}

			for (LocationManager.LocationListener updateListener : updateListeners) {
				updateListener.onLocationUpdate(mLastLocation);
			}

        	if(mBluedotEnable){
                LatLng newlocationCoordinates = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
    
                if (mBlueDotAnimator == null) {
                    mBlueDotAnimator = new BlueDotAnimator();
                } else {// this check is to avoid taking beginLatLng from pervious floor when moving to different floor from center icon.
                    // Clearing beginLatLng makes the next animateTo jump straight to the new point
                    // instead of gliding from the previous floor's position.
                    if (mCurrentFloorId != locationFloorId &&  locationFloorId != -1 && !provider.equalsIgnoreCase("Fused")) {
                    	mBlueDotAnimator.beginLatLng = null;
                    }
                }

        		// A location of -1 (no extras) also counts as a change here and is passed to
        		// selectFloorById.
        		if (mCurrentFloorId != locationFloorId) {
                    building.selectFloorById(locationFloorId);
        			mCurrentFloorId = locationFloorId;

	           		// image is updating, visibility of the bluedot can change. 
	           		if (getMyLocationMarker() != null) {
		           		// getMyLocationAccuracyCircle() is assumed to be non-null whenever the
		           		// marker exists; moveTo creates both together.
		           		getMyLocationMarker().setVisible(bluedotVisibleOnFloor(mCurrentlyVisibleFloorId));
		           		getMyLocationAccuracyCircle().setVisible(bluedotVisibleOnFloor(mCurrentlyVisibleFloorId));
	           		}
        		}
	        
	            if(bluedotVisibleOnFloor(mCurrentlyVisibleFloorId)) {
	        		// set the location if provided
	            	//NOTE: this is an animation. this happens a LOT.
	                mBlueDotAnimator.animateTo(newlocationCoordinates, mLastLocation.getAccuracy());
	            }    
        	} 
        }catch (Exception ex) {
			PwLog.e(TAG, "Error occurs in updateLocation: " + ex.getMessage(), ex);
		}
        
        
    }
	
    /**
     * Moves the MyLocation layer to the given LatLng coordinate point. Ideally this is used from
     * an implementing animation algorithm which moves the camera smoothly between points.
     * 
     * @param position Geographic position to move to.
     * @param accuracy The radius of accuracy, expressed in meters; used as the radius of the
     *            circle to be drawn around the user's position, representing their estimated
     *            accuracy level.
     */
    protected void moveTo(LatLng position, float accuracy) {
    	// In LOCATE_ME and FOLLOW_ME, every frame also pans the camera over 100 ms.
    	if(getMyLocationMode() == MODE_FOLLOW_ME || getMyLocationMode() == MODE_LOCATE_ME)
    		mPwMap.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLng(position), 100, null);
        if(getMyLocationMarker() == null)
        	createMyLocationMarker(position);
        else
        	getMyLocationMarker().setPosition(position);
        if(getMyLocationAccuracyCircle() == null)
        	createMyLocationAccuracyCircle(position, accuracy);
        else{
        	getMyLocationAccuracyCircle().setCenter(position);
        	getMyLocationAccuracyCircle().setRadius(accuracy);
        }
    }
    
    /**
	 * Creates the marker (Bluedot) to be placed at the user's current location.
	 */
    protected void createMyLocationMarker(LatLng latlng) {
    	// Create-once: a second call keeps the existing marker.
    	if(mMyLocationMarker != null) {
            return;
    	}
    	mMyLocationMarker = mPwMap.getGoogleMap().addMarker(
        	new MarkerOptions()
        	.icon(getBlueDotIcon(R.drawable.mapping_my_location_blue_dot))
        	.anchor(MARKER_ANCHOR_DEFAULT, MARKER_ANCHOR_DEFAULT)
        	.position(latlng)
        	.zIndex(100)
        	.visible(bluedotVisibleOnFloor(mCurrentlyVisibleFloorId)));
    }

    protected BitmapDescriptor getBlueDotIcon(int r) {
        return BitmapDescriptorFactory.fromResource(r);
    }
    
    /**
	 * Creates the accuracy leading circle to be placed at the user's current location.
	 */
    protected void createMyLocationAccuracyCircle(LatLng latlng, float accuracy){
    	if(mMyLocationAccuracyCircle != null)
    		return;
    	 mMyLocationAccuracyCircle = mPwMap.getGoogleMap().addCircle(
             new CircleOptions()
             .center(latlng)
             .radius(accuracy)
     	 .fillColor(Color.argb(51, 149, 190, 228))
    	 .strokeWidth(2)
             .strokeColor(Color.rgb(149, 190, 228))
        	 .visible(bluedotVisibleOnFloor(mCurrentlyVisibleFloorId)));
    }
    
    protected BlueDotLastAverageSmoother getBlueDotSmootherInstance() {
    	return BlueDotLastAverageSmoother.getInstance();
    }
    
    /**
     * Return the user's current location as a {@link Location} object
     * 
     * @return The currently stored {@link Location} instance
     */
    public Location getMyLocation() {
        return mLastLocation;
    }
    
    /**
     * Return the current {@link PwLocationProvider} instance.
     * 
     * @return A {@link PwLocationProvider} instance
     */
    public PwLocationProvider getLocationProvider() {
        return mLocationProvider;
    }
    
    /**
     * Replace the current {@link PwLocationProvider} instance with a different one.
     * 
     * @param locationProvider new {@link PwLocationProvider} instance
     */
    void setLocationProvider(PwLocationProvider locationProvider) {
        mLocationProvider = locationProvider;
    }

    /**
     * Return whether user's location marker is visible.
     * 
     * @return {@code true} if both the marker and circle are not null and visible; {@code false} otherwise.
     */
    public boolean isVisible() {
    	// Both the marker and the circle must exist and be visible.
    	return (getMyLocationMarker() != null && getMyLocationAccuracyCircle() != null) && (getMyLocationMarker().isVisible() && getMyLocationAccuracyCircle().isVisible());
    }
    
    /**
     * Shows or hides both the current user location marker and the accuracy circle
     * 
     * @param show Visibility flag
     */
    public void toggleVisibility(boolean show) {
    	if (getMyLocationMarker() != null) {
    		if (show) {
    			PwLog.v(TAG, "Show MyLocation marker in toggleVisibility");
    		} else {
    			PwLog.v(TAG, "Hide MyLocation marker in toggleVisibility");
    		}

            // show=true still respects the floor check; it cannot force the dot onto another
            // floor.
            getMyLocationMarker().setVisible(show && bluedotVisibleOnFloor(mCurrentlyVisibleFloorId));
        	getMyLocationAccuracyCircle().setVisible(show && bluedotVisibleOnFloor(mCurrentlyVisibleFloorId));
    	}
    }
    
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Location listener delegation implementation.
     * 
     * Used to redefine how a messenger handles location provider updates, if
     * any at all.
     * 
     * The user's location should only be updated here if the reported location
     * is *not null*.
     */
	@Override
	public void onLocationChanged(final Location l) {
		PwLog.d(TAG, "onLocationChanged...");
		if (l != null) {
	        // update user's location to the passed Location
	        updateLocation(l);
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onLocationUpdateFailed(PwLocationUpdateResult connectionResult) { }
    
    
    
    
    
    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
     * Sensor listeners and callback delegation. 
     * 
     * These are used to manage smoothly driving camera updates around while 
     * in follow-me mode, utilizing the sensor rotation vector.
     */
    
    /**
	 * Adds the geomagnetic declination, if known, to the given magnetic heading.
	 *
	 * @param heading magnetic heading in degrees
	 * @return the heading relative to true north
	 */
    protected float computeTrueNorth(float heading) {
        if (getGeomagneticField() != null) {
            return heading + getGeomagneticField().getDeclination();
        } else {
            return heading;
        }
    }
    
    /**
     * Does nothing when no callback is set; the heading is reset to 0 before sensor events arrive.
     */
    public void requestSensorUpdates() {
    	PwLog.d(TAG, "@requestSensorUpdates");
        if (mSensorChangedCallback != null) {
                mHeading = 0.0;
                mTrackingSensors = true;
                mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SENSOR_UPDATE_RATE_US);
        }
    }

    public void removeSensorUpdates() {
    	PwLog.d(TAG, "@removeSensorUpdates");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        mTrackingSensors = false;
    }

    public boolean isTrackingSensors() {
        return mTrackingSensors;
    }

    protected GeomagneticField getGeomagneticField() {
        return mGeomagneticField;
    }
    
    
    

    
    
	protected Marker getMyLocationMarker() {
		return mMyLocationMarker;
	}
    
	protected Circle getMyLocationAccuracyCircle() {
		return mMyLocationAccuracyCircle;
	}
	
	

	/** the last location applied to the blue dot */
	private Location mLastLocation;
	
	/** the Marker (Bluedot) drawn at the user's location */
	private Marker mMyLocationMarker;
	
	private Circle mMyLocationAccuracyCircle;
	
	private PwLocationProvider mLocationProvider;

	private SensorManager mSensorManager;
    
    
	
	
	
	public boolean isSnappingToRoute() {
		return mSnappingToRoute;
	}
	
	public boolean isBlueDotSmoothingEnabled() {
		return mBlueDotSmoothingEnabled;
	}

	public void setBlueDotSmoothingEnabled(boolean mBlueDotSmoothingEnabled) {
		this.mBlueDotSmoothingEnabled = mBlueDotSmoothingEnabled;
	}

	
	/*
	 * Gets and sets the MyLocation layer state to one of the static pre-determined states.
	 */	
	public int getMyLocationMode() {
		return this.mMyLocationMode;
	}	
	public void setMyLocationMode(final int locationMode) {
		this.mMyLocationMode = locationMode;
		
		// Entering FOLLOW_ME starts the sensors only once; any other mode stops them.
		if(mMyLocationMode == MODE_FOLLOW_ME && !isTrackingSensors())
			requestSensorUpdates();
		else if(mMyLocationMode != MODE_FOLLOW_ME)
			removeSensorUpdates();
		
	}

	@Override
	public void onFloorChanged(Building newBuilding, long newFloorId) {
		PwLog.d(TAG, "changing floor from : " + mCurrentlyVisibleFloorId + " to: " + newFloorId);
		// Marker visibility is recomputed against the floor now on screen.
		this.mCurrentlyVisibleFloorId = newFloorId;
		if (this.mMyLocationMarker != null) {
			mMyLocationMarker.setVisible(bluedotVisibleOnFloor(newFloorId));
			mMyLocationAccuracyCircle.setVisible(bluedotVisibleOnFloor(newFloorId));
		}
	}
	














	/**
	 * Glides the dot from its current point to the newest location over ANIMATE_DURATION ms,
	 * drawing about one frame every ANIMATE_REFRESH_RATE ms. With smoothing off, each frame goes
	 * straight to the end point.
	 */
	private final class BlueDotAnimator implements Runnable {
		
        private static final int ANIMATE_DURATION = 1000;
        private static final int ANIMATE_REFRESH_RATE = 50;

		private final Interpolator interpolator = new LinearInterpolator();
		private final Handler mHandler = new Handler();
		private float mCurrentLocationAccuracy;
		private List<LatLng> mRouteStepPoints;
        private long startTime = SystemClock.uptimeMillis();
		private LatLng mIntermediatePosition;
		
		private LatLng beginLatLng = null;
        private LatLng endLatLng = null;
        private LatLng mSnappedCoordinates;

        private LatLng currentLatLng = null;
        private float mLocationAccuracy;
        
        /**
         * AsyncTask object used to hold the animation's execution thread on.
         */
        private AsyncTask<Void, Void, Double> mAnimationAsyncTask;
        
		public void animateTo(LatLng newLocation, float accuracy) {
			// A repeat of the point already reached is ignored.
			if (newLocation == null || newLocation.equals(currentLatLng)) {
	            return;
	        }

            mLocationAccuracy = accuracy;

			this.mCurrentLocationAccuracy = accuracy;

            // Ensures any preceding calls are stopped before starting a new one.
			mHandler.removeCallbacks(this);
            
            startTime = SystemClock.uptimeMillis();
            if (mAnimationAsyncTask != null) {
            	mAnimationAsyncTask.cancel(true);
    		}
            
            mHandler.removeCallbacks(this);
            
            // beginLatLng is null on the first location and after a floor change; the dot then
            // jumps to the point with no animation.
            if (beginLatLng == null) {
                // The very first location so just set the bluedot to the given location
                beginLatLng = newLocation;
                currentLatLng = newLocation;
                endLatLng = newLocation;
                moveTo(newLocation, accuracy);
            } else {
                // Starting the glide from currentLatLng lets a new target interrupt a running
                // glide without a visible jump.
                beginLatLng = currentLatLng;
                endLatLng = newLocation;
                // Animate bluedot gliding from current to final location
    			mHandler.post(this);               
            }
		}

		/**
		 * Animates the Blue Dot to move a short distance representing the vector
		 * of distance from the last reported location to an updating position
		 */
		@TargetApi(11)
        @Override
		public void run() {
			// Each frame is computed on the thread pool; onPostExecute then moves the marker on
			// the main thread and schedules the next frame.
			mAnimationAsyncTask = new AnimationAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
        public void stop() {
        	try {
				mHandler.removeCallbacks(this); // Cancel/("pause") any
				// subsequent callbacks pending
				if (mAnimationAsyncTask != null && mAnimationAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
					mAnimationAsyncTask.cancel(true); // ... and the current
					// animation job.
				}
			} catch (Exception ex) {
				PwLog.e(TAG, "Error in stop", ex);
			}
		}
        
		private final class AnimationAsyncTask extends AsyncTask<Void, Void, Double> {
			long taskStartTime;
			@Override
			protected void onPreExecute() {
				taskStartTime = System.currentTimeMillis();
			}
			@Override
			protected Double doInBackground(Void... params) {
				if (beginLatLng != null && endLatLng != null) {
					
				double t = 1.0;
				if (mBlueDotSmoothingEnabled) {
				    long elapsed = SystemClock.uptimeMillis() - startTime;
				    // t is the elapsed fraction, clamped to [0, 1]. For example, 250 ms after
				    // startTime, t = 0.25, so the dot sits a quarter of the way to the end point.
				    t = interpolator.getInterpolation(Math.min(Math.max(0f, (elapsed / (float) ANIMATE_DURATION)), 1f));
				   
				    mIntermediatePosition = new LatLng(
				            beginLatLng.latitude + (endLatLng.latitude - beginLatLng.latitude) * t,
				            beginLatLng.longitude + (endLatLng.longitude - beginLatLng.longitude) * t);
				} else {
				    // if smoothing not enabled, use the endLatLng directly
				    mIntermediatePosition = endLatLng;
				}
				
				    return t;
				} else {
					// Returns null when there are no begin or end points.
					return null;
				}
			}
			@Override
			protected void onPostExecute(Double t) {
				try {
					// The frame is applied here on the main thread, which also reads and writes
					// the current point and the last location.
					if (t != null) {
						currentLatLng = mIntermediatePosition;
						// Maintains the last/current location that the blue dot was reported to show.
						if(mLastLocation != null) {
							// The stored location follows the drawn position, so getMyLocation() returns
							// where the dot currently is.
							mLastLocation.setLatitude(currentLatLng.latitude);
							mLastLocation.setLongitude(currentLatLng.longitude);
						}
					}
					// When the snapping state flips, the current frame is drawn and the animation
					// stops with no further frames.
					if (mSnappedCoordinates == null) {
						if (isSnappingToRoute()) {
							mSnappingToRoute = false;
							moveTo(currentLatLng, mCurrentLocationAccuracy);
							mHandler.removeCallbacks(BlueDotAnimator.this);
							this.cancel(true);
							return;
						}
					}else {
						if (!isSnappingToRoute()) {
							mSnappingToRoute = true;
							moveTo(currentLatLng, mCurrentLocationAccuracy);
							mHandler.removeCallbacks(BlueDotAnimator.this);
							this.cancel(true);
							return;
						}
					}
					moveTo(currentLatLng, mCurrentLocationAccuracy);
	
					// With smoothing off, t stays 1.0, so only one frame is drawn.
					if (t < 1.0) {
						long execTaskTime = System.currentTimeMillis() - taskStartTime;
						// Post the next frame of animation.
						long delay = ANIMATE_REFRESH_RATE - execTaskTime;
						if (delay < 0) {
							delay = 0;
						}
						mHandler.postDelayed(BlueDotAnimator.this, delay);
					}
				} catch (Exception e) {
					PwLog.e(TAG, "Error in onPostExecute", e);
				}
			}
		}
        
	}














}
