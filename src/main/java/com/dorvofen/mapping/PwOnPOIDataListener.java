package com.dorvofen.mapping;

import com.dorvofen.mapping.model.PwPoint;

import java.util.List;

/**
 * Listener for POI data
 *
 * @see {@link PwMappingModule#getPOIDataInBackground(Context, long, PwOnPOIDataListener)}
 */
public interface PwOnPOIDataListener {

	void onSuccess(List<PwPoint> points);
}
