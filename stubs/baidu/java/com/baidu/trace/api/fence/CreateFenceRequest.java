// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;

/** Local fences are compared with the phone's fixes as given, without converting coordinates. */
public class CreateFenceRequest {
    public final int tag;
    public final String fenceName;
    public final String monitoredPerson;
    public final LatLng center;
    public final double radius;
    public final int denoise;

    private CreateFenceRequest(int tag, String fenceName, String monitoredPerson, LatLng center, double radius, int denoise) {
        this.tag = tag;
        this.fenceName = fenceName;
        this.monitoredPerson = monitoredPerson;
        this.center = center;
        this.radius = radius;
        this.denoise = denoise;
    }

    public static CreateFenceRequest buildLocalCircleRequest(int tag, long serviceId, String fenceName, String monitoredPerson,
                                                             LatLng center, double radius, int denoise, CoordType coordType) {
        return new CreateFenceRequest(tag, fenceName, monitoredPerson, center, radius, denoise);
    }
}
