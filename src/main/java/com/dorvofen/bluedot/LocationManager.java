/*
 * Gathers user position fixes from two sources and hands them to registered listeners on the UI
 * thread via AsyncTask.onPostExecute. While active, a self-rescheduling Runnable starts a
 * background task every five seconds that asks a network service for a BlueDot by hashed MAC
 * address and venue id. With fine-location permission, platform location updates are also
 * requested, and an update whose extras mark it indoor builds a BlueDot locally. A locally built
 * dot stops the network polling, while a fix without the indoor extras removes the platform
 * listener. Callers register with requestLocationUpdate, which starts polling; removeUpdates stops
 * both sources once the last listener leaves.
 */
package com.dorvofen.bluedot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;
import com.dorvofen.mapping.Config;
import com.dorvofen.mapping.Mapping;
import com.dorvofen.mapping.PwMappingUtils;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import retrofit.RetrofitError;

/* package */final class LocationManager {
    private static final String TAG = "LocationManager";
    private static final int INTERVAL = 5000; // 5 seconds

    private Handler mHandler;
    private LocationAsyncTask mAsyncTask;
    /**
     * Used as a set: each listener maps to itself, so a listener added twice is notified once.
     */
    private HashMap<LocationListener, LocationListener> mRequestedListeners;
    private boolean mIsActive;
    private PwBuilding mPwBuildingData;

    public Context mContext;
    /**
     * One-shot callback: pushToListeners fires it on the first non-null dot and then clears it.
     */
    PwBlueDotLayer.PwBlueDotListener pwBlueDotListener;
    private android.location.LocationManager androidLocationManager;

    private Runnable mRunnable;

    protected LocationManager(Context context, PwBuilding pwBuildingData) {
        this.mContext = context;
        this.mPwBuildingData = pwBuildingData;
        this.mRequestedListeners = new HashMap<>();
        this.mIsActive = false;
        this.mAsyncTask = new LocationAsyncTask();
        // Binds to the looper of the thread that constructs this object; the Runnable and its
        // reposts run there.
        this.mHandler = new Handler();
        this.mRunnable = new Runnable() {
            @Override
            public void run() {
                PwLog.p(TAG, "Run task");
                if (isActive()) {
                    // A new request starts only when the previous task has not run or has
                    // finished, so requests never overlap; a still-running task just waits for the
                    // next tick. An AsyncTask can execute only once, so a fresh instance is
                    // created each time.
                    if (mAsyncTask.getStatus() == AsyncTask.Status.PENDING
                            || mAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                        PwLog.p(TAG, "Run task. Execute task.");
                        mAsyncTask = new LocationAsyncTask();
                        mAsyncTask.execute();
                    }

                    // Reposts itself while active. stopPollingMSE clears the flag and removes the
                    // pending post, which ends the loop.
                    mHandler.postDelayed(mRunnable, INTERVAL);
                }
            }
        };
    }

    interface LocationListener {
        void onBlueDotLocationListener(BlueDot blueDot);
    }

    public void requestLocationUpdate(LocationListener locationListener,
                                      Context context) {
        PwLog.d(TAG, "requestLocationUpdate");
        if (locationListener == null) {
            throw new IllegalArgumentException(
                    "LocationListener object cannot be set to null.");
        }

        // Registering always calls startPolling, which returns at once when polling is already
        // active.
        if (!mRequestedListeners.containsKey(locationListener)) {
            mRequestedListeners.put(locationListener, locationListener);
        }

        startPolling(context);
    }

    /**
     * Removes a listener from the list of {@link LocationListener}s that is receiving Location updates.
     * If no listeners remain, note that it will stop polling for updates.
     *
     * @param locationListener The instance of the LocationListener interface to remove from the list of listeners
     * @see LocationListener
     */
    public void removeUpdates(LocationListener locationListener) {

        if (locationListener == null) {
            throw new IllegalArgumentException("LocationListener object cannot be set to null.");
        }

        mRequestedListeners.remove(locationListener);

        // Polling and platform location updates stop only once the last listener is removed.
        if (mRequestedListeners == null || mRequestedListeners.size() == 0) {
            PwLog.d(TAG, "removedUpdates stopPollingMSE()");
            stopPollingMSE();
            if (androidLocationManager != null) {
                androidLocationManager.removeUpdates(androidLocationListener);
            }
        } else {
            PwLog.p(TAG, "removedUpdates listener size is " + mRequestedListeners.size());
        }
    }

    protected void stopPollingMSE() {
        if (!mIsActive) {
            return;
        }

        // Platform location updates are left running here; removeUpdates and the not-found path
        // remove them separately.
        mIsActive = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    protected int getNumberOfRequests() {
        if (mRequestedListeners != null) {
            return mRequestedListeners.size();
        }
        // Returns -1 when there is no listener map, distinct from 0 registered listeners.
        return -1;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * The first poll runs synchronously on the calling thread; after that the runnable reschedules
     * itself. Platform location updates are requested as well when the app holds the fine location
     * permission; an indoor fix from them stops the network poll.
     */
    public void startPolling(Context context) {
        PwLog.d(TAG, "startPolling. isActive="+ isActive());
        if (isActive()) {
            return;
        }

        // The flag must be set before run(), because run() does nothing and posts nothing while
        // inactive.
        mIsActive = true;
        mRunnable.run();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdate(context);
        }
    }

    // --------------------------------------------------qualcomm start-------------------------------------------------------------

    /***
     * Starts the process of getting Bluedot data via the qualcomm SDK.
     *
     * @param context the context to use for the {@link android.location.LocationManager}
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdate(Context context) {
        PwLog.d(TAG, "Location Update Started");

        androidLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        // finer granularity
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        // battery consumption
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // min time
        long minTime = 0; // milliseconds
        // min distance
        float minDistance = 0f;// meters

        // Zero minimum time and zero minimum distance ask for every update from the provider the
        // criteria select. The null looper delivers callbacks on the calling thread's looper.
        androidLocationManager.requestLocationUpdates(minTime, minDistance, criteria, androidLocationListener, null);
    }

    private android.location.LocationListener androidLocationListener = new android.location.LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            PwLog.d(TAG, "Location Changed");
            makeUseOfNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider removes this listener entirely; network polling is not restarted
            // here.
            qualcommNotFound();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            PwLog.d(TAG, "Status Changed");
        }
    };

    private void makeUseOfNewLocation(Location location) {
        // The extras are read on the calling thread and captured by the background task below.
        final Bundle locationBundle = location.getExtras();

        if (location.hasAccuracy()) {
            PwLog.p(TAG, "Accuracy: " + location.getAccuracy());
            PwLog.p(TAG, "Location: " + location);
            PwLog.p(TAG, "Location bundle: " + Utils.printBundle(locationBundle));
        } else {
            PwLog.p(TAG, "Location No Accuracy");
        }

        new AsyncTask<Void, Void, BlueDot>() {

            @Override
            protected BlueDot doInBackground(Void... params) {
                String hashedMacAddress = getHashMacAddress(mContext);
                BlueDot result = null;
                // Without a hashed MAC, no dot is built and nothing is pushed; the extras are not
                // even examined.
                if (hashedMacAddress == null || hashedMacAddress.length() <= 0) {
                    PwLog.d("TEST", "No MAC Address Found");
                    return null;
                }

                if (locationBundle != null) {
                    if (locationBundle.containsKey("isIndoor")) {
                        PwLog.d("TEST", "Qualcomm Found.");
                        Boolean isIndoor = locationBundle.getBoolean("isIndoor");
                        if (isIndoor) {
                            float floorLevel = 0;
                            // Create Bluedot Object
                            result = new BlueDot(location.getTime());
                            result.setBuildingId(mPwBuildingData.getId());
                            result.setMACAddress(hashedMacAddress);
                            // Level, floor id and coordinates are set only when floorNumber is
                            // present; otherwise the dot goes out with level 0 and no coordinates
                            // set here. The float level is truncated, so 1.7 becomes 1, and that
                            // same truncated value picks the coordinate scale.
                            if (locationBundle.containsKey("floorNumber")) {
                                floorLevel = locationBundle.getFloat("floorNumber");
                                result.setLevel((int) floorLevel);
                                // look for the floor ID
                                PwFloor floor = PwMappingUtils.getFloorByLevel(result.getLevel(), mPwBuildingData);
                                if (floor != null) {
                                    result.setFloorId(floor.getId());
                                }

                                result.setCoordinates(location, (int) floorLevel);
                            }
                        }
                    } else {
                        // Extras without isIndoor, or no extras at all, remove the platform
                        // listener, so later fixes come only from network polling.
                        qualcommNotFound();
                    }
                } else {
                    qualcommNotFound();
                }
                return result;
            }

            @Override
            protected void onPostExecute(BlueDot bluedot) {

                // A locally built dot ends network polling before it is delivered.
                if (bluedot != null) {
                    qualcommFound();
                }

                if (bluedot != null) {
                    PwLog.p(TAG, "Result:" + bluedot.toString());
                    pushToListeners(bluedot);
                }
            }
        }.execute();
    }

    private void qualcommFound() {
        PwLog.d(TAG, "Qualcomm Found.");
        // when qualcomm is found, turn off BlueDot service.
        stopPollingMSE();
    }

    private void qualcommNotFound() {
        PwLog.p(TAG, "Qualcomm Not Found.");

        if (androidLocationManager != null) {
            androidLocationManager.removeUpdates(androidLocationListener);
        }
    }

    // --------------------------------------------------qualcomm end-------------------------------------------------------------

    private class LocationAsyncTask extends AsyncTask<Void, Void, BlueDot> {
        @Override
        protected BlueDot doInBackground(Void... params) {

            // The hash is not checked here, unlike in the platform path.
            String hashedMACAddress = getHashMacAddress(mContext);
            try {
                return getBlueDotDataFromNetwork(mContext, hashedMACAddress,
                        new Mapping().getVenueGuid(mContext));
            } catch (IOException e) {
                PwLog.e(TAG,
                        "Cannot fetch BlueDotService coordinates. IOException Error msg: "
                                + e);
                e.printStackTrace();
            } catch (NoInternetException e) {
                PwLog.e(
                        TAG,
                        "Cannot fetch BlueDotService coordinates. NoInternetException Error msg: "
                                + e);
                e.printStackTrace();
            } catch (EncryptionException e) {
                PwLog.e(
                        TAG,
                        "Cannot fetch BlueDotService coordinates. EncryptionException Error msg: "
                                + e);
                e.printStackTrace();
            } catch (RetrofitError e) {
                PwLog.e(TAG,
                        "Cannot fetch BlueDotService coordinates. RetrofitError Error msg: "
                                + e);
                e.printStackTrace();
            }

            // Each of the caught failures is logged and turned into a null result.
            return null;
        }

        @Override
        protected void onPostExecute(BlueDot result) {

            if (result != null) {
                PwLog.d(TAG, "Result:" + result.toString());
            }

            // Null is pushed too, so every listener must accept a null BlueDot after a failed
            // request.
            pushToListeners(result);
        }
    }

    private void pushToListeners(BlueDot bluedot) {
        // With no listeners registered, results are dropped, and the one-shot callback is kept for
        // later.
        if (mRequestedListeners != null && mRequestedListeners.size() > 0) {

            if (bluedot != null && this.pwBlueDotListener != null) {
                pwBlueDotListener.onBlueDotAvailable();
                this.pwBlueDotListener = null;
            }


            Set<LocationListener> locationListeners = mRequestedListeners
                    .keySet();

            for (LocationListener listener : locationListeners) {
                listener.onBlueDotLocationListener(bluedot);
            }
        }
    }

    public static BlueDot getBlueDotDataFromNetwork(Context context,
                                                    String bluedotMacAddressHashed, String venueGuid)
            throws IOException, NoInternetException, EncryptionException,
            RetrofitError {

        StringBuilder jsonStringBuilder = new StringBuilder();
        // Builds the JSON by plain concatenation, inserting both values as they are. Example: hash
        // ab12 and venue v1 give {"macAddress":"ab12","venueGuid":"v1"}.
        jsonStringBuilder.append("{\"macAddress\":").append("\"")
                .append(bluedotMacAddressHashed).append("\"")
                .append(",\"venueGuid\":").append("\"").append(venueGuid)
                .append("\"").append("}");

        String jsonString = jsonStringBuilder.toString();
        PwLog.p(TAG, "Requesting a blue dot location. Body is " + jsonString);

        BlueDotService serviceRest = ServerUtilities.getRestService(context,
                jsonString, Config.BASE_LOCATION_URL, "GET",
                BlueDotService.class);
        assert serviceRest != null;

        String encodedJsonString = ServerUtilities.encodeString(jsonString);

        // The encoded JSON gets a '?' prefix and is substituted through @EncodedPath into
        // /coordinates{body}, so the request path becomes /coordinates?<encoded JSON>.
        return serviceRest.getBlueDotData("?" + encodedJsonString);
    }

    static String getHashMacAddress(Context context) {
        String hashed = new Mapping()
                .getHashedMacAddressFromSharedPreferences(context);

        // A missing hash is only logged; the caller receives null and decides what to do.
        if (hashed == null) {
            PwLog.e(TAG, "Failed to get the hashedMACaddress");
        }

        return hashed;
    }

}
