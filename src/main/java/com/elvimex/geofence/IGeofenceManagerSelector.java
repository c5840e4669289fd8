/*
 * Factory contract: returns the geofence manager to use for a context.
 */
package com.elvimex.geofence;

import android.content.Context;

public interface IGeofenceManagerSelector {

    ParentGeofenceManager getGeofenceManager(Context context);

}
