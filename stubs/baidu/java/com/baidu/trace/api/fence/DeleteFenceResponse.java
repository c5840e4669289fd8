// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import java.util.List;

public class DeleteFenceResponse {
    private final FenceType fenceType;
    private final List<Long> fenceIds;

    public DeleteFenceResponse(FenceType fenceType, List<Long> fenceIds) {
        this.fenceType = fenceType;
        this.fenceIds = fenceIds;
    }

    public List<Long> getFenceIds() { return fenceIds; }

    public FenceType getFenceType() { return fenceType; }
}
