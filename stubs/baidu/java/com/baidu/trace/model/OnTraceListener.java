// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace.model;

public interface OnTraceListener {
    void onBindServiceCallback(int status, String message);

    void onInitBOSCallback(int status, String message);

    void onStartTraceCallback(int status, String message);

    void onStopTraceCallback(int status, String message);

    void onStartGatherCallback(int status, String message);

    void onStopGatherCallback(int status, String message);

    /** Message 4 carries a local fence alarm. */
    void onPushCallback(byte messageNo, PushMessage message);
}
