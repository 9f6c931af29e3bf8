package com.dorvofen.mapping;

import android.util.SparseArray;

import com.dorvofen.mapping.model.PwPointType;

/**
 * Async operation listener for get POI Types
 */

public interface PwOnPOITypesDownloadListener {

    /**
     * Callback method in case of a success
     *
     * @param modelObject SparseArray of PwPointType
     */
    void onSuccess(SparseArray<PwPointType> modelObject);

    /**
     * Callback method in case of a failure
     */
    void onFailed();
}
