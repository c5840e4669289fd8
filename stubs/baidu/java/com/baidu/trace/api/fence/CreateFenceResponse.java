// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

public class CreateFenceResponse {
    private final int tag;
    private final int status;
    private final String fenceName;
    private final long fenceId;

    public CreateFenceResponse(int tag, int status, String fenceName, long fenceId) {
        this.tag = tag;
        this.status = status;
        this.fenceName = fenceName;
        this.fenceId = fenceId;
    }

    public int getTag() { return tag; }

    public int getStatus() { return status; }

    public String getFenceName() { return fenceName; }

    public long getFenceId() { return fenceId; }
}
