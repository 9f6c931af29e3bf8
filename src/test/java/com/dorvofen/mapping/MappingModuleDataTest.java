/*
 * Robolectric tests of how PwMappingModule loads building 100 and its POIs from the stub server
 * and from local storage. The load helper asks for the building, waits for its first delivery,
 * waits a little longer and then requires exactly one delivery. The building tests stop and
 * restart SampleServer and seed storage, through the store helper, with a renamed building whose
 * floors can be made older. They check which copy is delivered and which ends up stored. The last
 * test checks the POI list's order and its stored size.
 */
package com.dorvofen.mapping;

import static com.dorvofen.mapping.StubServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwPoint;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.SampleServer;

/**
 * Jobs 8 and 9: building and POI data through PwMappingModule, stored and loaded from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingModuleDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every building delivered to a listener; cleared at the start of each load call.
     */
    private final List<PwBuilding> buildings = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServerSession.start(context);
    }

    private PwBuilding load() throws InterruptedException {
        buildings.clear();
        PwMappingModule.getInstance().getBuildingDataByIdInBackground(context, 100, buildings::add);
        await(() -> !buildings.isEmpty());
        await(null, 500); // a follow-up load must not deliver again
        // Fails if the extra wait let a second delivery in.
        assertEquals(1, buildings.size());
        return buildings.get(0);
    }

    @Test
    public void buildingDataIsStoredAndTheStoredCopyDeliveredWhileTheServerIsDown() throws Exception {
        PwBuilding loaded = load();
        assertEquals("Sample Hall", loaded.getName());
        assertEquals(2, loaded.getFloors().size());
        // The loaded building is already in storage, equal to what was delivered.
        assertEquals(loaded, MappingFactory.getMapDataStore().getMapDataFromStorage(context, 100));

        SampleServer.stop();
        // The server is restarted in finally, so a failed assertion does not leave it down for
        // later tests.
        try {
            // With the server stopped, the stored building is what arrives.
            assertEquals(loaded, load());
        } finally {
            SampleServer.start();
        }
    }

    @Test
    public void theStoredCopyIsReplacedOnlyByANewerNetworkCopy() throws Exception {
        // Seeds storage with a building named "Stored" whose floor timestamps are unchanged: the
        // network copy is not newer, so the stored one is delivered and kept.
        store(false);
        assertEquals("Stored", load().getName());
        assertEquals("Stored", MappingFactory.getMapDataStore().getMapDataFromStorage(context, 100).getName());

        // Now the stored floors are older (lastUpdated 1), so the network copy should replace
        // them; an SVG is written for the old first floor's first resource to see whether the
        // replacement removes it.
        String oldSvg = store(true).getFloors().get(0).getResources().get(0).getSvgUrl();
        MappingFactory.getSvgStore().writeSVGToStorage(context, oldSvg, "<svg/>");
        assertEquals("Sample Hall", load().getName());
        assertEquals("Sample Hall", MappingFactory.getMapDataStore().getMapDataFromStorage(context, 100).getName());
        // A false return means the file was already gone when the test tried to delete it.
        assertFalse("the old copy's SVG is deleted", MappingFactory.getSvgStore().deleteSVGFromStorage(context, oldSvg));
    }

    @Test
    public void afterAFailedLoadOneFollowUpLoadStoresTheNewerCopyWithoutDeliveringIt() throws Exception {
        store(true);
        SampleServer.stop();
        PwMappingModule module = new PwMappingModule(); // a module whose network loads all failed so far
        PwOnBuildingDataListener listener = building -> {
            buildings.add(building);
            // The second delivery comes from the second call; restarting here, before that call's
            // follow-up load runs, is what lets the follow-up reach the server.
            if (buildings.size() == 2) {
                restartServer();
            }
        };
        module.getBuildingDataByIdInBackground(context, 100, listener);
        await(null, 1000); // the server stays down: the follow-up load fails and delivers nothing
        // Only the stored building arrived from the first call.
        assertEquals(1, buildings.size());

        module.getBuildingDataByIdInBackground(context, 100, listener);
        // the server is back after this delivery: the follow-up load stores the newer copy
        await(() -> "Sample Hall".equals(MappingFactory.getMapDataStore().getMapDataFromStorage(context, 100).getName()));
        assertEquals("Sample Hall", MappingFactory.getMapDataStore().getMapDataFromStorage(context, 100).getName());
        // The newer copy reached storage without a third delivery, and the second delivery was
        // still the stored building.
        assertEquals(2, buildings.size());
        assertEquals("Stored", buildings.get(1).getName());
    }

    /**
     * Wraps the checked exception so the restart can run inside the listener lambda, which cannot
     * throw it.
     */
    private static void restartServer() {
        try {
            SampleServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the server's building renamed "Stored", with its floors made older when asked.
     */
    private PwBuilding store(boolean older) throws Exception {
        Gson gson = new Gson();
        // Starts from the network copy of building 100 as a JSON tree, so fields can be changed by
        // name.
        JsonObject json = gson.toJsonTree(MappingFactory.getMapDataStore().getMapDataFromNetwork(context, 100))
                .getAsJsonObject();
        json.addProperty("name", "Stored");
        // When older is false, the loop runs over an empty array and every floor keeps its
        // lastUpdated; otherwise each floor gets 1.
        for (JsonElement floor : older ? json.getAsJsonArray("floors") : new JsonArray()) {
            floor.getAsJsonObject().addProperty("lastUpdated", 1);
        }
        // Turned back into a PwBuilding and written to storage for building 100.
        PwBuilding building = gson.fromJson(json, PwBuilding.class);
        MappingFactory.getMapDataStore().putMapDataInStorage(context, building);
        return building;
    }

    @Test
    public void poiDataIsDeliveredSortedByLevelAndStored() throws Exception {
        List<PwPoint> points = new ArrayList<>();
        PwMappingModule.getInstance().getPOIDataInBackground(context, 100, points::addAll);
        // Waits for the listener, which receives the whole list in one call.
        await(() -> !points.isEmpty());

        assertEquals(11, points.size());
        // Each level must be no lower than the one before, so equal levels may sit side by side.
        for (int i = 1; i < points.size(); i++) {
            assertFalse(points.get(i - 1).getLevel() > points.get(i).getLevel());
        }
        // The same 11 points are stored.
        assertEquals(11, MappingFactory.getPOIDataStore().getFromStorage(context, 100).size());
    }
}
