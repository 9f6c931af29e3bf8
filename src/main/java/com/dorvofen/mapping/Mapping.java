package com.dorvofen.mapping;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Class with Mapping properties for MaaS location based services.
 */
public class Mapping {


    public static final String PREF_COM_DORVOFEN_MAAS_MAC_HASH = "com.dorvofen.maas.mac.hash.pref";

    public static final String SP_COM_DORVOFEN_MAAS_MAC_HASH = "com.dorvofen.maas.mac.hash.key";

    static final String SP_COM_DORVOFEN_MAAS_VENUE_GUID = "com.dorvofen.maas.venue.guid";

    /**
     * Process the venue GUID required to use MaaS location based services
     * such as BlueDot, POIs, Vector Map.
     *
     * @param venueGuid the venue GUID
     * @return always false.
     */
    public boolean processMacAddressForLocationBasedServices(Context context, String venueGuid) {
        Bundle params = new Bundle();
        // The GUID is passed to the core service runnable as a bundle argument; the runnable reads
        // it under this key.
        params.putString(SendMarsDataRunnable.ARG_VENUE_GUID, venueGuid);
        com.dorvofen.core.internal.Utils.executeRunnableInCoreService(context, SendMarsDataRunnable.class, params);

        // Save the venue guid to SharedPreferences.
        getSharedPreferences(context).edit().putString(SP_COM_DORVOFEN_MAAS_VENUE_GUID, venueGuid).commit();

        // Always returns false, whatever happens above.
        return false;
    }

    /**
     * Get the Venue GUID of the venue for which you are processing MAC addresses.
     *
     * @param context
     * @return NULL if you have not processed MAC addresses yet,
     * the Venue GUID of the venue for which you are processing MAC addresses otherwise.
     */
    public String getVenueGuid(Context context) {
        return getSharedPreferences(context).getString(SP_COM_DORVOFEN_MAAS_VENUE_GUID, null);

    }

    /**
     * Get the hashed MAC address from the SharedPreferences.
     *
     * @param context The context. Cannot be null.
     */
    public String getHashedMacAddressFromSharedPreferences(Context context) {
        return getSharedPreferences(context).getString(SP_COM_DORVOFEN_MAAS_MAC_HASH, null);
    }

    /**
     * Store the hashed MAC address in the SharedPreferences.
     *
     * @param context           The context. Cannot be null.
     * @param hashedMacAddress The hashed MAC address. Cannot be null.
     */
    public void storeMacAddressInSharePreferences(Context context, String hashedMacAddress) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(SP_COM_DORVOFEN_MAAS_MAC_HASH, hashedMacAddress);
        edit.commit();
    }

    /**
     * Check if the MAC address hash is in the SharedPreferences.
     *
     * @param context The context. Cannot be null.
     * @return True if the MAC address hash is in the SharedPreferences; false otherwise.
     */
    protected boolean isHashedMacAddressAvailable(Context context) {
        // An empty stored string counts as unavailable, the same as a missing entry.
        return !TextUtils.isEmpty(getHashedMacAddressFromSharedPreferences(context));
    }

    /**
     * Remove the MAC address hash from the SharedPreferences.
     *
     * @param context The context.
     */
    public void removeHashedMacAddressFromSharedPreferences(Context context) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.remove(SP_COM_DORVOFEN_MAAS_MAC_HASH);
        edit.commit();
    }

    /**
     * Get the stored shared preferences for MAC hash.
     *
     * @param context the context
     * @return the shared preferences
     */
    private SharedPreferences getSharedPreferences(Context context) {
        // All MAC-hash and venue-GUID entries share this one preferences file, named by the pref
        // constant.
        return com.dorvofen.core.internal.Utils.getSharedPreferences(context, PREF_COM_DORVOFEN_MAAS_MAC_HASH);
    }
}
