package com.dorvofen.mapping.model;

import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.DorvofenMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a map's building.
 *
 * A building is made up of its floors, one of which is selected at a time.
 */
public class Building implements GoogleMap.OnCameraChangeListener {
    /** Listener for when the currently selected floor changes. This triggers when the selected floor is changed for any reason. */
    public interface OnFloorChangedListener {
        /**
         * Called when the building's selected floor changes.
         *
         * @param building The building that changed floors.
         * @param floorId The ID of the floor now selected. Use {@link Building#getSelectedFloor()} if you need more information about the floor.
         */
        public void onFloorChanged(Building building, long floorId);
    }

    private final List<FloorOptions> floorOptions; // Floor template data
    private final LongSparseArray<FloorOptions> floorOptionsByLevel;
    private final TileOverlayOptionsFactory tileOverlayOptionsFactory;

    private Map<Long, PoiType> poiTypes; // Optional set of poi types to use in floors

    private String name;
    private long id;
    private String streetAddress;
    private String venueGuid;
    private long initialFloor = 1;
    private LatLng location;
    private BuildingOptions options;

    private DorvofenMap map;
    private Floor selectedFloor;
    private float previousZoom = 0;
    private boolean visible;
    private Set<OnFloorChangedListener> onFloorChangedListeners = new HashSet<>();

    /**
     * Constructs a new Building.
     * @param map The map to which the building belongs
     * @param options The options to use in the building
     * @throws PwException if the map is null or the options are incomplete
     */
    public Building(DorvofenMap map, BuildingOptions options) throws PwException {
        // A null options throws NullPointerException here rather than PwException, since only the
        // map is null-checked before areComplete() is called.
        if (map == null || !options.areComplete()) {
            throw new PwException("Cannot create building with incomplete BuildingOptions");
        }

        this.map = map;
        this.options = options;
        poiTypes = options.getTypes();

        // The building registers for camera changes before selectedFloor is set; a camera event
        // arriving before selectFloor below completes would reach onCameraChange with a null
        // floor.
        map.addOnCameraChangedListener(this);

        // Copy these values in, safe because they're immutable
        this.name = options.getName();
        this.id = options.getId();
        this.streetAddress = options.getStreetAddress();
        this.venueGuid = options.getVenueGuid();
        // The initial floor is a level, not a floor id; it is looked up in floorOptionsByLevel, so
        // it must match some FloorOptions.getLevel() or no floor is selected.
        this.initialFloor = options.getInitialFloor();
        this.location = options.getLocation();

        // The list is shared with the options object, so floors added to those options later also
        // show up here, though floorOptionsByLevel is not rebuilt to include them.
        this.floorOptions = options.getFloors();
        floorOptionsByLevel = new LongSparseArray<>();
        for (FloorOptions fo : floorOptions) {
            // Floors sharing a level overwrite each other; the last one in the list wins for level
            // lookups, while id lookups scan the list and find the first match.
            floorOptionsByLevel.put(fo.getLevel(), fo);
        }

        tileOverlayOptionsFactory = TileOverlayOptionsFactory.create(map.getContext());

        // If no floor has the initial level, selectedFloor stays null, and listener registration,
        // filtering and camera callbacks will then throw.
        selectFloor(initialFloor);
    }

    /**
     * Returns the name of the building.
     * @return The building's name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the building's id.
     * @return The ID of the building
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the building's street address.
     * @return The address as a string
     */
    public String getStreetAddress() {
        return streetAddress;
    }

    /**
     * Returns the GUID of the venue.
     * @return The venue's GUID
     */
    public String getVenueGuid() {
        return venueGuid;
    }

    /**
     * Returns this building's initial floor.
     * @return The initial floor number.
     */
    public long getInitialFloor() {
        return initialFloor;
    }

    /**
     * Returns a list of FloorOptions for this building.
     * @return A list of floor options.
     */
    public List<FloorOptions> getFloorOptions() {
        return floorOptions;
    }

    /**
     * Returns the building's location expressed as a LatLng.
     * @return The location as a LatLng
     */
    public LatLng getLocation() {
        return location;
    }

    /**
     * Returns the BuildingOptions used to create this building
     * @return the BuildingOptions used to create this building
     */
    public BuildingOptions getBuildingOptions() {
        return options;
    }

    /**
     * Returns the initial floor for the building.
     * Buildings can specify multiple floors where the 'initial' floor is the one that should be shown by default.
     * @return The initial floor's options, or null if the building has no floors.
     */
    public FloorOptions initialFloor() {
        if (floorOptions == null || floorOptions.isEmpty()) {
            return null;
        }
        // Returns null also when no floor has the initial level, not only when the building has no
        // floors.
        return floorOptionsByLevel.get(initialFloor);
    }

    /**
     * Returns the currently selected floor for the building.
     * @return The selected floor.
     */
    public Floor getSelectedFloor() {
        return selectedFloor;
    }

