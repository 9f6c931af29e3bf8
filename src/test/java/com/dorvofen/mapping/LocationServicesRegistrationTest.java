/*
 * Robolectric tests of PwMappingModule.prepareLocationBasedServices against the stub server
 * session. Each test registers a local broadcast receiver that collects ACTION_MARS_DATA_RECEIVED
 * intents and starts registration for a venue. It then waits for the first broadcast and checks
 * its extras together with what the module and Mapping report as stored. One path succeeds with
 * the device's Wi-Fi MAC address; the other blanks the address through the Wi-Fi shadow and
 * expects an error instead.
 */
package com.dorvofen.mapping;

import static com.dorvofen.mapping.StubServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.model.MarsSuccessResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Job 11: registration for location-based services with the stub registration server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PwMappingModule module = PwMappingModule.getInstance();
    /**
     * Filled from the receiver's callback; each test gets a fresh list because JUnit creates a new
     * instance for each test method.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServerSession.start(context);
        // Registered before any registration starts, so the result broadcast cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SendMarsDataRunnable.ACTION_MARS_DATA_RECEIVED));
    }

    @Test
    public void theHashedMacAddressIsStoredUntilTheCoreStartsTheModuleAgain() throws Exception {
        module.prepareLocationBasedServices(context, "sample-venue");
        // Registration runs in the background; waiting on the list keeps the assertions after the
        // result has arrived.
        await(() -> !broadcasts.isEmpty());

        Intent result = broadcasts.get(0);
        // The status extra defaults to false when absent, so this also checks that it is present.
        assertTrue(result.getBooleanExtra(SendMarsDataRunnable.ARG_MARS_MAC_ADDRESS_STATUS, false));
        String hash = ((MarsSuccessResponse.Data) result.getSerializableExtra(SendMarsDataRunnable.ARG_MARS_RESPONSE_DATA))
                .getHashedMACAddress();
        // The response carries a hashed address 64 characters long, and the same value must be
        // readable from shared preferences.
        assertEquals(64, hash.length());
        assertEquals(hash, new Mapping().getHashedMacAddressFromSharedPreferences(context));
        assertTrue(module.isHashedMacAddressAvailable(context));
        // The venue guid passed to the call is stored as well.
        assertEquals("sample-venue", new Mapping().getVenueGuid(context));

        // Initialising the core again starts the module again, which is expected to drop the
        // stored hash.
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        assertFalse(module.isHashedMacAddressAvailable(context));
    }

    @Test
    public void withoutAMacAddressTheRegistrationErrorIsBroadcastAndNoHashStored() throws Exception {
        // A Wi-Fi connection whose MAC address is the empty string.
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress("");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);

        module.prepareLocationBasedServices(context, "sample-venue");
        await(() -> !broadcasts.isEmpty());

        // The error extra carries "Not Found", and the status extra is absent rather than false.
        assertEquals("Not Found", broadcasts.get(0).getStringExtra(SendMarsDataRunnable.ARG_MARS_ERROR));
        assertFalse(broadcasts.get(0).hasExtra(SendMarsDataRunnable.ARG_MARS_MAC_ADDRESS_STATUS));
        assertFalse(module.isHashedMacAddressAvailable(context));
    }
}
