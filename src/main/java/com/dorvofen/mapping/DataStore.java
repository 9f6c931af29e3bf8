/*
 * Groups three storage contracts with their default implementations, which MappingFactory hands
 * out. SVG text is cached in app-private files named from the URL's hash. Building map data and
 * POI lists are fetched from the mapping service at Config.BASE_MAPPING_URL and cached as Gson
 * JSON in SharedPreferences, one preferences file per map ID with the ID string as key. A read
 * finds what a write stored only when given the same URL or ID; with nothing stored, SVG reads
 * throw while map and POI reads return null.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwPoint;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * For storing and getting data.
 */
abstract class DataStore {
    /**
     * An interface to get, put, and delete data related to SVG.
     */
    static interface SVGStore {
        /**
         * Get stored data as a String.
         *
         * @return The data.
         */
        String getSVGFromStorage(Context context, String url) throws IOException;

        /**
         * Stores data in local storage.
         *
         * @param svgStr The data to be stored.
         */
        void writeSVGToStorage(Context context, String url, String svgStr);

        /**
         * Returns what Context.deleteFile reports, so false when no file exists for the URL.
         */
        boolean deleteSVGFromStorage(Context context, String url);
    }

    /**
     * Implements interface for using persistent storage to handle SVG files.
     */
    static class SVGStoreImp implements SVGStore {

        /**
         * The URL is hashed to the same file name writeSVGToStorage used; if nothing was written,
         * openFileInput throws FileNotFoundException, an IOException.
         */
        @Override
        public String getSVGFromStorage(Context context, String url) throws IOException {
            assert context != null;
            assert url != null;

            url = getHashedUrl(url);
            // Prepare to read the file.
            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(context.openFileInput(url)));

            // Re-construct the xml doc using a StringBuilder.
            StringBuilder sb = new StringBuilder();
            String nextLine;
            boolean firstLine = true;
            // Lines are joined with "\n", so "\r\n" endings and a trailing newline are not kept;
            // the reader, and the file with it, is closed in finally.
            try {
                while ((nextLine = in.readLine()) != null) {
                    if (!firstLine) {
                        sb.append("\n");
                    } else {
                        firstLine = false;
                    }
                    sb.append(nextLine);
                }
            } finally {
                in.close();
            }

            // An empty file yields an empty string, not null.
            return sb.toString();
        }

