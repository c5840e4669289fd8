/*
 * Static holder for one location fix and its time, shared across the process; all fields start at
 * zero.
 */
package com.elvimex.geofence.baidu.model;

public class CurrentLocation {
    public static double latitude = 0.0f;

    public static double longitude = 0.0f;

    public static long locTime=0;
}
