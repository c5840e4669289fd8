// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.model;

public class TraceLocation {
    private final int status;
    private final double latitude;
    private final double longitude;
    private final String time;

    /** time is "yyyy-MM-dd HH:mm:ss". */
    public TraceLocation(int status, double latitude, double longitude, String time) {
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public int getStatus() { return status; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getTime() { return time; }
}
