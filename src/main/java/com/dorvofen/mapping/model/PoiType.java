package com.dorvofen.mapping.model;

/**
 * A type of point of interest, made from its {@link PoiTypeOptions}; POIs are shown or filtered
 * by their type's id.
 */
public class PoiType {
    private final long id;
    private final String description;

    /**
     * Reads id and description once; this type never reads the options object again.
     */
    public PoiType(PoiTypeOptions options) {
        this.id = options.getId();
        this.description = options.getDescription();
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
