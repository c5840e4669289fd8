/*
 * Holds process-wide state for the app: public flags and counters that other code reads and writes
 * directly, the current activity, connection details and a static instance reference. When the
 * process starts, onCreate sets up push handling and then asks ServiceManager to start the
 * geofence service if it is needed. onCreate does not assign the static instance, so getApp
 * returns null until some caller passes an instance to setApp.
 */
package com.alneza.blen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.elvimex.service.ServiceManager;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.activities.main.TestModel;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.push.PushManager;
import com.alneza.blen.utils.ILog;

import java.util.List;

public class BLENApplication extends Application {
    private Activity currentActivity;
    public boolean connected;

    public boolean goneBackFromReg = false;
    public int lifeCycle = 0;
    public int firstEnterCount = 0;
    public boolean settingChanged = false;
    public boolean bridgeRegMode = false;
    public boolean masterConfigMode = false;
    public boolean lockRegistration = false;

    public boolean fcmTokenChanged = false;
    public boolean _70Connected;
    public Define.SourceMode connectionMode;

    public boolean needFirmwareUpdateCheck = false;
    public KeyModel keyModelforBridgeAES;
    public boolean credentialMode = false;

    public MainKeyListActivity mainKeyListActivity;

    public boolean alreadyWrite0000Event;
    public TestModel testModel = new TestModel();
    public String connectedModuleAddr;
    public boolean gattErrorOccured;
    public int gattErrorConnectionTrialCount;
    public int gattErrorCount;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Static reference shared across the process; setApp is the only place that assigns it.
     */
    private static BLENApplication app;

    public static BLENApplication getApp() {
        return app;
    }

    public static void setApp(BLENApplication app) {
        BLENApplication.app = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Push setup runs before the geofence service starts. The PushManager is a local variable,
        // so no reference to it is kept after init.
        PushManager pm = new PushManager();
        pm.init(this);
        ServiceManager.startService(this);
    }

    /**
     * Returns true only when the top activity of the first running task belongs to another
     * package. An empty task list gives false.
     */
    public boolean isApplicationBroughtToBackground() {
        boolean ret = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, and compares only the package name of its
        // topActivity.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            ILog.d("Top : " + topActivity.getPackageName());
            if (!topActivity.getPackageName().equals(this.getPackageName())) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Always returns true, so a version check gated on it always runs.
     */
    public boolean needVersionCheck() {
        return true;
    }
}
