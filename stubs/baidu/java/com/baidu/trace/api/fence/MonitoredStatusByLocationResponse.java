// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.api.fence;

/** The stand-in never answers this kind of request. */
public class MonitoredStatusByLocationResponse { }
