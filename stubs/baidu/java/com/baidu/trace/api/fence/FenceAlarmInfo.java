// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import com.baidu.trace.api.track.LatestPoint;

/** The stand-in keeps no alarm history, so it never builds one of these. */
public class FenceAlarmInfo {
    private LatestPoint currentPoint;

    public LatestPoint getCurrentPoint() { return currentPoint; }
}
