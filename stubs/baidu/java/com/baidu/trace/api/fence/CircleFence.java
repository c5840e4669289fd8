// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import com.baidu.trace.model.LatLng;

public class CircleFence {
    private final long fenceId;
    private final String fenceName;
    public final String monitoredPerson;
    public final LatLng center;
    public final double radius;
    /** Fixes less accurate than this many metres are not judged against the fence; 0 judges all. */
    public final int denoise;

    public CircleFence(long fenceId, String fenceName, String monitoredPerson, LatLng center, double radius, int denoise) {
        this.fenceId = fenceId;
        this.fenceName = fenceName;
        this.monitoredPerson = monitoredPerson;
        this.center = center;
        this.radius = radius;
        this.denoise = denoise;
    }

    public long getFenceId() { return fenceId; }

    public String getFenceName() { return fenceName; }
}
