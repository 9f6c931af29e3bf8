package com.dorvofen.mapping.manager;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.mapping.model.BuildingInfo;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.FloorResourceOptions;
import com.dorvofen.mapping.model.LocationOptions;
import com.dorvofen.mapping.model.PoiTypeOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.PortalReferencePointOptions;
import com.dorvofen.mapping.model.ReferencePointOptions;
import com.dorvofen.mapping.model.VenueOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Provides the ability to translate {@link com.dorvofen.mapping.manager} models
 * into external equivalents appropriate for clients or UI.
 */
final class NetworkTranslator {

    private NetworkTranslator() {
    }

    /**
     * Point names matching these markers are hidden from the translated floor POIs.
     */
    private static final String AZUL_GPS_1 = "GPS_MARKER_1";
    private static final String AZUL_GPS_2 = "GPS_MARKER_2";
    private static final String AZUL_GPS_3 = "GPS_MARKER_3";
    private static final String AZUL_GPS_4 = "GPS_MARKER_4";
    private static final String AZUL_XY_1 = "XY_MARKER_1";
    private static final String AZUL_XY_2 = "XY_MARKER_2";
    private static final String AZUL_XY_3 = "XY_MARKER_3";
    private static final String AZUL_CENTER = "CENTER";

    /**
     * Converts the network model of a venue to the external VenueOptions model.
     *
     * @param venue the network venue.
     * @return a VenueOptions model of the provided network venue.
     */
    public static VenueOptions toVenueOptions(NetworkVenue venue) {
        VenueOptions options = new VenueOptions();

        // Buildings carry only summary info here; their floors are not translated.
        List<BuildingInfo> buildings = new ArrayList<>(venue.buildings.size());

        for (NetworkBuilding building : venue.buildings) {
            buildings.add(new BuildingInfo(building.id, building.externalId,
                    building.name, building.venueGuid));
        }

        options.id(venue.venueId)
                .name(venue.name)
                .address(venue.address)
                .venueGUID(venue.venueGUID)
                .organization(venue.organization)
                .buildings(buildings);

        return options;
    }

    /**
     * Converts the network model of a building to the external BuildingOptions model.
     *
     * @param building the network building.
     * @return a BuildingOptions model of the provided network building.
     */
    public static BuildingOptions toBuildingOptions(NetworkBuilding building) {
        BuildingOptions options = new BuildingOptions();

        List<FloorOptions> floorOptions = new ArrayList<>(building.floors.size());
        for (NetworkFloor floor : building.floors) {
            floorOptions.add(toFloorOptions(floor));
        }

        Collections.sort(floorOptions, new Comparator<FloorOptions>() {
            @Override
            public int compare(FloorOptions lhs, FloorOptions rhs) {
                // Subtracting longs and casting to int can overflow and flip the sign when two
                // levels are more than the int range apart.
                return (int) (lhs.getLevel() - rhs.getLevel());
            }
        });

        long lowestFloor = 1;
        if (!floorOptions.isEmpty()) {
            lowestFloor = floorOptions.get(0).getLevel();
        }
        
        options.name(building.name)
                .id(building.id)
                .initialFloor(lowestFloor)
                .location(new LatLng(building.latitude, building.longitude))
                .floors(floorOptions)
                .streetAddress(building.streetAddress)
                .venueGuid(building.venueGuid);
        
        return options;
    }

    /**
     * Converts the network model of a floor to the external FloorOptions model.
     *
     * @param floor the network floor.
     * @return a FloorOptions model of the provided network floor.
     */
    public static FloorOptions toFloorOptions(NetworkFloor floor) {
        FloorOptions options = new FloorOptions();

        // Every resource is translated, but only the first one had its SVG resolved by
        // getBuilding.
        List<FloorResourceOptions> floorResourceOptions = new ArrayList<>(floor.resources.size());
        for (NetworkFloorResource floorResource : floor.resources) {
            floorResourceOptions.add(toFloorResourceOptions(floorResource));
        }

        List<PointOptions> pointOptions = null;
        if (floor.pois != null) {
            pointOptions = new ArrayList<>(floor.pois.size());
            for (NetworkPoint p : floor.pois) {
                // Filter out the GPS, XY and center marker points
                if (!isSpecialPoint(p)) {
                    pointOptions.add(toPointOptions(p));
                }
            }
        } else {
            pointOptions = new ArrayList<>();
        }

        options.id(floor.id)
                .name(floor.name)
                .originalMapUrl(floor.originalMapUrl)
                .level(floor.level)
                .buildingId(floor.buildingId)
                .isOutdoor(floor.isOutdoor)
                .height(floor.height)
                .width(floor.width)
                .offsetX(floor.offsetX)
                .offsetY(floor.offsetY)
                .locationMapHierarchy(floor.locationMapHierarchy)
                .resources(floorResourceOptions)
                .maxZoomLevel(floor.maxZoomLevel)
                .referencePoints(toReferencePointOptions(floor.referencePoints))
                .externalId(floor.externalId)
                .poiOptions(pointOptions);
        return options;
    }