    /**
     * Selects the floor with the specified id.
     * If the id does not point to a floor for the building, no action will be taken.
     * @param floorId The id of the floor
     */
    public void selectFloorById(long floorId) {
        for (FloorOptions floorOption : floorOptions) {
            if (floorOption.getId() == floorId) {
                selectFloor(floorOption.getLevel());
                break;
            }
        }
    }

    /**
     * Selects the floor at the given floor level.
     * If the level doesn't exist for this building, no action will be taken.
     * @param floorLevel The level of the floor to select
     */
    public void selectFloor(long floorLevel) {
        // Unknown levels return early, so listeners are not notified and the current floor stays
        // shown.
        FloorOptions newFloor = floorOptionsByLevel.get(floorLevel);
        if (newFloor == null) {
            return;
        }

        // clear previously cached tiles and hide the current floor before switching
        tileOverlayOptionsFactory.clearCachedTiles();
        // This hides the outgoing floor's overlay and POIs before they are removed.
        setVisible(false);

        List<PoiType> typeFilter = null;
        if (selectedFloor != null) {
            // preserve any type filtering that was done
            typeFilter = selectedFloor.getPoiFilters();
            selectedFloor.remove();
        }

        selectedFloor = new Floor(map, newFloor, poiTypes, tileOverlayOptionsFactory.getTileOverlayOptions(newFloor));
        if (typeFilter != null) {
            selectedFloor.filterPoisByType(typeFilter);
        }

        // This always shows the new floor, even if the building was hidden before the switch.
        setVisible(true);

        notifyOnFloorChangedListeners();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;

        if (selectedFloor != null) {
            selectedFloor.setVisible(visible);

            // apply the current camera zoom level to the floor
            selectedFloor.handleZoomLevelChanged(this.map.getGoogleMap().getCameraPosition().zoom);
        } else {
            // When a floor exists, this branch is not reached; when none exists, showing retries
            // the initial level, and selectFloor calls back here only after it has set a floor, so
            // the recursion ends.
            if (visible) {
                // no floor selected yet, so select the initial one
                selectFloor(initialFloor);
            }
        }
    }

    /**
     * The selected floor must exist; the filter takes effect only through the setVisible call that
     * follows, which reapplies the current visibility.
     */
    public void filterPoisByType(List<PoiType> visibleTypes) {
        selectedFloor.filterPoisByType(visibleTypes);

        // set poi visibility based on new filter
        setVisible(this.visible);
    }


    /**
     * Remove existing POI filtering and default back to the floor's list of POIs.
     */
    public void clearPoiTypeFilter() {
        selectedFloor.clearPoiTypeFilter();

        // set poi visibility based on filter clear
        setVisible(this.visible);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        float cameraZoomLevel = cameraPosition.zoom;
        // Exact float comparison skips repeated callbacks at the same zoom, for example pans;
        // previousZoom starts at 0, so the first nonzero zoom is always handled.
        if (cameraZoomLevel != previousZoom) {
            selectedFloor.handleZoomLevelChanged(cameraZoomLevel);
            previousZoom = cameraZoomLevel;
        }
    }

    /**
     * Returns the level for the floor with the given floor ID.
     *
     * @param floorId ID of the desired floor.
     * @return Floor level which can be used to select that floor (e.g. {@link #selectFloor(long)}, etc.),
     * or -1 if a floor with that ID could not be found in this building.
     */
    public long getFloorLevelFromId(long floorId) {
        for (FloorOptions floorOption : floorOptions) {
            if ( floorOption.getId() == floorId ) {
                return floorOption.getLevel();
            }
        }
        // -1 is used as the not-found marker, so a floor whose real level is -1 cannot be told
        // apart from a missing one.
        return -1l;
    }

    /**
     * Adds a listener to be notified when the currently selected floor changes.
     *
     * The listener is immediately invoked with the currently selected floor.
     *
     * @param listener The callback to be notified.
     */
    public void addOnFloorChangedListener(OnFloorChangedListener listener) {
        onFloorChangedListeners.add(listener);
        // The listener is called right away with the current floor, so it needs a floor to be
        // selected; a listener added twice is stored once but called again.
        listener.onFloorChanged(this, selectedFloor.getId());
    }

    /**
     * Removes a previously-added listener.
     *
     * @param listener The callback to be removed.
     */
    public void removeOnFloorChangedListener(OnFloorChangedListener listener) {
        onFloorChangedListeners.remove(listener);
    }

    private void notifyOnFloorChangedListeners() {
        // A copy is walked, so a listener may add or remove listeners from inside its callback,
        // as a route removed by a terminated navigator does.
        for (OnFloorChangedListener listener : new ArrayList<>(onFloorChangedListeners)) {
            listener.onFloorChanged(this, selectedFloor.getId());
        }
    }
}
