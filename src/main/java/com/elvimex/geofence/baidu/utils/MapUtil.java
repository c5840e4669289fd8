package com.elvimex.geofence.baidu.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.model.TraceLocation;

/**
 * Copies coordinates between the trace and map types. Both are bd09ll, so the values are not
 * changed. A null input gives null.
 */
public class MapUtil {

    private static MapUtil INSTANCE = new MapUtil();

    public static MapUtil getInstance() {
        return INSTANCE;
    }

    public LatLng convertTrace2Map(com.baidu.trace.model.LatLng traceLatLng) {
        if (null == traceLatLng) return null;
        return new LatLng(traceLatLng.getLatitude(), traceLatLng.getLongitude());
    }

    public LatLng convertTraceLocation2Map(TraceLocation location) {
        if (null == location) return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public com.baidu.trace.model.LatLng convertMap2Trace(LatLng latLng) {
        if (null == latLng) return null;
        return new com.baidu.trace.model.LatLng(latLng.latitude, latLng.longitude);
    }
}
