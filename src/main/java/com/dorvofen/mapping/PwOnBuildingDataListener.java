package com.dorvofen.mapping;

import com.dorvofen.mapping.model.PwBuilding;

/**
 * Callback used when getting Building data loads successfully.
 *
 * @see {@link PwMappingModule#getBuildingDataByIdInBackground(Context, long, PwOnBuildingDataListener)}
 */
public interface PwOnBuildingDataListener {
    void onSuccess(PwBuilding map);
}
