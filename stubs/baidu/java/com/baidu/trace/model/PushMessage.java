// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.model;

import com.baidu.trace.api.fence.FenceAlarmPushInfo;

public class PushMessage {
    private final FenceAlarmPushInfo fenceAlarmPushInfo;

    public PushMessage(FenceAlarmPushInfo fenceAlarmPushInfo) { this.fenceAlarmPushInfo = fenceAlarmPushInfo; }

    public FenceAlarmPushInfo getFenceAlarmPushInfo() { return fenceAlarmPushInfo; }
}
