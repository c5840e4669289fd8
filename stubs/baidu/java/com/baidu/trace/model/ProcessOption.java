// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.model;

public class ProcessOption {
    public boolean needDenoise;
    public int radiusThreshold;

    public void setNeedDenoise(boolean needDenoise) { this.needDenoise = needDenoise; }

    public void setRadiusThreshold(int radiusThreshold) { this.radiusThreshold = radiusThreshold; }
}
