/*
 * Runs a foreground service that keeps local circle geofences on the Baidu trace client in step
 * with the app's stored keys and turns fence alarms into enter and exit broadcasts. A start
 * command creates the client and trace once, rebuilds the listeners and, unless a caller binds or
 * calls setAllKeys within 3 seconds, only reloads the stored fence names into mGeofenceIds. A
 * bound caller is expected to call setAllKeys and then onStart, whose fence-list query reconciles
 * fences with keys: it creates the missing ones, deletes the circle fences no key claims, and
 * starts or stops trace and gather depending on whether any fence is known. Trace callbacks keep
 * the started flags in fields and in the "track_conf" preferences, which getCurrentLocation reads
 * to pick a query.
 */
package com.elvimex.geofence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.CircleFence;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.api.fence.CreateFenceResponse;
import com.baidu.trace.api.fence.DeleteFenceRequest;
import com.baidu.trace.api.fence.DeleteFenceResponse;
import com.baidu.trace.api.fence.FenceAlarmInfo;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.FenceInfo;
import com.baidu.trace.api.fence.FenceListRequest;
import com.baidu.trace.api.fence.FenceListResponse;
import com.baidu.trace.api.fence.FenceShape;
import com.baidu.trace.api.fence.FenceType;
import com.baidu.trace.api.fence.HistoryAlarmResponse;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.fence.MonitoredStatusByLocationResponse;
import com.baidu.trace.api.fence.MonitoredStatusResponse;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.api.fence.UpdateFenceResponse;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;
import com.elvimex.geofence.baidu.model.CurrentLocation;
import com.elvimex.geofence.baidu.receiver.TrackReceiver;
import com.elvimex.geofence.baidu.utils.CommonUtil;
import com.elvimex.geofence.baidu.utils.MapUtil;
import com.elvimex.geofence.baidu.utils.NetUtil;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.SMManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The listeners made in init and the public methods called through the binder all read and write
 * the same fields: mGeofenceIds, mSingleStart, mAllKeys and the trace and gather flags.
 */
public class BaiduGeofenceService extends Service {

    private final static String TAG = "GEOF_SVC";
    private static final boolean mShowLog = false;

