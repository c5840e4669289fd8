// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import java.util.List;

public class DeleteFenceRequest {
    public final FenceType fenceType;
    public final String monitoredPerson;
    public final List<Long> fenceIds;

    private DeleteFenceRequest(FenceType fenceType, String monitoredPerson, List<Long> fenceIds) {
        this.fenceType = fenceType;
        this.monitoredPerson = monitoredPerson;
        this.fenceIds = fenceIds;
    }

    /**
     * Both builders drop tag and serviceId in this stub, while the SDK's requests keep them.
     */
    public static DeleteFenceRequest buildServerRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds) {
        return new DeleteFenceRequest(FenceType.server, monitoredPerson, fenceIds);
    }

    public static DeleteFenceRequest buildLocalRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds) {
        return new DeleteFenceRequest(FenceType.local, monitoredPerson, fenceIds);
    }
}
