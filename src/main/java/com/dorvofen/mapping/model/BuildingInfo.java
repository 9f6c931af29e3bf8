package com.dorvofen.mapping.model;

/**
 * The summary of one building of a venue: its ids, name and venue.
 */
public class BuildingInfo {
    private final long id;
    /** Null when the building has no external id. */
    private final Long externalId;
    private final String name;
    private final String venueGuid;

    /**
     * All fields are final and set only here; nothing is checked, so name and venueGuid may be
     * null as given.
     */
    public BuildingInfo(long id, Long externalId, String name, String venueGuid) {
        this.id = id;
        this.externalId = externalId;
        this.name = name;
        this.venueGuid = venueGuid;
    }

    public long getId() {
        return id;
    }

    public Long getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public String getVenueGuid() {
        return venueGuid;
    }
}
