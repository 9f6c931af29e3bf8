/*
 * Collects device and app details from the core session, posts them to the MARS service and
 * reports the outcome as a local broadcast. run builds the payload with prepareMarsPayload.
 * sendDataToMars then makes the REST call, fills the result Intent through
 * processMarsSuccessResponse or processMarsErrorResponse, and broadcasts it. A hashed MAC address
 * returned by the service is also stored in shared preferences. Apart from the context, the venue
 * GUID read from the constructor's extras is the only input that varies per instance.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.SessionData;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.mapping.model.App;
import com.dorvofen.mapping.model.Device;
import com.dorvofen.mapping.model.MarsPayload;
import com.dorvofen.mapping.model.MarsSuccessResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendMarsDataRunnable implements Runnable {
	private static final String TAG = "SendMarsDataRunnable";

	public static final String ARG_MARS_MAC_ADDRESS_STATUS = "com.dorvofen.mapping.EXTRA_MARS_MAC_ADDRESS_STATUS";
	public static final String ARG_MARS_ERROR = "com.dorvofen.mapping.EXTRA_MARS_ERROR";
	public static final String ARG_MARS_RESPONSE_DATA = "";

	public static final String ACTION_MARS_DATA_RECEIVED = "com.dorvofen.mapping.ACTION_MARS_DATA_RECEIVED";

	/**
	 * Key of the extras entry read by the constructor; if the entry is missing, the venue GUID in
	 * the payload is null.
	 */
	public static final String ARG_VENUE_GUID = "ARG_VENUE_GUID";

	private final Context mContext;
	private final String mVenueGuid;

	public SendMarsDataRunnable(Context context, Bundle extras) {
		assert extras != null && extras.size() > 0;

		// The application context is kept rather than the caller's, so no shorter-lived context
		// such as an Activity is held; it is used later for the REST service, preferences and
		// broadcast.
		mContext = context.getApplicationContext();
		mVenueGuid = extras.getString(ARG_VENUE_GUID);
	}

	@Override
	public void run() {
		sendDataToMars(prepareMarsPayload());
	}

	/**
	 * The result Intent is broadcast after the try block whatever the outcome, so receivers of
	 * ACTION_MARS_DATA_RECEIVED must handle an intent without extras; LocalBroadcastManager
	 * delivers it only within this app's process.
	 */
	private void sendDataToMars(MarsPayload payload) {
		// Creating and setting up the Intent
		Intent resultIntent = new Intent(ACTION_MARS_DATA_RECEIVED);

		try {
				MarsService marsService = ServerUtilities.getRestService(mContext, payload,
						Config.BASE_MARS_URL, "POST", MarsService.class);

				// If we reach this, then it's successful.
				MarsSuccessResponse response = marsService.registerDeviceInfo(payload);
				PwLog.p(TAG, "MARS Success: " + response.getData().getHashedMACAddress());

				// The intent gets extras here only if the response carries a non-empty hashed MAC
				// address.
				processMarsSuccessResponse(resultIntent, response);
		} catch (RetrofitError error) {
			Response errorResponse = error.getResponse();
			// If a RetrofitError has neither an HTTP response nor a network cause, no error is set
			// and processMarsErrorResponse adds nothing to the intent.
			MarsSuccessResponse response = new MarsSuccessResponse();

			// An HTTP failure (404, 500, ...) or a network error sets an error.
			if (errorResponse != null) {

				PwLog.d(TAG, "Error from MARS: " + errorResponse.getStatus() + " - " + errorResponse.getReason());
				response.setError(response.new Error(errorResponse.getStatus(), errorResponse.getReason()));

			} else if (error.isNetworkError()) {

				PwLog.e(TAG, "Network Error, server is unavailable: " + error.getMessage());
				// Status 0 marks a failure that has no HTTP status, such as an unreachable server.
				response.setError(response.new Error(0, error.getMessage()));
			}

			processMarsErrorResponse(resultIntent, response);

		} catch (Exception e) {
			// Any other exception is only logged, and the broadcast intent then carries no extras.
			PwLog.v(TAG, "Failed posting to MARS. " + e.toString());
		}


		// Send the Intent for the Activity to receive.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);
	}

	private MarsPayload prepareMarsPayload() {
		SessionData sessionData = PwCoreModule.getInstance().getCoreSession().getSessionData();

		// Prepare payload
		String macAddress = sessionData.getDeviceMacAddress() == null ? null : sessionData.getDeviceMacAddress().toLowerCase();
		// The MAC address built above is lower-cased when present and passed as null otherwise.
		final Device device = new Device(sessionData.getDeviceBSSId(),
				sessionData.getDeviceId(),
				sessionData.getDeviceIp(true),
				macAddress,
				sessionData.getAndroidOS());

		final App app = new App(PwCoreSession.getInstance().getApplicationId(), mVenueGuid);
		// The timestamp comes from the core module's Utils class, not from this package's Utils.
		return new MarsPayload(app, device,
				com.dorvofen.core.internal.Utils.getCurrentTimeFormatted());
	}

	private void processMacAddress(String macAddress) {
		// Stores the hashed value returned by the service, not the raw device address.
		new Mapping().storeMacAddressInSharePreferences(mContext, macAddress);
	}

	private void processMarsSuccessResponse(Intent resultIntent, MarsSuccessResponse response) {
		if (response.getData() != null) {

			// Process Hashed Mac Address if available
			if (!TextUtils.isEmpty(response.getData().getHashedMACAddress())) {
				// The status extra is only ever set to true; when no hashed MAC address is
				// returned, it is absent.
				resultIntent.putExtra(ARG_MARS_MAC_ADDRESS_STATUS, true);
				resultIntent.putExtra(ARG_MARS_RESPONSE_DATA, response.getData());
				processMacAddress(response.getData().getHashedMACAddress());
			}
		}
	}

	private void processMarsErrorResponse(Intent resultIntent, MarsSuccessResponse response) {

		if (response.getError() != null) {
			PwLog.d(TAG, "Error response from MARS: " + response.getError().getMessage());
			resultIntent.putExtra(ARG_MARS_ERROR, response.getError().getMessage());
		}
	}

}
