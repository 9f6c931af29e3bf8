package com.dorvofen.mapping.model;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.dorvofen.mapping.DorvofenMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A construct representing a single level of a building.
 * <p>
 * This class adds layer management on top of FloorOptions.
 */
public class Floor {

    /** The DorvofenMap object that the floor is added to. */
    DorvofenMap map;

    /** The id of the floor. */
    long id;

    /** The floor's name. Optional */
    String name;

    /** The high resolution map url. */
    String originalMapUrl;

    /** The floor's level. */
    long level;

    /** Boolean value set to true if the floor is outdoor. */
    boolean isOutdoor;

    /** The floor's width. */
    double width;

    /** The floor's height. */
    double height;

    /** The x coordinate of the floor's origin. */
    long offsetX;

    /** The y coordinate of the floor's origin. */
    long offsetY;

    /** The location map hierarchy for the floor. */
    String locationMapHierarchy;

    /** The floor's list of resource items. */
    List<FloorResourceOptions> resources;

    /** The floor's building_id */
    long buildingId;

    /** The floor's maximum zoom level */
    long maxZoomLevel;

    /** The floor's reference points */
    ReferencePointOptions referencePoints;

    /** The floor's externalId */
    long externalId;

    /** The floor's visibility */
    boolean visible;

    private float zoomLevel;
    private TileOverlayOptions tileOverlayOptions;
    private TileOverlay tileOverlay;
    /**
     * This list is fixed at construction; an empty immutable list is used when the options carry
     * no POIs.
     */
    private final List<Point> pois;
    private List<Point> specialMarkerPois;
    private List<PoiType> filteredTypes;


    /**
     * Creates a floor on the given map from the given {@link FloorOptions}.
     */
    public Floor(DorvofenMap map, FloorOptions options, Map<Long, PoiType> poiTypes, TileOverlayOptions tileOverlayOptions) {
        this.map = map;

        this.id = options.getId();
        this.name = options.getName();
        this.originalMapUrl = options.getOriginalMapUrl();
        this.level = options.getLevel();
        this.isOutdoor = options.isOutdoor();
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.offsetX = options.getOffsetX();
        this.offsetY = options.getOffsetY();
        this.locationMapHierarchy = options.getLocationMapHierarchy();

        this.resources = options.getResources();

        this.buildingId = options.getBuildingId();
        this.maxZoomLevel = options.getMaxZoomLevel();

        this.referencePoints = options.getReferencePoints();
        this.externalId = options.getExternalId();

        if (options.getPoiOptions() != null) {
            pois = new ArrayList<Point>(options.getPoiOptions().size());
            // Only allocated here and never filled in this class.
            specialMarkerPois = new ArrayList<Point>();

            for (PointOptions po : options.getPoiOptions()) {
                Point p = new Point(this.map, po);

                // set type if we have it
                if( poiTypes != null && poiTypes.containsKey( p.getPoiTypeId() ) ){
                    p.setPoiType( poiTypes.get( p.getPoiTypeId() ) );
                }

                pois.add(p);
            }
        } else {
            pois = Collections.emptyList();
            specialMarkerPois = Collections.emptyList();
        }
        // When no overlay options are given, setOverlayVisible does nothing, so the floor shows
        // only its POIs.
        if (tileOverlayOptions != null) {
            this.tileOverlayOptions = tileOverlayOptions;
        }
    }

    /**
     * Returns the map associated with the floor.
     *
     * @return The map associated with the floor.
     */
    public DorvofenMap getMap() {
        return map;
    }

    /**
     * Returns the floor's id.
     *
     * @return Returns the floor's id.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the floor's name.
     *
     * @return Returns the floor's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the url for the floor's high resolution map image.
     *
     * @return Returns the url for the floor's high resolution map image.
     */
    public String getOriginalMapUrl() {
        return originalMapUrl;
    }

    /**
     * Returns the floor's level.
     *
     * @return Returns the floor's level.
     */
    public long getLevel() {
        return level;
    }

    /**
     * Returns the isOutdoor setting for the floor.
     *
     * @return Returns the isOutdoor setting for the floor.
     */
    public boolean isOutdoor() {
        return isOutdoor;
    }

    /**
     * Returns the floor's width.
     *
     * @return Returns the floor's width.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Returns the floor's height.
     *
     * @return Returns the floor's height.
     */
    public double getHeight() {
        return height;
    }

    /**
     * Returns the X axis offset the of the Floor.
     *
     * @return Returns the X axis offset the of the Floor.
     */
    public long getOffsetX() {
        return offsetX;
    }