        /**
         * Replaces any file already stored for the URL. Any failure, including a failed close, is
         * swallowed and printed only when the core debug flag is set, so callers cannot tell that
         * nothing was written.
         */
        @Override
        public void writeSVGToStorage(Context context, String url, String svgStr) {
            assert context != null;
            assert url != null;
            assert svgStr != null;

            url = getHashedUrl(url);
            try {
                FileOutputStream fos = context
                        .openFileOutput(url, Context.MODE_PRIVATE);
                try {
                    // getBytes and the InputStreamReader in getSVGFromStorage both use the
                    // platform default charset, so text written here reads back the same on that
                    // device.
                    fos.write(svgStr.getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                if (com.dorvofen.core.Config.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean deleteSVGFromStorage(Context context, String url) {
            // No asserts here; a null URL throws NullPointerException from hashCode.
            url = getHashedUrl(url);
            return context.deleteFile(url);
        }

        /**
         * Gets a hashed version of the url.
         *
         * @param url The url that will be hashed and returned.
         * @return The hashed version of the url.
         */
        public static String getHashedUrl(String url) {
            assert url != null;

            // The name is the decimal String.hashCode of the URL and may be negative, for example
            // a hash of -12345 gives the file name "-12345".
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Network fetch and local cache of one building's map data, addressed by map ID.
     */
    interface MapDataStore {
        PwBuilding getMapDataFromNetwork(Context context, long mapId) throws IOException, NoInternetException, EncryptionException, RetrofitError;

        PwBuilding getMapDataFromStorage(Context context, long mapId);

        void putMapDataInStorage(Context context, PwBuilding pwBuildingData);

        void deleteFromStorage(Context context, long mapId);
    }

    static class MapDataStoreImp implements MapDataStore {

        /**
         * Each map gets its own preferences file; map 42 is stored in file "MapData##42" under key
         * "42".
         */
        private static final String SHARED_PREFERENCES_NAME_PREFIX = "MapData##";

        @Override
        public PwBuilding getMapDataFromNetwork(Context context, long mapId) throws IOException, NoInternetException, EncryptionException, RetrofitError {
            // Each call builds a GET rest service for the base mapping URL; its IO, connectivity,
            // encryption and Retrofit errors reach the caller unchanged.
            MappingService mappingService = ServerUtilities.getRestService(context, "", Config.BASE_MAPPING_URL,
                    "GET", MappingService.class);

            assert mappingService != null;
            return mappingService.getMapData(mapId);
        }

        @Override
        public PwBuilding getMapDataFromStorage(Context context, long mapId) {
            PwBuilding pwBuilding = null;
            String strMapId = String.valueOf(mapId);
            SharedPreferences sp = com.dorvofen.core.internal.Utils.getSharedPreferences(context,
                    SHARED_PREFERENCES_NAME_PREFIX + strMapId);
            // Returns null when no entry was stored for this ID.
            if (sp.contains(strMapId)) {
                pwBuilding = new Gson().fromJson(sp.getString(strMapId, ""), PwBuilding.class);
            }
            return pwBuilding;
        }

        @Override
        public void putMapDataInStorage(Context context, PwBuilding pwBuildingData) {
            assert context != null;
            assert pwBuildingData != null;

            // The file and key come from the building's own ID, so getMapDataFromStorage finds the
            // entry only when called with that ID.
            String mapId = String.valueOf(pwBuildingData.getId());
            SharedPreferences sp = com.dorvofen.core.internal.Utils.getSharedPreferences(context,
                    SHARED_PREFERENCES_NAME_PREFIX + mapId);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(mapId, new Gson().toJson(pwBuildingData));
            // commit writes synchronously, so the entry is persisted before this returns.
            edit.commit();
        }

        @Override
        public void deleteFromStorage(Context context, long mapId) {
            String mapIdStr = String.valueOf(mapId);
            SharedPreferences sharedPreferences = com.dorvofen.core.internal.Utils.getSharedPreferences(context, SHARED_PREFERENCES_NAME_PREFIX + mapIdStr);
            // clear empties the whole preferences file for the map, not just the ID key.
            sharedPreferences.edit().clear().commit();
        }
    }

    interface POIDataStore {
        ArrayList<PwPoint> getFromNetwork(Context context, long mapId) throws IOException, NoInternetException, EncryptionException, RetrofitError;

        ArrayList<PwPoint> getFromStorage(Context context, long mapId);

        void putInStorage(Context context, List<PwPoint> pois, long buildingId);

        boolean deleteFromStorage(Context context, long mapId);
    }

    static class POIDataStoreImp implements POIDataStore {

        private static final String TAG = "POIDataStoreImp";

        /**
         * Map 42's POIs go to file "MapPOIs##42" under key "42", separate from its map data.
         */
        private static final String SHARED_PREFERENCES_NAME_PREFIX = "MapPOIs##";

        @Override
        public ArrayList<PwPoint> getFromNetwork(Context context, long mapId) throws IOException, NoInternetException, EncryptionException, RetrofitError {
            assert context != null;
            MappingService mappingService = ServerUtilities.getRestService(context, "", Config.BASE_MAPPING_URL,
                    "GET", MappingService.class);
            // Only the data list of the response is returned; the second argument to getMapPOIs is
            // an empty string.
            return mappingService.getMapPOIs(mapId, "").data;
        }

        @Override
        public ArrayList<PwPoint> getFromStorage(Context context, long mapId) {
            assert context != null;

            ArrayList<PwPoint> arrayListPOIs = null;
            String strMapId = String.valueOf(mapId);
            SharedPreferences sharedPreferences = com.dorvofen.core.internal.Utils.getSharedPreferences(context, SHARED_PREFERENCES_NAME_PREFIX + strMapId);
            if (sharedPreferences.contains(strMapId)) {

                String json = sharedPreferences.getString(strMapId, "");

                // Returns null when the key is missing or its stored value is an empty string.
                if (!json.isEmpty()) {
                    // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                    // PwPoint elements instead of generic maps.
                    Type listType = new TypeToken<ArrayList<PwPoint>>() {
                    }.getType();

                    arrayListPOIs = new Gson().fromJson(json, listType);
                }
            }

            return arrayListPOIs;
        }

        @Override
        public void putInStorage(Context context, List<PwPoint> pois, long buildingId) {
            assert context != null;

            // A null or empty list is not stored and leaves any earlier entry in place, so a later
            // read still returns the old list.
            if (pois == null || pois.size() == 0) {
                return;
            }

            // buildingId is used as the key, so it must equal the mapId later passed to
            // getFromStorage.
            String strMapId = String.valueOf(buildingId);
            SharedPreferences sharedPreferences = com.dorvofen.core.internal.Utils.getSharedPreferences(context,
                    SHARED_PREFERENCES_NAME_PREFIX + strMapId);
            Type listType = new TypeToken<ArrayList<PwPoint>>() {
            }.getType();

            String json = new Gson().toJson(pois, listType);
            sharedPreferences.edit().putString(strMapId, json).commit();
            // When assertions are enabled these check that the committed JSON reads back
            // unchanged.
            assert sharedPreferences.contains(strMapId);
            assert sharedPreferences.contains(strMapId)
                    && json.equals(sharedPreferences.getString(strMapId,
                    ""));
        }

        @Override
        public boolean deleteFromStorage(Context context, long mapId) {
            assert context != null;

            String strMapId = String.valueOf(mapId);
            SharedPreferences sharedPreferences = com.dorvofen.core.internal.Utils.getSharedPreferences(context, SHARED_PREFERENCES_NAME_PREFIX + strMapId);
            // Only the ID key is removed, unlike MapDataStoreImp.deleteFromStorage, which clears
            // the whole file.
            sharedPreferences.edit().remove(strMapId).commit();

            // True whenever the key is absent afterwards, including when it was never stored.
            return !sharedPreferences.contains(strMapId);
        }

    }
}
