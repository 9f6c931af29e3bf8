/*
 * Collects a venue's fields through chained setters that return this; nothing is checked, so unset
 * strings stay null and the id stays 0.
 */
package com.dorvofen.mapping.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Chainable holder for a venue and the summaries of its buildings.
 */
public class VenueOptions {
    private long id;
    private String name;
    private String address;
    private String venueGUID;
    private String organization;
    /**
     * Starts as an empty list so getBuildings answers empty, not null, unless buildings(null) is
     * called.
     */
    private List<BuildingInfo> buildings = new ArrayList<>();

    public VenueOptions() {
    }

    public VenueOptions id(long id) {
        this.id = id;
        return this;
    }

    public VenueOptions name(String name) {
        this.name = name;
        return this;
    }

    public VenueOptions address(String address) {
        this.address = address;
        return this;
    }

    public VenueOptions venueGUID(String venueGUID) {
        this.venueGUID = venueGUID;
        return this;
    }

    public VenueOptions organization(String organization) {
        this.organization = organization;
        return this;
    }

    public VenueOptions buildings(List<BuildingInfo> buildings) {
        // Keeps the caller's list itself, not a copy; later changes to that list show here, and
        // getBuildings hands out that same list.
        this.buildings = buildings;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getVenueGUID() {
        return venueGUID;
    }

    public String getOrganization() {
        return organization;
    }

    public List<BuildingInfo> getBuildings() {
        return buildings;
    }
}
