// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.track;

import com.baidu.trace.model.LatLng;

public class LatestPoint {
    private final LatLng location;
    private final long locTime;

    /** locTime is in seconds. */
    public LatestPoint(LatLng location, long locTime) {
        this.location = location;
        this.locTime = locTime;
    }

    public LatLng getLocation() { return location; }

    public long getLocTime() { return locTime; }
}
