// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.model;

public enum LocationMode { High_Accuracy }
