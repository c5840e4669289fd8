// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.track;

import com.baidu.trace.model.ProcessOption;

public class LatestPointRequest {
    public final int tag;
    public ProcessOption processOption;

    public LatestPointRequest(int tag, long serviceId, String entityName) { this.tag = tag; }

    public void setProcessOption(ProcessOption processOption) { this.processOption = processOption; }
}
