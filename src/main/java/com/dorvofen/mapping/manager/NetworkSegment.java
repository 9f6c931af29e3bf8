/*
 * Links two points by their ids with a distance, either parsed from the segments endpoint or built
 * locally by one of the two constructors. equals and hashCode cover every field, so two segments
 * built locally match only when the ids, the distance and the unset fields all agree.
 */
package com.dorvofen.mapping.manager;

/**
 * Network entity for segments.
 */
class NetworkSegment {
    long id;
    long startPointId;
    long endPointId;
    long floorId;
    String createdAt;
    String updatedAt;
    boolean isActive;
    float distance;
    long externalId;

    public NetworkSegment(long startPointId, long endPointId, float distance) {
        this.startPointId = startPointId;
        this.endPointId = endPointId;
        this.distance = distance;
    }

    /**
     * Takes the ids of both points and gets the distance from Utils.distanceBetween on their
     * location coordinates, so both points need a non-null location; the other fields keep their
     * defaults, e.g. id 0.
     */
    public NetworkSegment(NetworkPoint start, NetworkPoint end) {
        this.startPointId = start.id;
        this.endPointId = end.id;
        // TODO: Impl Directional
        this.distance = Utils.distanceBetween(start.location.latitude, start.location.longitude,
                end.location.latitude, end.location.longitude);
    }

    @Override
    public String toString() {
        return "NetworkSegment{" +
                "id=" + id +
                ", startPointId=" + startPointId +
                ", endPointId=" + endPointId +
                ", floorId=" + floorId +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", isActive=" + isActive +
                ", externalId=" + externalId +
                ", distance=" + distance +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkSegment)) return false;

        NetworkSegment that = (NetworkSegment) o;

        if (id != that.id) return false;
        if (startPointId != that.startPointId) return false;
        if (endPointId != that.endPointId) return false;
        if (floorId != that.floorId) return false;
        if (isActive != that.isActive) return false;
        if (externalId != that.externalId) return false;
        // Float.compare tells 0.0f from -0.0f and treats NaN as equal to itself, unlike ==.
        if (Float.compare(that.distance, distance) != 0) return false;
        // createdAt and updatedAt are null for segments built by either constructor.
        if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null) return false;
        return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (startPointId ^ (startPointId >>> 32));
        result = 31 * result + (int) (endPointId ^ (endPointId >>> 32));
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (int) (externalId ^ (externalId >>> 32));
        // -0.0f != +0.0f is false, so both zeros hash to 0; equals still tells them apart, which
        // is allowed because unequal objects may share a hash.
        result = 31 * result + (distance != +0.0f ? Float.floatToIntBits(distance) : 0);
        return result;
    }
}
