package com.alneza.blen.activities.main;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.alneza.blen.R;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition, updates the enter count
 * and broadcasts the triggering geofence ids.
 */
public class GeofenceTransitionService extends IntentService {

    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    private static final String TAG = "GeofenceTransitionService";
    private NotificationManager mNotifyMgr;

    public final static int GEOFENCE_NOTIFICATION_ID = 123;

    private SMManager sm;

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ILog.d("GeofenceTransitionService foreground service onCreate().");
    }

    /**
     * Converts incoming geofencing events into ENTER_REGION / EXIT_REGION broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // This runs on the IntentService worker thread, one intent at a time. The service stops
        // itself once the queue is empty.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        Location triggerLocation = event.getTriggeringLocation();

        // Events without a triggering location are dropped here, before the error check is
        // reached.
        if( triggerLocation == null )
        {
            ILog.e("triggeringLocation is null");
            return;
        }

        if (event.hasError()) {

            ILog.e(getErrorString(event.getErrorCode()));
            return;
        }
        else if(triggerLocation.hasAccuracy()) {
            float accuracy = triggerLocation.getAccuracy();
            if (accuracy > 100) {
                // Low-accuracy fixes are still processed.
            }
        }


        // Created once, then reused for later intents while this instance lives.
        if( sm == null )
            sm = SMManager.getInstance(getApplicationContext());

        // Get the transition type.
        int geofenceTransition = event.getGeofenceTransition();
        List<Geofence> triggered = event.getTriggeringGeofences();

        // Dwell and any other transition match neither branch, send nothing and leave the count
        // untouched.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            // The count moves by the number of geofences in the event. For example, entering two
            // at once adds 2.
            sm.increaseEnterCount(triggered.size());

            Intent regionIntent = new Intent("ENTER_REGION");

            regionIntent.putExtra("COUNT", triggered.size());

            for( int i = 0; i < triggered.size(); i++)
            {
                Geofence geofence = triggered.get(i);
                // The keys run ID_1 .. ID_<COUNT>, as the receivers read them.
                regionIntent.putExtra("ID_"+(i+1), geofence.getRequestId());

            }
            getApplicationContext().sendBroadcast(regionIntent);

        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Mirrors the enter branch, lowering the count and using the EXIT_REGION action.
            sm.decreaseEnterCount(triggered.size());

            Intent regionIntent = new Intent("EXIT_REGION");

            regionIntent.putExtra("COUNT", triggered.size());

            for( int i = 0; i < triggered.size(); i++)
            {
                Geofence geofence = triggered.get(i);

                regionIntent.putExtra("ID_"+(i+1), geofence.getRequestId());

            }

            getApplicationContext().sendBroadcast(regionIntent);

        }

    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param geofenceTransition
     *            The ID of the geofence transition.
     * @param triggeringGeofences
     *            The geofence(s) triggered.
     * @return The transition details formatted as String.
     */
    private String getGeofenceTrasitionDetails(int geofenceTransition,
                                               List<Geofence> triggeringGeofences) {

        // Example: entering geofences with ids a and b gives "Entering a, b".
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String status = null;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering ";
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting ";
        return status + TextUtils.join(", ", triggeringGeofencesIdsList);
    }

    /**
     * Creates and returns the notification.
     */
    private Notification createNotification(String msg, PendingIntent notificationPendingIntent) {

        NotificationCompat.Builder  builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setColor(Color.RED)
                .setContentTitle(msg)
                .setContentText("Geofence Notification!")
                .setContentIntent(notificationPendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)

                // Set the notification to auto-cancel. This means that the notification will disappear
                // after the user taps it, rather than remaining until it's explicitly dismissed.
                .setAutoCancel(true);


        return builder.build();
    }


    /**
     * Maps geofence error codes to their human-readable equivalents.
     *
     * @param errorCode
     *            An error code defined in GeofenceStatusCodes
     * @return A String describing the error
     */

    private String getErrorString(int errorCode) {
        // Any code not listed here maps to "Unknown error.".
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }


}
