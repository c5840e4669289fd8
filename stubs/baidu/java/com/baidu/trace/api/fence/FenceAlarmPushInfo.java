// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

public class FenceAlarmPushInfo {
    private final String fenceName;
    private final MonitoredAction monitoredAction;

    public FenceAlarmPushInfo(String fenceName, MonitoredAction monitoredAction) {
        this.fenceName = fenceName;
        this.monitoredAction = monitoredAction;
    }

    public String getFenceName() { return fenceName; }

    public MonitoredAction getMonitoredAction() { return monitoredAction; }
}
