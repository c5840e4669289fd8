// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

public enum MonitoredAction { enter, exit }
