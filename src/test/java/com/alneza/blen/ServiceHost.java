package com.alneza.blen;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's own services, which Robolectric only records: it runs each
 * start the app asked for (the first one creates the service, each one calls onStartCommand on
 * the same instance) and can hand the service's binder, the answer of its onBind, to the app's
 * bindService calls. A service that is only bound is created and bound by Robolectric itself.
 * Android's list of running services (ActivityManager.getRunningServices) holds those it runs
 * that have not stopped themselves.
 */
public final class ServiceHost {

    private static Application app;
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private ServiceHost() {
    }

    /** Runs the services started so far and lets the app's screens bind to them. */
    public static void start() {
        System.setProperty("robolectric.bindRealServices", "true");
        runStarted(true);
    }

    /**
     * Runs the starts asked for since the last call; with bindable, later binds get the binder.
     * Robolectric records bindService intents in the same list, so call it before screens bind.
     */
    @SuppressWarnings("unchecked")
    public static void runStarted(boolean bindable) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = running.get(intent.getComponent());
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(intent.getComponent(), service);
                if (bindable)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent),
                            intent.getComponent(), service.get().onBind(intent));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceController<? extends Service> service : running.values()) {
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, service.get().getClass());
                list.add(info);
            }
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }
}
