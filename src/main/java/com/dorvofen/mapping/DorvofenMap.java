package com.dorvofen.mapping;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.Route;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The indoor map drawn on a {@link GoogleMap}: it holds the buildings and routes added to it.
 * A GoogleMap keeps one camera listener only, so this map takes that place and hands every camera
 * change on to the listeners added with {@link #addOnCameraChangedListener}.
 */
public class DorvofenMap {

    private final GoogleMap googleMap;
    private final Context context;
    private final LongSparseArray<Building> buildings = new LongSparseArray<>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while the loop below is
     * forwarding, since each loop walks a snapshot taken when it starts.
     */
    private final List<GoogleMap.OnCameraChangeListener> cameraListeners = new CopyOnWriteArrayList<>();

    public DorvofenMap(GoogleMap googleMap, Context context) {
        this.googleMap = googleMap;
        this.context = context;
        // A GoogleMap holds one camera listener, so setting another one on the GoogleMap later
        // replaces this forwarder and silences every listener added here.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                for (GoogleMap.OnCameraChangeListener listener : cameraListeners) {
                    listener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    /**
     * Builds a building from the options and keeps it; a building added again under the same id
     * takes the place of the earlier one, which is hidden and no longer hears the camera.
     *
     * @throws PwException if the options are incomplete
     */
    public Building addBuilding(BuildingOptions options) throws PwException {
        // If the constructor throws, the earlier building stays visible and registered, because
        // nothing is replaced before this line succeeds.
        Building building = new Building(this, options);
        Building previous = buildings.get(building.getId());
        if (previous != null) {
            previous.setVisible(false);
            cameraListeners.remove(previous);
        }
        buildings.put(building.getId(), building);
        return building;
    }

    public List<Building> getBuildings() {
        // A fresh list in ascending id order, the order LongSparseArray keeps; changing it does
        // not change the buildings held here.
        List<Building> result = new ArrayList<>(buildings.size());
        for (int i = 0; i < buildings.size(); i++) {
            result.add(buildings.valueAt(i));
        }
        return result;
    }

    /**
     * @return the building with the given id, or null if none was added
     */
    public Building getBuilding(long id) {
        return buildings.get(id);
    }

    /**
     * Draws the route on the map.
     */
    public Route addRoute(RouteOptions options) {
        // Routes are not kept by this map, unlike buildings.
        return new Route(this, options);
    }

    public void addOnCameraChangedListener(GoogleMap.OnCameraChangeListener listener) {
        cameraListeners.add(listener);
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public Context getContext() {
        return context;
    }
}
