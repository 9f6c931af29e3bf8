/*
 * Holds one process-wide instance of each data store in static fields, creating the default
 * implementation lazily on the first get call; each setter replaces the instance that later get
 * calls return.
 */
package com.dorvofen.mapping;

/**
 * Produces interfaces for saving and retrieving data.
 */
final class MappingFactory {

    private static DataStore.SVGStore mSvgStore;
    private static DataStore.MapDataStore mMapDataStore;
    private static DataStore.POIDataStore mPOIDataStore;

    public static DataStore.SVGStore getSvgStore() {
        if (mSvgStore == null) {
            mSvgStore = new DataStore.SVGStoreImp();
        }
        return mSvgStore;
    }

    /**
     * Passing null makes the next getSvgStore create a fresh SVGStoreImp; the same holds for the
     * other two setters.
     */
    public static void setSvgStore(DataStore.SVGStore svgStore) {
        mSvgStore = svgStore;
    }

    public static DataStore.MapDataStore getMapDataStore() {
        if (mMapDataStore == null) {
            mMapDataStore = new DataStore.MapDataStoreImp();
        }
        return mMapDataStore;
    }

    public static void setMapDataStore(DataStore.MapDataStore mapDataStore) {
        mMapDataStore = mapDataStore;
    }

    public static DataStore.POIDataStore getPOIDataStore() {
        if (mPOIDataStore == null) {
            mPOIDataStore = new DataStore.POIDataStoreImp();
        }
        return mPOIDataStore;
    }

    public static void setPOIDataStore(DataStore.POIDataStore poiDataStore) {
        mPOIDataStore = poiDataStore;
    }
}
