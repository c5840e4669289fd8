/*
 * Holds a latitude and longitude as strings plus an integer radius, the same three values KeyModel
 * stores, with a toString for logging.
 */
package com.alneza.blen.database;

public class Location {
    public String latitude;
    public String longitude;
    public int radius;

    public Location() {
        super();
    }

    /**
     * Stores the values as given, with no parsing or range checks.
     */
    public Location(String latitude, String longitude, int radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", radius=" + radius +
                '}';
    }
}