    /**
     * The gather and pack intervals and the location mode are public, non-final statics read in
     * initTrace, so a change takes effect at the next start command; PACK_INTERVAL also seeds
     * mPackInterval.
     */
    public static int GATHER_INTERVAL = 5;
    public static int PACK_INTERVAL   = 30;
    public static LocationMode LOCATION_MODE = LocationMode.High_Accuracy;
    /**
     * Stays true until onBind, onStart or setAllKeys clears it; while true, a fence list is only
     * loaded into the map and nothing is created or deleted.
     */
    private boolean mSingleStart = true;
    /**
     * Maps fence name to Baidu fence id; it stays null until the first fence list callback calls
     * clearFenceIds, and onCreateFenceCallback records nothing while it is null.
     */
    private Map<String, Long> mGeofenceIds;
    private SMManager sm;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A bound caller takes over fence management, so the delayed query posted by init sees
        // false and skips the load-only path.
        mSingleStart = false;
        return mBinder;
    }

    public class BaiduGeofenceBinder extends Binder {
        public BaiduGeofenceService getService() {
            return BaiduGeofenceService.this;
        }
    }

    private final IBinder mBinder = new BaiduGeofenceBinder();

    /**
     * From API 26 a service started with startForegroundService must call startForeground soon
     * after; initServiceNotification does so during onStartCommand.
     */
    public static void startService(Context context) {
        Intent it = new Intent(context, BaiduGeofenceService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(it);
        else
            context.startService(it);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = getApplicationContext();
        // The handler uses the main looper, so the delayed query and the delayed trace and gather
        // starts all run on the main thread.
        if (mMainHandler == null) mMainHandler = new Handler(mContext.getMainLooper());
        // createBaiduApi leaves mClient null inside the trace remote process, so every later start
        // command in that process tries again.
        if (mClient == null) createBaiduApi();
        init();
        // The handler, client and trace are made once, so a later start command keeps a running
        // trace; every start command re-creates the listeners. The intent is not read, so a sticky
        // restart with a null intent is handled the same way.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The trace and gather, the receiver with the wake lock it may hold, and the delayed
        // queries and starts end with the service.
        stopTrace();
        unregisterPowerReceiver();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (mMainHandler != null) mMainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * powerManager must be set here because registerReceiver, reached from onStartTraceCallback,
     * uses it to make the wake lock.
     */
    private void init() {
        initTraceListener();
        initFenceListener();
        mMapUtil = MapUtil.getInstance();
        powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        initTrace();
        initServiceNotification();
        if (mMainHandler != null) {
            // The 3000 ms delay gives a caller time to bind or call setAllKeys; if neither
            // happened, the stored fences are reloaded and onFenceListCallback starts tracing when
            // at least one exists.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSingleStart) {
                        queryFenceList();
                    }
                }
            }, 3000);
        }
    }

    private void initServiceNotification() {
        try {
            // Only above JELLY_BEAN is a notification built and startForeground called; on older
            // releases the service runs without one.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent(getApplicationContext(), MainKeyListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // The request code is the current time in milliseconds cut to an int, so each
                // start command asks for a PendingIntent under a new request code.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "com.fenteno.china.geofservice";
                    // The channel is created with IMPORTANCE_NONE and the notification uses
                    // PRIORITY_MIN, so it stays as quiet as the platform allows while the service
                    // is in the foreground.
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                            "Geofence Service", NotificationManager.IMPORTANCE_NONE);
                    mChannel.setLightColor(Color.BLUE);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);

                    Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(mContext.getString(R.string.app_name))
                            .setContentText("Running service...")
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setContentIntent(pendingIntent).build();
                    // Both branches use the package name's hash as the id, so repeated start
                    // commands replace one notification rather than adding more.
                    startForeground(getPackageName().hashCode(), notif);
                } else {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification notif = new Notification.Builder(mContext)
                            .setContentTitle(mContext.getString(R.string.app_name))
                            .setContentText("Running service...")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).build();
                    startForeground(getPackageName().hashCode(), notif);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Guards registerReceiver and unregisterPowerReceiver so the receiver is registered at most
     * once and only unregistered while registered.
     */
    public boolean isRegisterReceiver = false;
    private void initTrace() {
        startRealTimeLoc(10);
        mNotificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Both client and trace can be null in the trace remote process, where createBaiduApi
        // returns early.
        if (null != mClient) mClient.setInterval(BaiduGeofenceService.GATHER_INTERVAL, BaiduGeofenceService.PACK_INTERVAL);
        if (null != mClient) mClient.setLocationMode(BaiduGeofenceService.LOCATION_MODE);
        if (null != mTrace) mTrace.setNeedObjectStorage(false);
    }

    private void initTraceListener() {
        mTrackListener = new OnTrackListener() {
            @Override
            public void onLatestPointCallback(LatestPointResponse response) {
                // Only successful responses with a non-zero point that converts to map coordinates
                // update the static CurrentLocation fields that other code reads.
                if (0 != response.getStatus()) return;
                LatestPoint point = response.getLatestPoint();
                if (null == point || CommonUtil.isZeroPoint(point.getLocation().getLatitude(),
                        point.getLocation().getLongitude())) return;

                LatLng currentLatLng = mMapUtil.convertTrace2Map(point.getLocation());
                if (null == currentLatLng) return;

                // The latest point already carries its time as a value, while the real-time
                // location below gives a time string that CommonUtil.toTimeStamp converts.
                CurrentLocation.locTime = point.getLocTime();
                CurrentLocation.latitude = currentLatLng.latitude;
                CurrentLocation.longitude = currentLatLng.longitude;
            }
        };

        mEntityListener = new OnEntityListener() {
            @Override
            public void onReceiveLocation(TraceLocation location) {
                if (location.getStatus() != 0 ||
                        CommonUtil.isZeroPoint(location.getLatitude(), location.getLongitude()))
                    return;

                LatLng currentLatLng = mMapUtil.convertTraceLocation2Map(location);
                if (null == currentLatLng) return;

                CurrentLocation.locTime = CommonUtil.toTimeStamp(location.getTime());
                CurrentLocation.latitude = currentLatLng.latitude;
                CurrentLocation.longitude = currentLatLng.longitude;
            }
        };
        mTraceListener = new OnTraceListener() {
            @Override
            public void onBindServiceCallback(int status, String message) { }
            @Override
            public void onInitBOSCallback(int status, String message) { }
            @Override
            public void onStartTraceCallback(int status, String message) {
                // Status 0 and every status of 10003 or more count as started: the flag and
                // preference are set and the screen and GPS receiver is registered.
                if (0 == status || 10003 <= status) {
                    mIsTraceStarted = true;
                    SharedPreferences.Editor editor = trackConf.edit();
                    editor.putBoolean("is_trace_started", true);
                    editor.apply();
                    registerReceiver();
                }
            }
            @Override
            public void onStopTraceCallback(int status, String message) {
                // On a stop with status 0 or 11004, both trace and gather are marked stopped,
                // since gather ends with the trace, and the receiver is unregistered.
                if (0 == status || 11004 == status) {
                    mIsTraceStarted = false;
                    mIsGatherStarted = false;
                    SharedPreferences.Editor editor = trackConf.edit();
                    editor.remove("is_trace_started");
                    editor.remove("is_gather_started");
                    editor.apply();
                    unregisterPowerReceiver();
                }
            }
            @Override
            public void onStartGatherCallback(int status, String message) {
                // Status 0 or 12003 marks gather as running; getCurrentLocation needs this
                // preference and is_trace_started both true to query the latest point.
                if (0 == status || 12003 == status) {
                    mIsGatherStarted = true;
                    SharedPreferences.Editor editor = trackConf.edit();
                    editor.putBoolean("is_gather_started", true);
                    editor.apply();
                }
            }
            @Override
            public void onStopGatherCallback(int status, String message) {
                if (0 == status || 13003 == status) {
                    mIsGatherStarted = false;
                    SharedPreferences.Editor editor = trackConf.edit();
                    editor.remove("is_gather_started");
                    editor.apply();
                }
            }
            @Override
            public void onPushCallback(byte messageNo, PushMessage message) {
                // only fence alarm messages (3 and 4) are handled
                if (messageNo < 3 || messageNo > 4) return;

                FenceAlarmPushInfo alarmPushInfo = message.getFenceAlarmPushInfo();
                if (null == alarmPushInfo) return;

                if (sm == null) sm = SMManager.getInstance(mContext);
                // Message 3 passes the filter above but triggers nothing past fetching SMManager;
                // only message 4 changes the enter count and sends a broadcast.
                if (messageNo == 4) {
                    MonitoredAction action = alarmPushInfo.getMonitoredAction();
                    Intent intent = null;
                    if (action == MonitoredAction.enter) {
                        // An enter adds one to the SMManager count and an exit takes one away;
                        // actions other than enter and exit leave intent null and send nothing.
                        sm.increaseEnterCount(1);
                        intent = new Intent(ParentGeofenceManager.ENTER_REGION);
                    } else if (action == MonitoredAction.exit) {
                        sm.decreaseEnterCount(1);
                        intent = new Intent(ParentGeofenceManager.EXIT_REGION);
                    }

                    if (intent != null) {
                        intent.putExtra("COUNT", 1);
                        // The fence name is the key's name with or without the "_1km" suffix, so a
                        // receiver can tell which key and which ring raised the alarm.
                        intent.putExtra("ID_1", alarmPushInfo.getFenceName());
                        mContext.sendBroadcast(intent);
                    }
                }
            }
        };
    }

    /**
     * Makes the map on first use and otherwise empties it, so each fence list rebuilds it from the
     * response alone.
     */
    private void clearFenceIds() {
        if (mGeofenceIds == null) mGeofenceIds = new HashMap<>();
        else mGeofenceIds.clear();
    }

    /**
     * Set by setAllKeys; while it is null the reconcile branch is skipped, although the deletion
     * candidates are still gathered.
     */
    private ArrayList<KeyModel> mAllKeys = null;
    private void initFenceListener() {
        mFenceListener = new OnFenceListener() {
            @Override
            public void onCreateFenceCallback(CreateFenceResponse response) {
                int status = response.getStatus();
                if (status == 0) {
                    if (mGeofenceIds != null) {
                        // After the put the map holds at least one entry, so every successful
                        // create calls startTrace; its delayed runnables check the flags when they
                        // run.
                        mGeofenceIds.put(response.getFenceName(), response.getFenceId());

                        if (!mGeofenceIds.isEmpty()) startTrace();
                    }
                }
            }

            @Override
            public void onUpdateFenceCallback(UpdateFenceResponse response) { }

            @Override
            public void onDeleteFenceCallback(DeleteFenceResponse response) {
                // The response lists ids while the map is keyed by name, so names are looked up by
                // value first and removed afterwards, which avoids changing the map while
                // iterating its entry set.
                List<Long> fenceIds = response.getFenceIds();
                if (null == fenceIds || fenceIds.isEmpty()) return;

                if (response.getFenceType() == FenceType.local) {
                    List<String> fencenames = new ArrayList<>();
                    for (Long fenceId : fenceIds) {
                        for (Map.Entry<String, Long> entry : mGeofenceIds.entrySet()) {
                            if (entry.getValue().equals(fenceId)) {
                                fencenames.add(entry.getKey());
                            }
                        }
                    }

                    if (null != mGeofenceIds && fencenames.size() > 0) {
                        for (String key : fencenames) {
                            mGeofenceIds.remove(key);
                        }
                    }
                }
            }

            @Override
            public void onFenceListCallback(FenceListResponse response) {

                // A failed query returns before clearFenceIds, so the map keeps its earlier
                // contents.
                if (response.getStatus() != 0) {
                    return;
                }

                FenceType fenceType = response.getFenceType();
                // If data is from LOCAL storage we will process it
                if (FenceType.local != fenceType) return;

                // From here the map holds only fences named in this response, plus any that later
                // create callbacks add.
                clearFenceIds();
                List<FenceInfo> fenceInfos = response.getFenceInfos();
                Map<Long, String> toDeleteList = new HashMap<>();

                boolean foundKeyFence = false;
                boolean found1kmFence = false;

                // Every circle fence starts as a deletion candidate, keyed by id so each is listed
                // once; the key loop below removes the ones it claims.
                if (!mSingleStart && response.getSize() > 0) {
                    // every circle fence is a deletion candidate until matched to a key below
                    for (FenceInfo fenceInfo : fenceInfos) {
                        FenceShape shape = fenceInfo.getFenceShape();
                        if (FenceShape.circle == shape) {
                            CircleFence fence = fenceInfo.getCircleFence();
                            toDeleteList.put(fence.getFenceId(), fence.getFenceName());
                        }
                    }
                }

                // In load-only mode the names and ids are taken as they are and toDeleteList stays
                // empty, so nothing is deleted or created.
                if (mSingleStart) {
                    if (response.getSize() > 0) {
                        for (FenceInfo fenceInfo : fenceInfos) {
                            FenceShape shape = fenceInfo.getFenceShape();
                            if (FenceShape.circle == shape) {
                                CircleFence fence = fenceInfo.getCircleFence();
                                mGeofenceIds.put(fence.getFenceName(), fence.getFenceId());
                            }
                        }
                    }
                } else if (mAllKeys != null) {
                    for (KeyModel key : mAllKeys) {
                        String key_fname = key.module_bdaddr + "_" + key.lock_name;
                        String key_fname_1km = key_fname + "_1km";
                        // A latitude or longitude that is not a number, or is null, makes
                        // parseDouble throw, which ends the callback before later keys, the trace
                        // start and the deletions.
                        double latitude     = Double.parseDouble(key.latitude);
                        double longitude    = Double.parseDouble(key.longitude);

                        // The flags are reset for each key, so every key is matched against the
                        // whole fence list.
                        foundKeyFence   = false;
                        found1kmFence   = false;
                        if (response.getSize() > 0) {
                            for (FenceInfo fenceInfo : fenceInfos) {
                                FenceShape shape = fenceInfo.getFenceShape();
                                if (FenceShape.circle == shape) {
                                    CircleFence fence = fenceInfo.getCircleFence();

                                    // Only the first fence with a given name is kept; a second
                                    // "AA_Door" reaches neither branch, stays in toDeleteList and
                                    // is deleted below.
                                    if (!foundKeyFence && key_fname.equals(fence.getFenceName())) {
                                        mGeofenceIds.put(key_fname, fence.getFenceId());
                                        toDeleteList.remove(fence.getFenceId());
                                        foundKeyFence = true;
                                    } else if (!found1kmFence && key_fname_1km.equals(fence.getFenceName())) {
                                        mGeofenceIds.put(key_fname_1km, fence.getFenceId());
                                        toDeleteList.remove(fence.getFenceId());
                                        found1kmFence = true;
                                    } else if (foundKeyFence && found1kmFence) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Creation is asynchronous; a success lands in onCreateFenceCallback,
                        // which adds the name to the map and starts the trace.
                        if (!foundKeyFence) {
                            requestCreateFence(getTag(), key_fname,
                                    new LatLng(latitude, longitude), Define.RADIUS, 100);
                        }

                        if (!found1kmFence) {
                            requestCreateFence(getTag(), key_fname_1km,
                                    new LatLng(latitude, longitude), Define.RADIUS_1K, 100);
                        }
                    }
                }

                // When keys exist but none of their fences do, the map is empty here and tracing
                // stops, then restarts as the create callbacks arrive.
                if (mGeofenceIds != null && mGeofenceIds.isEmpty()) {
                    stopTrace();
                    stopRealTimeLoc();
                } else {
                    startTrace();
                }

                // Candidates left at this point belong to no key; in particular, when onStart runs
                // before setAllKeys, mAllKeys is null and every circle fence is deleted.
                if (toDeleteList.size() > 0) {
                    syncRemoveGeofence(new ArrayList<>(toDeleteList.keySet()));
                }
            }

            @Override
            public void onMonitoredStatusCallback(MonitoredStatusResponse response) { }

            @Override
            public void onMonitoredStatusByLocationCallback(MonitoredStatusByLocationResponse response) { }

            @Override
            public void onHistoryAlarmCallback(HistoryAlarmResponse response) {
                final List<FenceAlarmInfo> infos = response.getFenceAlarmInfos();
                for (FenceAlarmInfo info : infos) {
                    info.getCurrentPoint().getLocTime();
                }
            }
        };

    }

    // Baidu API
    public long mServiceId = 203600;
    /**
     * Device id from CommonUtil; it names the tracked entity in every fence and track request.
     */
    public String mEntityName;
    public boolean mIsTraceStarted = false;
    public boolean mIsGatherStarted = false;
    /**
     * "track_conf" preferences holding is_trace_started and is_gather_started, written by the
     * trace callbacks and read by getCurrentLocation.
     */
    public SharedPreferences trackConf = null;
    private Context mContext = null;
    private Handler mMainHandler = null;

    /**
     * Source of request tags: the first tag is 1, and the atomic increment keeps concurrent
     * callers from sharing a tag until the int wraps past its maximum.
     */
    private AtomicInteger mSequenceGenerator = new AtomicInteger();

    private LBSTraceClient mClient = null;
    private Trace mTrace = null;
    private LocRequest mLocRequest = null;

    private Notification mNotiTraceService = null;

    // NOTIFICATION MANAGER
    private NotificationManager mNotificationManager = null;

    private int mNotificationId = 10;

    private MapUtil mMapUtil = null;

    private OnTraceListener mTraceListener = null;
    private OnTrackListener mTrackListener = null;
    private OnEntityListener mEntityListener = null;

    private OnFenceListener mFenceListener = null;

    private RealTimeHandler mRealTimeHandler = new RealTimeHandler();
    private RealTimeLocRunnable mRealTimeLocRunnable = null;
    private boolean mIsRealTimeRunning = false;
    /**
     * Starts at PACK_INTERVAL's value when the service is created; traceButtonHandler compares it
     * with 30.
     */
    public int mPackInterval = BaiduGeofenceService.PACK_INTERVAL;

    private void createBaiduApi() {

        // The entity name is set before the process check, so it is filled even where the client
        // is not created.
        mEntityName = CommonUtil.getDeviceId(mContext);

        String processName = CommonUtil.getCurProcessName(mContext);

        // Inside the Baidu trace remote process nothing else is made: client, trace, trackConf and
        // mLocRequest stay null.
        if (processName != null && "com.baidu.track:remote".equals(processName)) return;

        SDKInitializer.initialize(mContext);
        mClient = new LBSTraceClient(mContext);
        mTrace = new Trace(mServiceId, mEntityName);
        mTrace.setNotification(mNotiTraceService);

        // DEFINE SHARED PREFERENCE FOR TRACE CONFIG
        trackConf = mContext.getSharedPreferences("track_conf", MODE_PRIVATE);
        mLocRequest = new LocRequest(mServiceId);

        // Both attribute callbacks return null, so no custom attributes are attached to uploaded
        // points.
        mClient.setOnCustomAttributeListener(
                new OnCustomAttributeListener() {
                    @Override
                    public Map<String, String> onTrackAttributeCallback() {
                        if (mIsTraceStarted && mIsGatherStarted){
                            if (!mIsRealTimeRunning) {
                                stopRealTimeLoc();
                                startRealTimeLoc(mPackInterval);
                            }
                        }
                        return null;
                    }

                    @Override
                    public Map<String, String> onTrackAttributeCallback(long lTime) {
                        if (mIsTraceStarted && mIsGatherStarted) {
                            if (!mIsRealTimeRunning) {
                                stopRealTimeLoc();
                                startRealTimeLoc(mPackInterval);
                            }
                        }
                        return null;
                    }
                });

        // Flags left by an earlier run are dropped, so getCurrentLocation uses the real-time query
        // until this run's trace and gather callbacks set them again.
        clearTraceStatus();
    }

    public void startGeofence() { queryFenceList(); }
    /**
     * Callers should call setAllKeys first; onStart with no keys set deletes every circle fence in
     * the following fence list callback.
     */
    public void onStart() {
        mSingleStart = false;
        startGeofence();
    }

    /**
     * Stops whatever the flags show as running; the flags themselves are cleared only when the
     * stop callbacks report success.
     */
    public void onStop() {
        if (mIsTraceStarted) {
            mClient.stopTrace(mTrace, mTraceListener);
            stopRealTimeLoc();
        }

        if (mIsGatherStarted) {
            mClient.stopGather(mTraceListener);
        }
    }

    /**
     * Each call returns the next tag, so every request gets its own.
     */
    public int getTag() { return mSequenceGenerator.incrementAndGet(); }

    public void startRealTimeLoc(int interval) {
    }

    public void stopRealTimeLoc() {
    }

    public void syncRemoveGeofence(List<Long> lstId) {
        // The two enum constants compared are distinct, so the local delete request is the one
        // built.
        DeleteFenceRequest request = FenceType.server == FenceType.local ?
                DeleteFenceRequest.buildServerRequest(getTag(), mServiceId, mEntityName, lstId) :
                DeleteFenceRequest.buildLocalRequest(getTag(), mServiceId, mEntityName, lstId);

        // This listener only stops tracing when the map is empty; the deleted ids were never put
        // in the map, so it needs no update here.
        mClient.deleteFence(request, new OnFenceListener() {
            @Override
            public void onCreateFenceCallback(CreateFenceResponse response) {

            }

            @Override
            public void onUpdateFenceCallback(UpdateFenceResponse response) {

            }

            @Override
            public void onDeleteFenceCallback(DeleteFenceResponse response) {
                if (mGeofenceIds != null && mGeofenceIds.isEmpty()) {
                    stopTrace();
                }
            }

            @Override
            public void onFenceListCallback(FenceListResponse response) {

            }

            @Override
            public void onMonitoredStatusCallback(MonitoredStatusResponse response) {

            }

            @Override
            public void onMonitoredStatusByLocationCallback(MonitoredStatusByLocationResponse response) {

            }

            @Override
            public void onHistoryAlarmCallback(HistoryAlarmResponse response) {

            }
        });
    }

    public void queryFenceList() {
        // Asks for the entity's local fences with no id list; the result always goes to
        // mFenceListener's onFenceListCallback, whose path depends on mSingleStart at that time.
        FenceListRequest request = FenceListRequest.buildLocalRequest(getTag(), mServiceId, mEntityName, null);
        if (request != null && mClient != null) {
            mClient.queryFenceList(request, mFenceListener);
        }
    }

    /**
     * Converts the map point to trace coordinates and builds a local circle fence in bd09ll with
     * the given radius and denoise value; the create callback records the id.
     */
    private void requestCreateFence(int tag, String fenceName, LatLng latLng, double radius, int denoise) {

        CreateFenceRequest request;
        request = CreateFenceRequest.buildLocalCircleRequest(tag, mServiceId, fenceName, mEntityName,
                mMapUtil.convertMap2Trace(latLng), radius, denoise, CoordType.bd09ll);

        mClient.createFence(request, mFenceListener);
    }

    /**
     * Sends one delete request for every known id; the entries leave the map in
     * onDeleteFenceCallback, and tracing is not stopped here.
     */
    public void removeAllGeofence() {
        if (mGeofenceIds == null || mGeofenceIds.isEmpty()) return;

        List<Long> fenceIds = new ArrayList<>();
        fenceIds.addAll(mGeofenceIds.values());
        final DeleteFenceRequest request = DeleteFenceRequest.buildLocalRequest(getTag(), mServiceId, mEntityName, fenceIds);
        mClient.deleteFence(request, mFenceListener);
    }

    /**
     * A name not in the map is ignored; otherwise its single id is deleted, and the map entry goes
     * when the delete callback reports a local fence.
     */
    public void removeGeofence(String fenceName) {
        if (mGeofenceIds == null) return;

        Long fenceId = mGeofenceIds.get(fenceName);
        if (null != fenceId) {
            List<Long> fenceIds = new ArrayList<>();
            fenceIds.add(fenceId);
            final DeleteFenceRequest request = DeleteFenceRequest.buildLocalRequest(getTag(), mServiceId, mEntityName, fenceIds);
            mClient.deleteFence(request, mFenceListener);
        }
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to it show up in the next
     * reconcile.
     */
    public void setAllKeys(ArrayList<KeyModel> lstAllKeys) {
        mSingleStart = false;
        this.mAllKeys = lstAllKeys;
    }

    /**
     * With no network the real-time location is queried; with a network and both preference flags
     * true the latest uploaded point is queried with denoising and a radius threshold of 100;
     * otherwise the real-time query is used.
     */
    public void getCurrentLocation(OnEntityListener entityListener,
                                   OnTrackListener trackListener) {
        if (!NetUtil.isNetworkAvailable(mContext)) {
            mClient.queryRealTimeLoc(mLocRequest, entityListener);
        } else if (trackConf.contains("is_trace_started")
                && trackConf.contains("is_gather_started")
                && trackConf.getBoolean("is_trace_started", false)
                && trackConf.getBoolean("is_gather_started", false)) {

            LatestPointRequest request = new LatestPointRequest(getTag(), mServiceId, mEntityName);
            ProcessOption processOption = new ProcessOption();
            processOption.setNeedDenoise(true);
            processOption.setRadiusThreshold(100);
            request.setProcessOption(processOption);
            mClient.queryLatestPoint(request, trackListener);
        } else {
            mClient.queryRealTimeLoc(mLocRequest, entityListener);
        }
    }

    /**
     * Removes both flags in one edit, and only when at least one exists.
     */
    private void clearTraceStatus() {
        if (trackConf.contains("is_trace_started")
                || trackConf.contains("is_gather_started")) {
            SharedPreferences.Editor editor = trackConf.edit();
            editor.remove("is_trace_started");
            editor.remove("is_gather_started");
            editor.apply();
        }
    }

    /**
     * Wake lock and receiver are made once and reused; the receiver is given the wake lock and is
     * registered on the application context for screen and GPS status actions.
     */
    private void registerReceiver() {
        if (isRegisterReceiver) return;
        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "track upload");
        if (trackReceiver == null) trackReceiver = new TrackReceiver(wakeLock);
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("com.baidu.trace.action.GPS_STATUS");
            mContext.getApplicationContext().registerReceiver(trackReceiver, filter);
            // The flag is set only after registration succeeds, so a failed attempt is retried at
            // the next trace start.
            isRegisterReceiver = true;
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void unregisterPowerReceiver() {
        if (!isRegisterReceiver) return;
        // The flag is reset even when no receiver exists, which lets a later trace start register
        // again.
        if (trackReceiver != null) mContext.getApplicationContext().unregisterReceiver(trackReceiver);
        isRegisterReceiver = false;
    }

    /**
     * Trace is asked to start 200 ms ahead of gather, and each runnable checks its flag when it
     * runs, so it only starts what is not yet marked running.
     */
    private void startTrace() {
        // Uses mMainHandler without a null check, so this must not run before onStartCommand has
        // created the handler.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsTraceStarted) traceButtonHandler();
            }
        }, 200);

        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsGatherStarted) gatherButtonHandler();
            }
        }, 400);
    }

    /**
     * The flags only change in the stop callbacks, so a second call before they arrive sends the
     * stop requests again.
     */
    private void stopTrace() {
        if (mIsTraceStarted) {
            mClient.stopTrace(mTrace, mTraceListener);
            stopRealTimeLoc();
        }

        if (mIsGatherStarted) mClient.stopGather(mTraceListener);
    }

    /**
     * Toggles the trace according to mIsTraceStarted; the flag itself changes only in the start
     * and stop callbacks.
     */
    public void traceButtonHandler() {

        if (mIsTraceStarted) {
            mClient.stopTrace(mTrace, mTraceListener);
            stopRealTimeLoc();
        } else {
            mClient.startTrace(mTrace, mTraceListener);
            if (30 != mPackInterval) {
                stopRealTimeLoc();
                startRealTimeLoc(mPackInterval);
            }
        }
    }

    /**
     * Toggles gather on the same flag; startTrace calls this only when mIsGatherStarted is false,
     * so from there it always starts.
     */
    public void gatherButtonHandler() {

        if (mIsGatherStarted) mClient.stopGather(mTraceListener);
        else mClient.startGather(mTraceListener);
    }

    private static void printLog(String msg) {
    }

    private void printError(String msg) {
    }

    static class RealTimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    class RealTimeLocRunnable implements Runnable {
        private int interval = 0;

        public RealTimeLocRunnable(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            if (mIsRealTimeRunning) {
                getCurrentLocation(mEntityListener, mTrackListener);
                mRealTimeHandler.postDelayed(this, interval * 1000);
            }
        }
    }

    private TrackReceiver trackReceiver = null;
    /**
     * Created in registerReceiver and handed to TrackReceiver; onDestroy releases it if it is
     * still held.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set in init, before any trace start callback can reach registerReceiver.
     */
    private PowerManager powerManager = null;
}
