// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /** Nothing to load or authorise: the stand-in works locally. */
    public static void initialize(Context context) { }
}
