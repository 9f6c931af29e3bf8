package com.dorvofen.mapping;

import com.dorvofen.mapping.model.Segment;

import java.util.List;

/**
 * Async operation listener for get Segments
 */

public interface PwOnSegmentDownloadListener {

	/**
	 * Callback method in case of a success
	 * 
	 * @param modelObject
	 *            List of Segment
	 */
	void onSuccess(List<Segment> modelObject);

	/**
	 * Callback method in case of a failure
	 */
	void onFailed();
}
