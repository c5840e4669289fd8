// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

/** The stand-in keeps circle fences only. */
public class FenceInfo {
    private final CircleFence circleFence;

    public FenceInfo(CircleFence circleFence) { this.circleFence = circleFence; }

    public FenceShape getFenceShape() { return FenceShape.circle; }

    public CircleFence getCircleFence() { return circleFence; }
}
