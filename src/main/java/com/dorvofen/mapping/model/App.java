/*
 * Value object pairing a client id with a venue GUID, with equality and hashing over both fields
 * so instances can serve as map keys or set members.
 */
package com.dorvofen.mapping.model;

public class App {

    private final String clientId;
    private final String venueGuid;

    public App(String clientId, String venueGuid) {
        this.clientId = clientId;
        this.venueGuid = venueGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        App app = (App) o;

        // Both fields are dereferenced without a null check, so a null id or GUID makes equals and
        // hashCode throw NullPointerException.
        return clientId.equals(app.clientId) && venueGuid.equals(app.venueGuid);
    }

    @Override
    public int hashCode() {
        int result = clientId.hashCode();
        result = 31 * result + venueGuid.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "App{" +
                "clientId='" + clientId + '\'' +
                ", venueGuid='" + venueGuid + '\'' +
                '}';
    }
}
