// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.track;

public class LatestPointResponse {
    private final int status;
    private final LatestPoint latestPoint;

    public LatestPointResponse(int status, LatestPoint latestPoint) {
        this.status = status;
        this.latestPoint = latestPoint;
    }

    public int getStatus() { return status; }

    public LatestPoint getLatestPoint() { return latestPoint; }
}
