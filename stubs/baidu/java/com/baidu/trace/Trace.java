// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace;

import android.app.Notification;

/** The stand-in runs no service of its own, so the notification and object storage are not used. */
public class Trace {
    private final long serviceId;
    private final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public void setNotification(Notification notification) { }

    public void setNeedObjectStorage(boolean needObjectStorage) { }
}
