// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.track;

public interface OnTrackListener {
    void onLatestPointCallback(LatestPointResponse response);
}
