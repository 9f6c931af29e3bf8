/*
 * Sets up the core, then loads building 100 in two separate ways and logs what each one gives
 * under TAG. In the first, DorvofenMapManager loads the building onto a DorvofenMap. Its callback
 * logs the floors, logs each step of the shortest route between points 111 and 123, and starts
 * navigation. In the second, PwMappingModule fetches the building in the background and hands it
 * to the PwMapView that fills the screen. The view's lifecycle calls are forwarded from this
 * activity.
 */
package com.dorvofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.PwMapView;
import com.dorvofen.mapping.PwMappingModule;
import com.dorvofen.mapping.PwOnBuildingDataListener;
import com.dorvofen.mapping.PwOnMapLoadCompleteListener;
import com.dorvofen.mapping.manager.Callback;
import com.dorvofen.mapping.manager.DorvofenMapManager;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.RouteStepOptions;
import com.google.android.gms.maps.GoogleMap;

/**
 * What an app does with the SDK: sets up the core, shows building 100 on a map with a route from
 * the entrance (point 111) to the restroom upstairs (point 123), and shows the same building in a
 * PwMapView.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so that RunExample can pick out this activity's log lines by tag.
     */
    static final String TAG = "Example";

    private PwMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before the map work below. It stores the credentials that
        // XAuthInterceptor signs requests with, and requests sent before it carry no credentials.
        PwCoreModule.getInstance().init(this, "sample-app", "sample-signature-key");

        final DorvofenMapManager manager = DorvofenMapManager.create(this);
        manager.setDorvofenMap(new DorvofenMap(new GoogleMap(), this));
        manager.addBuilding(100, new Callback<Building>() {
            @Override
            public void onSuccess(Building building) {
                Log.i(TAG, "Map: building " + building.getId() + " " + building.getName());
                for (FloorOptions floor : building.getFloorOptions()) {
                    Log.i(TAG, "Map: floor " + floor.getId() + " level " + floor.getLevel() + " " + floor.getName());
                }
                // This runs inside onSuccess, so a route is only looked up once the building is
                // known.
                RouteOptions route = manager.findRoutes(111, 123, true).shortestRoute();
                for (RouteStepOptions step : route.getSteps()) {
                    StringBuilder points = new StringBuilder();
                    for (PointOptions point : step.getPoints()) {
                        points.append(' ').append(point.getId());
                    }
                    Log.i(TAG, "Map: route on floor " + step.getFloorId() + ":" + points);
                }
                // Navigation starts only on the success path; when loading fails, only the error
                // is logged.
                manager.navigate(route).start();
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "Map: building failed to load", error);
            }
        });

        mapView = new PwMapView(this);
        setContentView(mapView);
        // Called after setContentView and paired with onDestroy in this activity's onDestroy.
        mapView.onCreate(this, savedInstanceState);
        // The listener is registered before setMapData can run in the background callback below.
        mapView.setOnMapLoadCompleteListener(new PwOnMapLoadCompleteListener() {
            @Override
            public void onLoad() {
                Log.i(TAG, "View: showing floor " + mapView.getCurrentFloorName());
            }
        });
        PwMappingModule.getInstance().getBuildingDataByIdInBackground(this, 100, new PwOnBuildingDataListener() {
            @Override
            public void onSuccess(PwBuilding building) {
                Log.i(TAG, "View: building " + building.getName() + " with " + building.getFloors().size() + " floors");
                mapView.setMapData(building);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The view is released before the activity's own teardown.
        mapView.onDestroy(this);
        super.onDestroy();
    }
}
