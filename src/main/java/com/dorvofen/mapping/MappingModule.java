/*
 * Connects the mapping features to the core module: it clears or checks a hashed MAC address
 * through Mapping, loads building and POI data in AsyncTasks, and fetches routes over REST. Both
 * loaders read storage and/or network by load type, store network data and hand results to a
 * listener on the main thread. Two flags shared by all tasks of one instance record whether a
 * network load has succeeded yet. While a flag is still true, each delivery starts a network-only
 * follow-up that stores data without delivering it. Route calls turn every failure into a
 * PwException that getRouteCommonPostExecute maps to a callback.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.model.Data;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwFloorResource;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.PwRoute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Piece of internal architecture needed in order to manage the life cycle
 * and communicate with Core.
 */
class MappingModule extends CoreModule {

    private static final String TAG = "MappingModule";

    private static final String MODULE_NAME = "MaaSMapping";

    /**
     * Starts true and is set false in doInBackground once a building network load returns;
     * onPostExecute reads it to decide whether to start a follow-up LOAD_TYPE_INITIAL_NETWORK
     * load.
     */
    private boolean mMapDataRequiresInitialNetworkLoad;

    /**
     * Same rule as the map data flag, for POI loads; it is cleared only after the network result
     * has also been written to storage, so a failed write leaves it true.
     */
    private boolean mPOIDataRequiresInitialNetworkLoad;

    MappingModule() {
        super(MODULE_NAME, Config.SDK_VERSION, Config.CORE_REQUIRED_VERSION,  Config.ENVIRONMENT);
        // Both start true so that the first delivery from storage, before any network load has
        // succeeded, schedules a network refresh.
        mMapDataRequiresInitialNetworkLoad = true;
        mPOIDataRequiresInitialNetworkLoad = true;
    }

    @Override
    protected void onCoreInitialized(Context context, boolean freshInstall, boolean sdkIsUpdated) {
        // The core's own initialization runs first; the stored hashed MAC address is then removed
        // on every core initialization, not only on fresh installs or updates.
        super.onCoreInitialized(context, freshInstall, sdkIsUpdated);
        new Mapping().removeHashedMacAddressFromSharedPreferences(context);
    }

    /*
     * Prepares location based services for the given venue and logs whether the
     * hashed mac address is available.
     */
    public void prepareLocationBasedServices(Context context, String venueGuid) {
        Mapping mapping = new Mapping();
        boolean processed = mapping.processMacAddressForLocationBasedServices(context, venueGuid);
        if (processed) {
            PwLog.d(TAG, "Hashed mac address is in SharedPreferences");
        } else {
            PwLog.d(TAG, "Hashed mac address is NOT in SharedPreferences");
        }
    }
    
