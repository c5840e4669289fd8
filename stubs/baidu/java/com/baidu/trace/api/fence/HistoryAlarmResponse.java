// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

import java.util.List;

/** The stand-in keeps no alarm history, so it never builds one of these. */
public class HistoryAlarmResponse {
    private List<FenceAlarmInfo> fenceAlarmInfos;

    public List<FenceAlarmInfo> getFenceAlarmInfos() { return fenceAlarmInfos; }
}