    /**
     * Returns the Y axis offset the of the Floor.
     *
     * @return Returns the Y axis offset the of the Floor.
     */
    public long getOffsetY() {
        return offsetY;
    }

    /**
     * Returns the Floor's Location Map Hierarchy
     *
     * @return Returns the Floor's Location Map Hierarchy
     */
    public String getLocationMapHierarchy() {
        return locationMapHierarchy;
    }

    /**
     * Returns the building's id for the Floor.
     *
     * @return Returns the building's id for the Floor.
     */
    public long getBuildingId() {
        return buildingId;
    }

    /**
     * Returns a list of the floor's Point of Interests.
     *
     * @return Returns a list of the floor's Point of Interests.
     */
    public List<Point> getPois() {
        return pois;
    }

    /**
     * Returns a list of FloorResourceOptions.
     *
     * @return Returns a list of FloorResourceOptions.
     */
    public List<FloorResourceOptions> getResources() {
        return resources;
    }

    /**
     * Returns the floor's max zoom level.
     *
     * @return Returns the floor's max zoom level.
     */
    public long getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Returns the floor's reference points options.
     *
     * @return Returns the floor's reference points options.
     */
    public ReferencePointOptions getReferencePoints() {
        return referencePoints;
    }

    /**
     * Returns the external id of the floor.
     *
     * @return Returns the external id of the floor.
     */
    public long getExternalId() {
        return externalId;
    }

    /**
     * Set whether the floor and any POIs should be visible on the map.
     * @param visible Set visible if true, not visible if false
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        setOverlayVisible();

        // A POI is shown only if the floor is visible and, when a filter is set, its type id
        // matches one of the filtered types; an empty filter hides every POI.
        for( Point p : pois ){
            // if we have filteredTypes then we need to make sure the point is of that type as well.
            boolean typeVisible = true;
            if( filteredTypes != null ){
                typeVisible = false;
                for( PoiType t : filteredTypes ){
                    if( p.getPoiTypeId() == t.getId() ){
                        typeVisible = true;
                        break;
                    }
                }
            }

            p.setVisible( visible && typeVisible );
        }
    }

    /**
     * If the filteredTypes object is not null then only pois in
     * {@link #pois} whose type matches will be displayed.
     *
     * Visibility changes will be handled on next call to {@link #setVisible(boolean)}.
     *
     * @param visibleTypes POI Types to show
     */
    void filterPoisByType(List<PoiType> visibleTypes){
        // Stored by reference, not copied, and not applied until setVisible runs.
        this.filteredTypes = visibleTypes;
    }

    /**
     * Remove any filtered POI types, and change visibility on map to match on next call
     * to {@link #setVisible(boolean)}.
     */
    void clearPoiTypeFilter(){
        this.filteredTypes = null;
    }

    /**
     * Get a List of PoiTypes that this floor should filter on. If the object
     * returned is null that means we don't have any, and should default to show all POIs
     *
     * @return The List of PoiTypes to filter on, or null
     */
    public List<PoiType> getPoiFilters(){
        return this.filteredTypes;
    }

    /**
     * Whether this floor is showing on the map.
     * @return true if the floor is visible
     */
    public boolean isVisible() {
        return visible;
    }

    @Override
    public String toString() {
        return getName();
    }


    /**
     * This updates the zoom without refreshing the overlay; the new value only matters on the next
     * setOverlayVisible.
     */
    void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    void handleZoomLevelChanged(float zoomLevel) {
        this.zoomLevel = zoomLevel;
        setOverlayVisible();

        // This runs before POIs receive the new zoom level, on the full POI list, filtered ones
        // included.
        OcclusionCalculator.calculate(map, pois);

        for (Point p : pois) {
           p.setCameraZoomLevel(zoomLevel);
        }
    }

    private void setOverlayVisible() {
        if (tileOverlayOptions == null) {
            return;
        }
        if (tileOverlay == null) {
            // The overlay is created lazily the first time visibility is set, and it is reused
            // after that until remove().
            tileOverlay = map.getGoogleMap().addTileOverlay(tileOverlayOptions);
        }
        // The tile overlay appears only at or above the first resource's zoom level; zoomLevel
        // starts at 0, and an empty resources list throws here.
        tileOverlay.setVisible(visible && zoomLevel >= getResources().get(0).getZoomLevel());
    }

    public void remove() {
        if (tileOverlay != null) {
            // Removing the overlay does not clear tileOverlay, so calling setVisible afterwards
            // would act on a removed overlay.
            tileOverlay.remove();
        }
        for (Point p : pois) {
            p.remove();
        }
    }
}
