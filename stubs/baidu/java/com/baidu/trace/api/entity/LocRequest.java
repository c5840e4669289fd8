// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.entity;

public class LocRequest {
    private final long serviceId;

    public LocRequest(long serviceId) { this.serviceId = serviceId; }
}