    /**
     * Converts a network model for ReferencePoint to the external ReferencePointOptions model.
     * @param referencePoint The network ReferencePoint.
     * @return A ReferencePointOptions equivalent to the network model provided.
     */
    public static ReferencePointOptions toReferencePointOptions(NetworkReferencePoint referencePoint) {
        ReferencePointOptions options = new ReferencePointOptions();
        options.rotation(referencePoint.rotation)
                .topLeft(toLocationOptions(referencePoint.topLeft))
                .topRight(toLocationOptions(referencePoint.topRight))
                .bottomLeft(toLocationOptions(referencePoint.bottomLeft))
                .bottomRight(toLocationOptions(referencePoint.bottomRight));
        return options;
    }

    /**
     * Converts a network model for Location to the external LocationOptions model.
     * @param location The network Location.
     * @return A LocationOptions equivalent to the network model provided.
     */
    public static LocationOptions toLocationOptions(NetworkLocation location) {
        LocationOptions options = new LocationOptions();
        options.latitude(location.latitude).longitude(location.longitude);
        return options;
    }

    /**
     * Converts a network model for FloorResource to the external FloorResourceOptions model.
     * @param floorResource The network FloorResource.
     * @return A FloorResourceOptions equivalent to the network model provided.
     */
    public static FloorResourceOptions toFloorResourceOptions(NetworkFloorResource floorResource) {
        FloorResourceOptions options = new FloorResourceOptions();
        options.id(floorResource.id)
                .floorId(floorResource.floorId)
                .svgUrl(floorResource.svgUrl)
                .svgResolved(floorResource.svgResolved)
                .zoomLevel(floorResource.zoomLevel)
                .externalId(floorResource.externalId);
        return options;
    }

    /**
     * Converts a network model for PortalReferencePoint to the external PortalReferencePointOptions
     * model.
     * @param referencePoint The network PortalReferencePoint.
     * @return A PortalReferencePointOptions equivalent to the network model provided.
     */
    public static PortalReferencePointOptions toPortalReferencePointOptions(NetworkPortalReferencePoint referencePoint) {
        PortalReferencePointOptions options = new PortalReferencePointOptions();
        options.topRight(toLocationOptions(referencePoint.topRight))
                .bottomLeft(toLocationOptions(referencePoint.bottomLeft));
        return options;
    }

    /**
     * Converts a network model for a point to the external PointOptions model.
     * @param point The network point.
     * @return A PointOptions equivalent to the network model provided.
     */
    public static PointOptions toPointOptions(NetworkPoint point) {
        PointOptions options = new PointOptions();
        options.id(point.id)
                .floorId(point.floorId)
                .description(point.description)
                .name(point.name)
                .zoomLevel(point.zoomLevel)
                .maxZoomLevel(point.maxZoomLevel)
                .poiType(point.poiType)
                .category(point.category)
                .imageUrl(point.imageUrl)
                .buildingId(point.buildingId)
                .isExit(point.isExit)
                .isAccessible(point.isAccessible)
                .isActive(point.isActive)
                .portalId(point.portalId)
                .level(point.level)
                .annotation(point.annotation)
                .iconUrl(point.imageUrl)
                .customIconImageUrl(point.customIconImageUrl);

        if (point.location != null) {
            options.location(new LatLng(point.location.latitude, point.location.longitude));
        }
        if (point.metaData != null) {
            TreeMap<String, String> metadataMap = new TreeMap<>();
            metadataMap.putAll(point.metaData);
            options.metaData(metadataMap);
        }
        return options;
    }

    /**
     * A point with no name is not a special point.
     */
    private static boolean isSpecialPoint(NetworkPoint point) {
        return point.name != null && (point.name.equals(AZUL_GPS_1) ||
                point.name.equals(AZUL_GPS_2) ||
                point.name.equals(AZUL_GPS_3) ||
                point.name.equals(AZUL_GPS_4) ||
                point.name.equals(AZUL_XY_1) ||
                point.name.equals(AZUL_XY_2) ||
                point.name.equals(AZUL_XY_3) ||
                point.name.equals(AZUL_CENTER));
    }

    /**
     * Converts a network model for PoiType to the external PoiTypeOptions model.
     * @param type The network PoiType.
     * @return A PoiTypeOptions equivalent to the network model provided.
     */
    public static PoiTypeOptions toPoiTypeOptions(NetworkPoiType type) {
        return new PoiTypeOptions()
                .id(type.id)
                .description(type.description);
    }
}
