/*
 * Acts as a started service controlled by two intent actions. The start action posts a
 * notification and promotes the service to the foreground; the stop action removes it, stops the
 * service and sends a broadcast. On API 26 and above a high-importance notification channel is
 * created first and the notification is built on it. Older versions build a compat notification
 * with maximum priority and a full-screen intent.
 */
package com.alneza.blen.activities.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.utils.ILog;

public class GeofenceForegroundService extends Service {
    /**
     * Both action strings carry the same values as the constants in GeofenceTransitionService.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    public GeofenceForegroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so this service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ILog.d("My foreground service onCreate().");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unrecognised action does nothing and falls back to
        // Service's default start result.
        if (intent != null) {

            String action = intent.getAction();
            if (action == null) return super.onStartCommand(intent, flags, startId);

            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();

                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();
                    break;


            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService()
    {
        // Both branches end in startForeground with id 1, so a second start action replaces the
        // same notification instead of adding one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ILog.d("Start foreground service.");
            // Create notification default intent.
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            String channelName = Define.RELEASE_PRODUCT_NAME.name() + getString(R.string.script_alert_72);
            String channelDescription = Define.RELEASE_PRODUCT_NAME.name() + getString(R.string.script_alert_72);
            // Re-creating an existing channel id only updates its name and description, so the
            // importance set here takes effect on the first creation.
            NotificationChannel notificationChannel = new NotificationChannel("com.fenteno.china", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(channelDescription);

            NotificationManager notificationManager =
                    getApplicationContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Create notification builder.
            Notification.Builder builder =
                    new Notification.Builder(this,"com.fenteno.china");

            // The channel id on the builder must match the channel created above, otherwise the
            // notification is not posted on API 26 and above.
            builder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(Define.RELEASE_PRODUCT_NAME.name())
                    .setContentTitle(getString(R.string.running_in_background))
                    .setChannelId("com.fenteno.china");

            if(pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }

            // Set large icon
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            // Start foreground service.
            startForeground(1, builder.build());
        }
        else {
            ILog.d("Start foreground service.");
            // Create notification default intent.
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            // Before API 26 there are no channels, so importance comes from PRIORITY_MAX on the
            // builder.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle("Title");

            style.bigText("Geofence Foreground");
            builder.setStyle(style);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setFullScreenIntent(pendingIntent, true);
            Notification notification = builder.build();
            startForeground(1, notification);
        }

    }

    private void stopForegroundService()
    {
        ILog.d("Stop foreground service.");
        // Removes the notification before stopping. The broadcast then announces the
        // ForcegroundServiceReceiver action, and receivers must register that exact spelling.
        stopForeground(true);
        stopSelf();
        Intent bcIntent = new Intent("ForcegroundServiceReceiver");
        sendBroadcast(bcIntent);
    }
}
