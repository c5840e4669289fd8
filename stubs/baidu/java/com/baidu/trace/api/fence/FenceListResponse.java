// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import java.util.List;

public class FenceListResponse {
    private final int status;
    private final FenceType fenceType;
    private final List<FenceInfo> fenceInfos;

    public FenceListResponse(int status, FenceType fenceType, List<FenceInfo> fenceInfos) {
        this.status = status;
        this.fenceType = fenceType;
        this.fenceInfos = fenceInfos;
    }

    public int getStatus() { return status; }

    public FenceType getFenceType() { return fenceType; }

    public List<FenceInfo> getFenceInfos() { return fenceInfos; }

    public int getSize() { return fenceInfos.size(); }
}
