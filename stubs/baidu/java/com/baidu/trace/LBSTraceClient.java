// Stands in for the Baidu trace/map SDK, which is not served here.
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.fence.CircleFence;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.api.fence.CreateFenceResponse;
import com.baidu.trace.api.fence.DeleteFenceRequest;
import com.baidu.trace.api.fence.DeleteFenceResponse;
import com.baidu.trace.api.fence.FenceAlarmPushInfo;
import com.baidu.trace.api.fence.FenceInfo;
import com.baidu.trace.api.fence.FenceListRequest;
import com.baidu.trace.api.fence.FenceListResponse;
import com.baidu.trace.api.fence.FenceType;
import com.baidu.trace.api.fence.MonitoredAction;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.TraceLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps local circle fences in memory for the app, as the SDK keeps them on the device, so every
 * client (the service started again, or at boot) finds them. While tracing and gathering, it takes
 * GPS fixes from LocationManager. A fix that crosses a fence's edge is pushed to the trace listener
 * as message 4 (enter or exit); the first fix inside a fence counts as an enter. Answers arrive on
 * the main looper, after the call returns.
 */
public class LBSTraceClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LocationManager mLocationManager;
    private static Context sStoreOwner;
    private static List<CircleFence> sFences;
    private static long sLastFenceId;
    private final List<CircleFence> mFences;
    private final Map<Long, Boolean> mInside = new HashMap<>();
    private int mGatherInterval = 5;
    private OnCustomAttributeListener mAttributeListener;
    private OnTraceListener mTraceListener;
    private LocationListener mGatherListener;
    private Location mLastFix;

    public LBSTraceClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (sStoreOwner != context.getApplicationContext()) {
            sStoreOwner = context.getApplicationContext();
            sFences = new ArrayList<>();
            sLastFenceId = 0;
        }
        mFences = sFences;
    }

    /** Seconds between fixes. Nothing is uploaded, so the pack interval is not used. */
    public void setInterval(int gatherInterval, int packInterval) { mGatherInterval = gatherInterval; }

    /** High_Accuracy, the only mode, takes fixes from GPS. */
    public void setLocationMode(LocationMode mode) { }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) { mAttributeListener = listener; }

    public void startTrace(Trace trace, OnTraceListener listener) {
        mTraceListener = listener;
        // The trace starts at once with status 0 and no call to the trace service. The SDK itself
        // reports start status from the service, so failure codes such as those for network or
        // authentication never come from this stub.
        mHandler.post(() -> listener.onStartTraceCallback(0, "success"));
    }

    /** Stopping the trace stops gathering too. */
    public void stopTrace(Trace trace, OnTraceListener listener) {
        mTraceListener = null;
        removeUpdates();
        mHandler.post(() -> listener.onStopTraceCallback(0, "success"));
    }

    public void startGather(OnTraceListener listener) {
        int status = 0;
        if (mGatherListener == null) {
            mGatherListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) { onFix(location); }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }

                @Override
                public void onProviderEnabled(String provider) { }

                @Override
                public void onProviderDisabled(String provider) { }
            };
            try {
                // Fixes come from GPS alone through LocationManager, whereas the SDK uses its own
                // positioning, so fewer or no fixes may arrive indoors here.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mGatherInterval * 1000L, 0,
                        mGatherListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // no location permission or no GPS provider
                mGatherListener = null;
                status = 1;
            }
        }
        final int result = status;
        mHandler.post(() -> listener.onStartGatherCallback(result, result == 0 ? "success" : "no location"));
    }

    public void stopGather(OnTraceListener listener) {
        removeUpdates();
        mHandler.post(() -> listener.onStopGatherCallback(0, "success"));
    }

    public void createFence(CreateFenceRequest request, OnFenceListener listener) {
        // Fence ids come from a per-application counter starting at 1, not from the service.
        CircleFence fence = new CircleFence(++sLastFenceId, request.fenceName, request.monitoredPerson,
                request.center, request.radius, request.denoise);
        mFences.add(fence);
        CreateFenceResponse response = new CreateFenceResponse(request.tag, 0, fence.getFenceName(), fence.getFenceId());
        mHandler.post(() -> listener.onCreateFenceCallback(response));
    }

    /** Only local fences are kept, so a server request deletes nothing. */
    public void deleteFence(DeleteFenceRequest request, OnFenceListener listener) {
        List<Long> deleted = new ArrayList<>();
        for (Iterator<CircleFence> it = mFences.iterator(); it.hasNext(); ) {
            CircleFence fence = it.next();
            if (request.fenceType == FenceType.local && fence.monitoredPerson.equals(request.monitoredPerson)
                    && request.fenceIds.contains(fence.getFenceId())) {
                it.remove();
                mInside.remove(fence.getFenceId());
                deleted.add(fence.getFenceId());
            }
        }
        DeleteFenceResponse response = new DeleteFenceResponse(request.fenceType, deleted);
        mHandler.post(() -> listener.onDeleteFenceCallback(response));
    }

    public void queryFenceList(FenceListRequest request, OnFenceListener listener) {
        List<FenceInfo> infos = new ArrayList<>();
        for (CircleFence fence : mFences) {
            if (fence.monitoredPerson.equals(request.monitoredPerson)
                    && (request.fenceIds == null || request.fenceIds.contains(fence.getFenceId())))
                infos.add(new FenceInfo(fence));
        }
        FenceListResponse response = new FenceListResponse(0, FenceType.local, infos);
        mHandler.post(() -> listener.onFenceListCallback(response));
    }

    /** Answers with the last known GPS fix; status 1 when there is none. */
    public void queryRealTimeLoc(LocRequest request, OnEntityListener listener) {
        Location fix = null;
        try {
            fix = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            // no location permission or no GPS provider
        }
        TraceLocation location = fix == null ? new TraceLocation(1, 0, 0, null)
                : new TraceLocation(0, fix.getLatitude(), fix.getLongitude(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime())));
        mHandler.post(() -> listener.onReceiveLocation(location));
    }

    /** Answers with the last gathered fix; status 1 when there is none or denoising drops it. */
    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        Location fix = mLastFix;
        if (fix != null && request.processOption != null && request.processOption.needDenoise
                && fix.hasAccuracy() && fix.getAccuracy() > request.processOption.radiusThreshold) fix = null;
        LatestPointResponse response = fix == null ? new LatestPointResponse(1, null)
                : new LatestPointResponse(0, new LatestPoint(new LatLng(fix.getLatitude(), fix.getLongitude()), fix.getTime() / 1000));
        mHandler.post(() -> listener.onLatestPointCallback(response));
    }

    private void removeUpdates() {
        if (mGatherListener != null) mLocationManager.removeUpdates(mGatherListener);
        mGatherListener = null;
    }

    private void onFix(Location fix) {
        mLastFix = fix;
        if (mTraceListener == null) return;
        if (mAttributeListener != null) mAttributeListener.onTrackAttributeCallback(fix.getTime() / 1000);
        float[] distance = new float[1];
        for (CircleFence fence : new ArrayList<>(mFences)) {
            if (fence.denoise > 0 && fix.hasAccuracy() && fix.getAccuracy() > fence.denoise) continue;
            Location.distanceBetween(fence.center.getLatitude(), fence.center.getLongitude(),
                    fix.getLatitude(), fix.getLongitude(), distance);
            boolean inside = distance[0] <= fence.radius;
            Boolean wasInside = mInside.put(fence.getFenceId(), inside);
            if (wasInside == null ? inside : wasInside != inside) {
                mTraceListener.onPushCallback((byte) 4, new PushMessage(new FenceAlarmPushInfo(fence.getFenceName(),
                        inside ? MonitoredAction.enter : MonitoredAction.exit)));
            }
        }
    }
}