    public boolean isHashedMacAddressAvailable(Context context) {
        return new Mapping().isHashedMacAddressAvailable(context);
    }

    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Loads building data from storage and/or network in a background thread and passes it to the listener.
     */
    void getBuildingDataByIdInBackground(final Context context, final long buildingId,
            final PwOnBuildingDataListener callback, final int loadType) {

        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                PwLog.d(TAG, "Loading map data by type: " + loadType);
                // -1 means no error; any other value is an index into PwMapView.ERROR_MESSAGES.
                int error = -1;
                PwBuilding loadedData = null;
                // Only the follow-up load uses this type; its result is stored but its
                // doInBackground always returns null, so nothing is delivered and no further
                // follow-up starts.
                boolean shouldUseNetworkData = loadType == MappingService.LOAD_TYPE_INITIAL_NETWORK;
                boolean shouldUseStorageData = loadType == MappingService.LOAD_TYPE_ALL
                        || loadType == MappingService.LOAD_TYPE_CACHE;

                // should we want to check for locally stored data
                PwLog.d(TAG, "Trying to load map data ("+String.valueOf(buildingId)+") from storage");
                // Storage is read for every load type, including NETWORK and INITIAL_NETWORK,
                // because the stored building is needed both as a fallback result and to compare
                // dates against new data. With LOAD_TYPE_CACHE no network call is made, loadedData
                // stays null and this stored value is returned.
                final PwBuilding existingData = MappingFactory.getMapDataStore().getMapDataFromStorage(context, buildingId);
                try {
                    if (loadType == MappingService.LOAD_TYPE_ALL
                            || loadType == MappingService.LOAD_TYPE_NETWORK
                            || shouldUseNetworkData) {
                        PwLog.d(TAG, "Trying to load map data ("+String.valueOf(buildingId)+")from network");
                        loadedData = MappingFactory.getMapDataStore().getMapDataFromNetwork(context, buildingId);
                        PwLog.d(TAG, "Successfully loaded map data ("+String.valueOf(buildingId)+") from network");
                        // Reached only when getMapDataFromNetwork returned without throwing, so a
                        // failed network load keeps the follow-up scheduled on the next delivery.
                        mMapDataRequiresInitialNetworkLoad = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_NETWORK;
                } catch (NoInternetException e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_NO_CONNECTION;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_MAP_DATA_GENERAL;
                }
                // Failures are only logged here; the task still goes on, so for ALL or NETWORK a
                // failed download falls back to returning the stored building.
                if (error != -1) {
                    PwLog.w(TAG, PwMapView.ERROR_MESSAGES[error]);
                }

                if (loadedData != null) {
                    if (existingData != null) {
                        PwLog.d(TAG, "Comparing against existing data");
                        int cmpDateVal = loadedData.compareDateTo(existingData);
                        // New data is kept only when compareDateTo returns 1 or more; a result of
                        // 0 or below discards it, so the stored copy is returned and neither
                        // storage nor SVGs are touched.
                        if (cmpDateVal < 1) {
                            PwLog.d(TAG, "Existing data is most recent data");
                            loadedData = null;
                        } else {
                            PwLog.d(TAG, "New data is most recent data");
                            newData(context, loadedData, existingData);
                        }
                    } else {
                        newData(context, loadedData, existingData);
                    }

                    // For the follow-up load the new data has already been stored by newData when
                    // it was newer, so returning null here only suppresses delivery.
                    if (shouldUseNetworkData) {
                        // notify that initial data has been loaded
                        return null;
                    }
                    
                    if (loadedData != null) {
                        PwLog.p(TAG, "returning network data");
                        return loadedData;
                    } else {
                        PwLog.p(TAG, "returning storage data");
                        return existingData;
                    }
                    
                }
                
                // A failed follow-up load delivers nothing either, or it would start itself again.
                return shouldUseNetworkData ? null : existingData;
            }
        	
        	// Runs on the background thread: sorts the new building, writes it to storage, then
        	// deletes the cached SVG of every floor resource of the old building by its URL.
        	// Storage is written before the old SVGs go; the result of each deletion is only
        	// logged.
        	private void newData(Context context, PwBuilding loadedData, PwBuilding existingData) {
                loadedData.sort();
                MappingFactory.getMapDataStore().putMapDataInStorage(context, loadedData);
                
                // remove the stored svgs of the previous building data
                if (existingData != null) {
                	DataStore.SVGStore svgStore = MappingFactory.getSvgStore();
                	ArrayList<PwFloor> floors = existingData.getFloors();
                	boolean deletedSVG;
                	
                	// A stored building with null or no floors has nothing to delete.
                	if (floors != null && !floors.isEmpty()) {
                		for (PwFloor floor : floors) {
	                		ArrayList<PwFloorResource> resources = floor.getResources();
	                		for (PwFloorResource resource : resources) {
	                			String svgUrl = resource.getSvgUrl();
	                			deletedSVG = svgStore.deleteSVGFromStorage(context, svgUrl);
	                			if (deletedSVG) {
	            					PwLog.p(TAG, "Deleted svg for: "+svgUrl);
	                			} else {
	            					PwLog.p(TAG, "Could not delete svg for: "+svgUrl);
	                			}
	                		}
                		}
                	}
                }
                PwLog.d(TAG, "Loaded data is most recent, should overwrite current data.");
        	}

            @Override
            protected void onPostExecute(Object result) {
                // Null comes from the follow-up load or from a load with nothing in storage or
                // network, so the listener is never called with null and no follow-up starts.
                if (result == null) {
                    return;
                }
                if( result instanceof PwBuilding) {
                    callback.onSuccess((PwBuilding) result);
                    // Example: the first LOAD_TYPE_CACHE call delivers the stored building, finds
                    // the flag still true and starts a follow-up; once a network load succeeds,
                    // later deliveries start nothing.
                    if (mMapDataRequiresInitialNetworkLoad) {
                        getBuildingDataByIdInBackground(context, buildingId, callback,
                                MappingService.LOAD_TYPE_INITIAL_NETWORK);
                    }
                }
            }
        }.execute();
    }

    /**
     * Loads POI data from storage and/or network in a background thread and passes it to the listener.
     */
    void getPOIDataInBackground(final Context context, final long buildingId,
            final PwOnPOIDataListener callback, final int loadType) {

        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                // Unlike building data, no date comparison is made: any POI list from the network
                // replaces the stored one.
                boolean shouldUseNetworkData = loadType == MappingService.LOAD_TYPE_INITIAL_NETWORK;
                PwLog.d(TAG, "Loading map poi data by type: " + loadType);
                int error = -1;
                ArrayList<PwPoint> loadedData = null;

                // Storage is read only for ALL and CACHE; with NETWORK a failed download leaves
                // loadedData null, so nothing is delivered.
                if (loadType == MappingService.LOAD_TYPE_ALL
                        || loadType == MappingService.LOAD_TYPE_CACHE) {
                    loadedData = MappingFactory.getPOIDataStore().getFromStorage(context, buildingId);
                    PwLog.p(TAG, "POI from storage: " + loadedData);
                }

                try {
                    if (loadType == MappingService.LOAD_TYPE_ALL
                            || loadType == MappingService.LOAD_TYPE_NETWORK || shouldUseNetworkData) {
                        // With ALL, this replaces the stored list read above; if the download
                        // throws, the stored list survives as the result. If only putInStorage
                        // throws, the network list is still returned but the flag stays true.
                        loadedData = MappingFactory.getPOIDataStore().getFromNetwork(context, buildingId);
                        MappingFactory.getPOIDataStore().putInStorage(context, loadedData,
                                buildingId);
                        
                        PwLog.p(TAG, "POI from network: " + loadedData);
                        mPOIDataRequiresInitialNetworkLoad = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_NETWORK;
                } catch (NoInternetException e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_NO_CONNECTION;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = PwMapView.ERROR_CODE_MAP_POI_DATA_GENERAL;
                }
                if (error != -1) {
                    PwLog.w(TAG, PwMapView.ERROR_MESSAGES[error]);
                } else {
                    PwLog.p(TAG, "poi no error: " + loadedData);
                }
                // Sorted with the natural order of PwPoint before delivery; a null list is passed
                // on as is.
                if(loadedData != null) {
                    Collections.sort(loadedData); //sort the points
                }
                
                if (shouldUseNetworkData) {
                    return null;
                }
                
                return loadedData;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result == null) {
                    return;
                }
                
                if (result instanceof List) {
                    callback.onSuccess((List<PwPoint>) result);
                    // Same follow-up rule as for buildings: while no POI network load has
                    // succeeded, each delivery starts a LOAD_TYPE_INITIAL_NETWORK load, whose null
                    // result ends the chain.
                    if (mPOIDataRequiresInitialNetworkLoad) {
                        getPOIDataInBackground(context, buildingId, callback,
                                MappingService.LOAD_TYPE_INITIAL_NETWORK);
                    }
                }
            }
        }.execute();

    }

    ArrayList<PwRoute> getRoute(Context context, long startPointId, long endPointId,
            boolean isAccessible) throws PwException {
        int errorCode;
        // Thrown before the try block, so it reaches the caller as is instead of being turned into
        // a PwException.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        try {
            // Builds the query by hand; for ids 12 and 34, accessible, the result is
            // {"startPointId":12,"endPointId":34,"isAccessible":true}.
            final StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"");
            builder.append("startPointId");
            builder.append("\"");
            builder.append(":");
            builder.append(startPointId);
            builder.append(",");
            builder.append("\"");
            builder.append("endPointId");
            builder.append("\"");
            builder.append(":");
            builder.append(endPointId);
            builder.append(",");
            builder.append("\"");
            builder.append("isAccessible");
            builder.append("\"");
            builder.append(":");
            builder.append(isAccessible);
            builder.append("}");

            final String json = builder.toString();
            final MappingService mapDataService = ServerUtilities.getRestService(
                    context, json, Config.BASE_MAPPING_URL, "GET", MappingService.class);
            // The encoded JSON is sent as an encoded path fragment after "/routes", so the request
            // path becomes "/routes?" followed by the encoded text.
            final String getParams = "?" + ServerUtilities.encodeString(json);
            final Data<ArrayList<PwRoute>> data = mapDataService.getRoute(getParams);
            // A null Data here throws NullPointerException, which the general catch turns into
            // ERROR_CODE_ROUTE_GENERAL.
            return data.data;
        } catch (IOException e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_NETWORK;
        } catch (NoInternetException e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_NO_CONNECTION;
        } catch (Exception e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_ROUTE_GENERAL;
        }

        // Reached only from one of the catch blocks, since the try either returns or throws; every
        // failure inside it leaves with a PwException carrying its code.
        throw new PwException(PwMapView.ERROR_MESSAGES[errorCode], errorCode);
    }

    ArrayList<PwRoute> getRouteFromLocation(Context context, float x, float y, long floorId,
            long endPointId, boolean isAccessible) throws PwException {
        int errorCode;
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        try {
            final StringBuilder builder = new StringBuilder();
            // For x 10.5, y 20.0, floor 7, destination 99, not accessible:
            // {"x":10.5,"y":20.0,"floorId":7,"destinationPOI":99,"isAccessible":false}; floats are
            // written by StringBuilder.append(float).
            builder.append("{");
            builder.append("\"");
            builder.append("x");
            builder.append("\"");
            builder.append(":");
            builder.append(x);
            builder.append(",");
            builder.append("\"");
            builder.append("y");
            builder.append("\"");
            builder.append(":");
            builder.append(y);
            builder.append(",");
            builder.append("\"");
            builder.append("floorId");
            builder.append("\"");
            builder.append(":");
            builder.append(floorId);
            builder.append(",");
            builder.append("\"");
            // The endpoint expects the end point under this key rather than endPointId as in
            // getRoute.
            builder.append("destinationPOI");
            builder.append("\"");
            builder.append(":");
            builder.append(endPointId);
            builder.append(",");
            builder.append("\"");
            builder.append("isAccessible");
            builder.append("\"");
            builder.append(":");
            builder.append(isAccessible);
            builder.append("}");

            final String json = builder.toString();
            PwLog.p(TAG, "route from location: " + json);
            final MappingService mapDataService = ServerUtilities.getRestService(
                    context, json, Config.BASE_MAPPING_URL, "GET", MappingService.class);
            final String getParams = "?" + ServerUtilities.encodeString(json);
            final Data<ArrayList<PwRoute>> data = mapDataService.getRouteFromLocation(getParams);

            return data.data;
        } catch (IOException e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_NETWORK;
        } catch (NoInternetException e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_NO_CONNECTION;
        } catch (Exception e) {
            if (com.dorvofen.core.Config.DEBUG) {
                e.printStackTrace();
            }
            errorCode = PwMapView.ERROR_CODE_ROUTE_GENERAL;
        }
        throw new PwException(PwMapView.ERROR_MESSAGES[errorCode], errorCode);
    }

    @SuppressWarnings("unchecked")
    void getRouteCommonPostExecute(Object result, PwRouteCallback callback) {
        int errorCode;
        // Null is treated as a general route failure, so the callback always hears of it.
        if (result == null) {
            errorCode = PwMapView.ERROR_CODE_ROUTE_GENERAL;
            callback.onFail(errorCode, PwMapView.ERROR_MESSAGES[errorCode]);
        } else {
            // Uses the code carried by the PwException thrown from getRoute or
            // getRouteFromLocation to look up its message. A result that is neither a PwException
            // nor an ArrayList calls no callback.
            if (result instanceof PwException) {
                PwException pwException = ((PwException) result);
                errorCode = pwException.getErrorCode();
                callback.onFail(errorCode, PwMapView.ERROR_MESSAGES[errorCode]);
            } else if (result instanceof ArrayList) {
                ArrayList<PwRoute> data = (ArrayList<PwRoute>) result;
                // An empty list is a failure with ERROR_CODE_ROUTE_NO_DATA, so onSuccess only ever
                // receives at least one route.
                if (data.isEmpty()) {
                    errorCode = PwMapView.ERROR_CODE_ROUTE_NO_DATA;
                    callback.onFail(errorCode, PwMapView.ERROR_MESSAGES[errorCode]);
                    return;
                }
                callback.onSuccess(data);
            }
        }
    }
}
