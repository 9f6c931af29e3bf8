package com.dorvofen.location_core;

/**
 * Why a {@link PwLocationProvider} could not give a location; handed to {@link
 * PwLocationListener#onLocationUpdateFailed}. Its content is the provider's own.
 */
public interface PwLocationUpdateResult {
}
