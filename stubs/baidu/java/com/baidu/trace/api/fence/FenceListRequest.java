// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import java.util.List;

public class FenceListRequest {
    public final String monitoredPerson;
    /** null lists every fence of monitoredPerson. */
    public final List<Long> fenceIds;

    private FenceListRequest(String monitoredPerson, List<Long> fenceIds) {
        this.monitoredPerson = monitoredPerson;
        this.fenceIds = fenceIds;
    }

    public static FenceListRequest buildLocalRequest(int tag, long serviceId, String monitoredPerson, List<Long> fenceIds) {
        return new FenceListRequest(monitoredPerson, fenceIds);
    }
}
