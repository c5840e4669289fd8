/*
 * Base activity for the app's screens, combining lifecycle tracking, permission helpers, progress
 * overlays and wrappers around server requests. onStart and onStop post 500 ms delayed checks that
 * read static flags shared by every instance (isWindowFocused, isAppWentToBg, isBackPressed,
 * forGroundCount) and broadcast a BACKGROUND_FOREGROUND intent when the app as a whole leaves or
 * returns. Most request wrappers show ProgressActivity, build a JSON body with BridgeJsonParser
 * and send it through ServerUtils.sendDataToHuraServer. Replies to requests sent with mainCallback
 * go to handleMainServerResponse, which closes the progress screen and handles token refresh and
 * bridge connection status. Key records are read from and written to the local DatabaseHelper, and
 * system notifications are posted through a static helper.
 */
package com.alneza.blen;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.activities.main.bridge.ReLoginActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogActivity;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.ProgressActivity;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.Sources;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the lifecycle overrides. The background and foreground detection below
 * depends on super.onStart, onStop, onResume and onWindowFocusChanged still being called.
 */
public class BLENActivity extends FragmentActivity {

	public static final String LIFECYTLE_TAG = "LIFECYTLE_YALE_ELVIMEX";
	/**
	 * Boolean extra on the BACKGROUND_FOREGROUND broadcast. It is true when backgroundProcess
	 * sends it and false when foregroundProcess sends it.
	 */
	public static final String EXTRA_BACKGROUND = "EXTRA_BACKGROUND";
	/**
	 * Action used by both backgroundProcess and foregroundProcess, so one receiver can follow both
	 * transitions.
	 */
	public static final String FILTER_BACKGROUND_FOREGROUND = "BACKGROUND_FOREGROUND";
	/**
	 * Shared across activities. backgroundProcess sets it to 0, so the next foregroundProcess
	 * raises it to 1 and sends the foreground broadcast. It only runs when isAppWentToBg is true,
	 * so it does not normally climb past 1.
	 */
	public static int forGroundCount = 1;

	public static final boolean SHOW_LIFECYTLE_LOG = false;

	public static boolean isMenuOpened = false;

	/**
	 * Progress overlay most recently inflated by showProgress. hideProgress removes only this
	 * view, so a second showProgress call before hideProgress replaces the reference and the
	 * earlier overlay stays attached.
	 */
	private View view;

	/**
	 * Runs applicationWillEnterForeground 500 ms after onStart. The delay matches the one onStop
	 * uses, so focus and background flags have settled before they are read.
	 */
	public Handler enterForegroundHandler = new Handler();
	public Runnable enterForegroundRunnable = new Runnable() {

		@Override
		public void run() {
			applicationWillEnterForeground();
		}
	};

	/**
	 * Static and shared by all instances. The background check in applicationdidenterbackground
	 * reads it 500 ms after onStop, so if another screen of the app has gained focus by then, no
	 * background transition is reported.
	 */
	public static boolean isWindowFocused = false;
	/**
	 * Set by backgroundProcess and cleared by foregroundProcess. While it is false,
	 * applicationWillEnterForeground does nothing.
	 */
	public static boolean isAppWentToBg = false;
	/**
	 * Set by onBackPressed and finish on any screen except MainKeyListActivity.
	 * onWindowFocusChanged consumes it so that closing a screen does not count as leaving the app.
	 */
	public static boolean isBackPressed = false;

	public static enum DEVICE_LANGUAGE {
		KOREAN, ENGLISH, CHINESE, JAPANESE, OTHERS
	};

	public DEVICE_LANGUAGE currentLanguage;
	protected boolean connecting = false;

	public BLENApplication app;
	public SMManager sm;

	/**
	 * Every live instance is added in onCreate and removed in onDestroy. This lets
	 * clearAllActivity close the whole stack at once.
	 */
	public static ArrayList<Activity> actList = new ArrayList<Activity>();

	/**
	 * Request codes passed to ActivityCompat.requestPermissions so a result can be matched to its
	 * request. The values run from 1001 for the combined request to 1005 for storage.
	 */
	public static final int PERMISSIONS_REQUEST_ALL = 1001;
	public static final int PERMISSIONS_REQUEST_LOCATION = PERMISSIONS_REQUEST_ALL + 1;
	public static final int PERMISSIONS_REQUEST_CAMERA = PERMISSIONS_REQUEST_ALL + 2;
	public static final int PERMISSIONS_REQUEST_PHONE_CALL = PERMISSIONS_REQUEST_ALL + 3;
	public static final int PERMISSIONS_REQUEST_SDCARD = PERMISSIONS_REQUEST_ALL + 4;

	/**
	 * When true, isApplicationBroughtToBackground reports background without asking
	 * ActivityManager.
	 */
	protected boolean screenOff;
	protected boolean isScanning;
	/**
	 * False from onStart until onStop sets it to true.
	 */
	private boolean onStop;

	/**
	 * Cleared in onCreate and onResume, set in onStop.
	 */
	public boolean onBackground;

	/**
	 * Default callback for requests that pass no callback of their own. Only Hura completions do
	 * real work, being routed to handleMainServerResponse. JSON parse failures there are only
	 * printed.
	 */
	ServerCallback mainCallback = new ServerCallback() {

		@Override
		public void handleServerRequestCompleted(JsonObject object) {
			ILog.d("Server request done");
		}

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject response) {
			try {
				handleMainServerResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleServerRequestFail(int errorCode) {
			ILog.e("Server request Error " + errorCode);
		}
	};

	/**
	 * Finishes every tracked activity, then empties the list. Any exception is swallowed, and if
	 * one occurs the list is left uncleared.
	 */
	public void clearAllActivity() {
		try {
			for (Activity a : actList) {
				a.finish();
			}
			actList.clear();
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A zero enter and exit animation removes the transition. The same call follows every
		// start and finish below.
		overridePendingTransition(0, 0);
		app = (BLENApplication) this.getApplication();
		sm = SMManager.getInstance(getApplicationContext());
		// Registers the application object for static access the first time any screen is created.
		// requestCameraPermission depends on this through BLENApplication.getApp().
		if (BLENApplication.getApp() == null) {
			BLENApplication.setApp(app);
		}
		// The contains check keeps one entry per instance even if onCreate runs again for the same
		// object.
		if (!actList.contains(this)) {
			actList.add(this);
		}
		overridePendingTransition(0, 0);
		this.onBackground = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onStart() {
		super.onStart();
		overridePendingTransition(0, 0);
		onStop = false;

		// Leaves background mode in SMManager as soon as any screen becomes visible, without
		// waiting for the delayed foreground check.
		sm.setBackgroundMode(false);
		enterForegroundHandler.postDelayed(enterForegroundRunnable, 500);
	}

	protected void applicationWillEnterForeground() {
		// Acts only after backgroundProcess has run. Plain navigation between screens leaves the
		// flag false, so nothing is broadcast.
		if (BLENActivity.isAppWentToBg) {
			foregroundProcess();
		}
	}

	protected void foregroundProcess() {
		BLENActivity.isAppWentToBg = false;

		forGroundCount++;
		ILog.d("####### Enter Forground : " + forGroundCount);

		// Only the transition from 0 to 1 broadcasts. Example: background sets the count to 0, and
		// the next delayed onStart check raises it to 1 and sends EXTRA_BACKGROUND=false.
		if (forGroundCount == 1) {
			Intent intent = new Intent(FILTER_BACKGROUND_FOREGROUND);
			intent.putExtra(EXTRA_BACKGROUND, false);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		String className = getClass().getSimpleName();
		ILog.e("Window Focus : " + BLENActivity.isWindowFocused + " Class :"
				+ className);
		// The screen named CredentialsActivity always counts as focused, so losing focus there
		// never lets the app be treated as backgrounded.
		if (className.equalsIgnoreCase("CredentialsActivity")) {
			super.onWindowFocusChanged(hasFocus);
			BLENActivity.isWindowFocused = true;
			isBackPressed = false;
		} else {

			BLENActivity.isWindowFocused = hasFocus;
			// Closing a screen makes it lose focus before the previous screen gains focus. The
			// pending back flag is consumed here and focus is kept true, so the delayed onStop
			// check does not report a background transition.
			if (isBackPressed) {
				if (!hasFocus) {
					isBackPressed = false;
					BLENActivity.isWindowFocused = true;
				}
			}
			super.onWindowFocusChanged(hasFocus);

		}
	}

	@Override
	protected void onResume() {
		// Records this screen as current. requestCameraPermission reads it back through the
		// application.
		app.setCurrentActivity(this);
		onBackground = false;
		// Incremented here and decremented in onStop, so it is non-zero while some screen is
		// between onResume and onStop.
		app.lifeCycle++;
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		app.lifeCycle--;
		this.onBackground = true;

		overridePendingTransition(0, 0);
		onStop = true;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 1000);

		// Launcher screens are excluded from the delayed background check. For every other screen,
		// the check runs 500 ms after onStop and reads isWindowFocused at that moment.
		if (!this.getClass().getSimpleName().contains("LauncherActivity")) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					applicationdidenterbackground();
				}
			}, 500);
		}
	}

	protected void applicationdidenterbackground() {
		ILog.e("applicationdidenterbackground");
		// If another screen of the app has taken focus within the 500 ms, the app is still in
		// front and no background broadcast is sent.
		if (!isWindowFocused) {
			backgroundProcess();
		}
	}

	protected void backgroundProcess() {
		BLENActivity.isAppWentToBg = true;
		ILog.e("BLENActivity.isAppWentToBg = true");
		// Resetting to 0 is what lets the next foregroundProcess reach exactly 1 and broadcast.
		forGroundCount = 0;

		Intent intent = new Intent(FILTER_BACKGROUND_FOREGROUND);
		intent.putExtra(EXTRA_BACKGROUND, true);
		sendBroadcast(intent);

		ILog.e("Enter Background " + forGroundCount);
	}

	@Override
	public void onBackPressed() {
		// MainKeyListActivity does not set isBackPressed, so leaving it by back counts as a normal
		// focus loss for background detection.
		if (this instanceof MainKeyListActivity) {

		} else {
			isBackPressed = true;
		}
		try {
			// Exceptions from the framework back handling are swallowed.
			super.onBackPressed();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BLENActivity.actList.remove(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// Same rule as onBackPressed: finishing any screen except MainKeyListActivity marks the
		// next focus loss as in-app navigation.
		if (this instanceof MainKeyListActivity) {

		} else {
			isBackPressed = true;
		}
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(0, 0);
	}

	public void showMustToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showTestToast(String message) {

	}

	/**
	 * Runtime permission requests exist only from Android M. Below that, install-time grants apply
	 * and nothing is asked.
	 */
	public void requestPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat
					.requestPermissions(
							this,
							new String[] {
									Manifest.permission.CALL_PHONE,
									Manifest.permission.CAMERA,

									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_EXTERNAL_STORAGE

							}, PERMISSIONS_REQUEST_ALL);
		}
	}

	public void requestCameraAndSDCardPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Uses the same code 1001 as requestPermissions, so a result handler cannot tell the
			// two requests apart by code.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE

			}, PERMISSIONS_REQUEST_ALL);
		}
	}

	public void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION

			}, PERMISSIONS_REQUEST_LOCATION);
		}
	}

	/**
	 * 
	 * Check LocationPermission
	 * 
	 */
	public boolean checkLocationPermission() {
		// Both fine and coarse location must be granted. Before M, true is returned because
		// permissions were granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int accessFineLocation = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.ACCESS_FINE_LOCATION);
			int accessCoarseLocation = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION);
			boolean isAllowed = accessFineLocation == PackageManager.PERMISSION_GRANTED
					&& accessCoarseLocation == PackageManager.PERMISSION_GRANTED;
			return isAllowed;
		} else {
			return true;
		}
	}

	public void requestExternalStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE

			}, PERMISSIONS_REQUEST_SDCARD);
		}
	}

	/**
	 * 
	 * Check ExternalStoragePermission
	 * 
	 */
	public boolean checkExternalStoragePermission() {
		// Storage counts as allowed only when both read and write are granted. Before M it always
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int write = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int read = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean isAllowed = write == PackageManager.PERMISSION_GRANTED
					&& read == PackageManager.PERMISSION_GRANTED;
			return isAllowed;
		} else {
			return true;
		}
	}

	public void requestCameraPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = { Manifest.permission.CAMERA };
			// The request is made on the activity stored by onResume, not on this instance, and
			// uses code 123 rather than one of the constants above.
			ActivityCompat.requestPermissions(BLENApplication.getApp()
					.getCurrentActivity(), permissions,
					123);
		}
	}

	/**
	 * Check CameraPermission
	 * 
	 */
	public boolean checkCameraPermission() {
		boolean isAllowed = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int camera = ContextCompat.checkSelfPermission(
					getApplicationContext(), Manifest.permission.CAMERA);
			// Before M, the else branch returns true without any check.
			isAllowed = camera == PackageManager.PERMISSION_GRANTED;
			return isAllowed;
		} else {
			return true;
		}
	}

	/**
	 * Rolling counter used by getFrameCounter.
	 */
	private int frameCounter;

	public int getFrameCounter() {
		// Pre-increment, then wrap at 255. Starting from 0, calls return 1, 2, ..., 254, and then
		// 0, so 255 is never returned.
		frameCounter = frameCounter + 1;
		if (frameCounter == 255) {
			frameCounter = 0;
		}
		return frameCounter;
	}

	/**
	 * Holds at most one entry: the last event let through and the time it was sent.
	 */
	public HashMap<Events, Date> eventsTimeMap = new HashMap<Events, Date>();

	/**
	 * Debounces repeated events, then broadcasts NOTIFICATION_REQUEST with the event, source,
	 * type, data, key and address as extras.
	 */
	public void notifyEvent(Activity a, Events event, Sources source,
			int notificationType, String data, String addr, KeyModel keyModel) {
		if (!eventsTimeMap.isEmpty()) {
			if (eventsTimeMap.get(event) != null) {
				Date oldReqTime = eventsTimeMap.get(event);
				Date curTime = new Date();
				long diff = curTime.getTime() - oldReqTime.getTime();

				// A repeat of the same event within 300 ms is dropped without refreshing its time.
				// Example: X at 0 ms is sent, X at 200 ms is dropped, X at 400 ms is sent. A
				// different event clears the map first, so alternating events are never dropped.
				if (diff < 300) {
					ILog.e("Double request, returning : " + event.name());
					return;
				} else {
					eventsTimeMap.clear();
					eventsTimeMap.put(event, new Date());
				}
			} else {
				eventsTimeMap.clear();
				eventsTimeMap.put(event, new Date());
			}

		} else {
			eventsTimeMap.put(event, new Date());
		}
		Intent intent = new Intent("NOTIFICATION_REQUEST");
		intent.putExtra("EXTRA_EVENT", event.value.stringVal);
		// The source extra is omitted when source is null.
		if (source != null) {

			intent.putExtra("EXTRA_SOURCE", source.value.stringVal);
		}
		// A type of 0 is replaced by Define.EXTRA_TYPE_CMD.
		intent.putExtra("EXTRA_NOTIFICATION_TYPE",
				notificationType == 0 ? Define.EXTRA_TYPE_CMD
						: notificationType);
		intent.putExtra("EXTRA_DATA", data);
		intent.putExtra("EXTRA_KEYMODEL", keyModel);
		intent.putExtra("addr", addr);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts ONSTOP_REQUEST with no extras.
	 */
	public void notifyStop(Activity a) {
		Intent intent = new Intent("ONSTOP_REQUEST");
		sendBroadcast(intent);
	}

	/* PROGRESS */

	public void showProgress(final Activity activity) {
		if (activity != null) {
			// No overlay is shown in Wi-Fi connection mode, and a null activity is ignored.
			if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
				return;
			}
			// Inflation and addContentView must run on the UI thread. The overlay fills the target
			// activity's content and is stored in view so hideProgress can remove it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ILog.e("Show Progress");
					LayoutInflater inflater = activity.getLayoutInflater();
					view = inflater.inflate(R.layout.progress,
							(ViewGroup) activity.findViewById(R.id.progress));
					try {
						activity.addContentView(view,
								new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.MATCH_PARENT));
						// Swallow touches while the progress overlay is shown
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						});
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Removes the stored overlay on the UI thread if it is still attached. The parent is cast to
	 * FrameLayout, which matches where addContentView placed it.
	 */
	public void hideProgress(final Activity activity) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
						if (view.getParent() != null) {
							ILog.e("Hide Progress");
							((FrameLayout) view.getParent()).removeView(view);
						}
					}
				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Switches between the inline overlay and the full-screen ProgressActivity. Either way, any
	 * inline overlay is removed first. Hiding sends the finish_activity broadcast instead of
	 * holding a reference to the progress screen.
	 */
	public void showServerProgress(boolean isShow) {

		if (isShow) {
			ILog.e("Show Server Progress");
			hideProgress(this);

			startActivity(new Intent(getApplicationContext(),
					ProgressActivity.class));
		} else {
			ILog.e("Hide Server Progress");
			hideProgress(this);
			sendBroadcast(new Intent("finish_activity"));
		}

	}

	protected static boolean masterVarified;

	/**
	 * Closes the server progress screen after delay milliseconds. It is posted on a Handler
	 * created on the calling thread.
	 */
	public void removeServerProgressAfter(int delay) {

		Handler han = new Handler();
		han.postDelayed(new Runnable() {

			@Override
			public void run() {
				showServerProgress(false);
			}
		}, delay);

	}

	private Dialog serverFailAlert;
	/**
	 * Set by handleForUnauthorized and reset by the refresh-token branch of
	 * handleMainServerResponse. It decides whether a failed refresh opens the re-login screen.
	 */
	private boolean errorHandlingMode = false;
	protected static int regCount;

	/* Server API's */

	public boolean isApplicationBroughtToBackground() {

		// Reports background when screenOff is set, or when the top task's top activity belongs to
		// another package. An empty task list counts as foreground.
		if (screenOff) {
			return true;
		}

		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(this.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	public void showHuraServerError(final Activity activity, Exception e,
			int responseCode) {
		// A transport exception only prints a stack trace and shows no dialog. A response code
		// picks the message: 500 gives server_fail, 607 gives bridge_not_responding, and any other
		// code gives the network check message.
		if (e != null) {
			e.printStackTrace();
		} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			DialogManager.showOKDialog(activity,
					R.string.alert_title_alert, R.string.server_fail);
		} else if (responseCode == 607) {
			DialogManager.showOKDialog(activity,
					R.string.alert_title_alert, R.string.bridge_not_responding);
		} else {
			DialogManager.showOKDialog(activity,
					R.string.alert_title_alert,
					R.string.server_not_responding_check_network);
		}
	}

	/**
	 * Decides whether a failed Hura reply needs new credentials. If "reason" is missing, getString
	 * throws and the catch only prints, so no error dialog appears.
	 */
	public void handleForUnauthorized(HuraServerAPI api, Activity activity,
			HuraResponseObject response, boolean showError) {
		JSONObject jsonObj = response.jsonObject;
		errorHandlingMode = true;
		try {
			String reasonString = jsonObj.getString("reason");
			if (reasonString != null) {
				// HTTP 401 or any of the three reason substrings counts as an authorization
				// failure. Example: a 403 whose reason contains AUTHORIZATION FAILED still takes
				// this branch.
				if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| reasonString.contains("UNAUTHORIZED")
						|| reasonString.contains("AUTHORIZATION FAILED")
						|| reasonString.contains("SUBSCRIBER NOT ALLOWED")) {
					String provider = BridgeUtil.getServerLoginProviderID();
					// The provider id decides the recovery: for facebook the user must log in
					// again. For any other provider the token is refreshed, and the reply returns
					// through mainCallback with errorHandlingMode still true.
					if (provider
							.equalsIgnoreCase("facebook")) {

						reLoginPopup();
						// Need to relogin
					} else {
						refreshTokenToHuraServer(mainCallback);
					}
				} else {
					if (showError) {
						showHuraServerError(activity, response.exception,
								response.responseCode);
					}
				}
			} else {
				if (showError) {
					showHuraServerError(activity, response.exception,
							response.responseCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleMainServerResponse(HuraResponseObject response)
			throws JSONException {
		// The progress screen is closed before any branch runs, including API cases with no
		// handling.
		showServerProgress(false);
		switch (response.api) {
		case API_16_REFRESH_TOKEN: {
			// A failed refresh opens the re-login screen only when it was started by
			// handleForUnauthorized. The flag is cleared afterwards in every case.
			if (response.exception != null) {
				if (errorHandlingMode) {
					reLoginPopup();
				}
			} else {
				if (response.responseCode == HttpURLConnection.HTTP_OK) {
					// On HTTP 200, the login flag and new access token are stored, listeners are
					// told login succeeded, and the refresh time is recorded.
					BridgeUtil.setServerLogin(true);
					String authToken = response.jsonObject
							.getString("access_token");
					BridgeUtil.setServerSSOToken(authToken);
					sendLoginBroadcast(true);
					updateRefreshTime();
				} else if (errorHandlingMode)
					reLoginPopup();
			}
			errorHandlingMode = false;
			break;
		}
		case API_12_BRIDGE_BLE_CONNECTION_STATUS: {
			if (response.exception == null
					&& response.responseCode == HttpURLConnection.HTTP_OK) {
				// An operationData of "0" means the bridge is disconnected. The app and BridgeUtil
				// states are cleared and onCharacteristicWriteRequest is broadcast. A failed
				// request sends the same broadcast but leaves the connection state unchanged.
				if (BridgeJsonParser
						.getOperationResponse(response.jsonObject).operationData
						.equalsIgnoreCase("0")) {
					app.connected = false;
					BridgeUtil.setBridgeConnected(false);
					sendBroadcast(new Intent(
							"onCharacteristicWriteRequest"));
				}

			} else {
				sendBroadcast(new Intent(
						"onCharacteristicWriteRequest"));
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Broadcasts the re-login result as a boolean extra.
	 */
	public void sendLoginBroadcast(boolean result) {
		Intent intent = new Intent(
				"com.fenteno.china.RELOGIN_RECEIVER");
		intent.putExtra("com.fenteno.china.EXTRA_RELOGIN_STATUS", result);
		sendBroadcast(intent);
	}

	public void reLoginPopup() {
		startActivity(new Intent(getApplicationContext(), ReLoginActivity.class));
	}

	/**
	 * Sends the same login body as loginToHuraServer but to the refresh-token API.
	 * handleMainServerResponse handles the reply when mainCallback is passed.
	 */
	public void refreshTokenToHuraServer(ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeHuraLoginJSONObject();
			ServerUtils.sendDataToHuraServer(HuraServerAPI.API_16_REFRESH_TOKEN,
					objRequest, callback, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateRefreshTime() {
		// Stored as 12 digits with minute precision, formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String refreshTime = sdf.format(new Date());
		sm.setLastRefreshTime(refreshTime);
	}

	/**
	 * Shows the progress screen, builds the request body for the key and sends it. The activity
	 * argument is not passed on. A JSONException is only printed, and the wrappers below follow
	 * the same pattern.
	 */
	public void getRegistrationStatus(Activity activity, KeyModel model,
			ServerCallback callback) {

		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeRegistrationStatusJSONObject(model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_6_BRIDGE_REGISTRATION_STATUS, objRequest,
					callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendShareByUser(Activity activity, KeyModel model,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeShareByUserJSONObject(model);
			ServerUtils
					.sendDataToHuraServer(HuraServerAPI.API_7_SHARE_BRIDGE_BY_USER,
							objRequest, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendShareDeleteByUser(Activity activity, KeyModel model,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeDeleteByUserJSONObject(model);
			ServerUtils
					.sendDataToHuraServer(HuraServerAPI.API_8_SHARE_DELETE_BY_USER,
							objRequest, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void deleteBridge(Activity activity, KeyModel model,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeDeleteJSONObject(model);
			ServerUtils.sendDataToHuraServer(HuraServerAPI.API_10_DELETE_BRIDGE,
					objRequest, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void deleteBridgeByOperation(Activity activity, KeyModel model,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeDeleteByOperationJSONObject(model);
			ServerUtils
					.sendDataToHuraServer(HuraServerAPI.API_11_DELETE_BRIDGE_BY_OPERATION,
							objRequest, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Despite its name, this sends the bridge registration body to API_5_BRIDGE_REGISTRATION. The
	 * caller's callback receives the reply.
	 */
	public void getMQTTTokenFromServer(Activity activity, KeyModel model,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBridgeRegistrationJSONObject(model);
			ServerUtils
					.sendDataToHuraServer(HuraServerAPI.API_5_BRIDGE_REGISTRATION,
							objRequest, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loginToHuraServer(ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeHuraLoginJSONObject();
			ServerUtils.sendDataToHuraServer(HuraServerAPI.API_2_LOGIN, objRequest,
					callback, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getProviderUrls(ServerCallback serverCallback) {
		// Sends no body and shows no progress screen.
		ServerUtils.sendDataToHuraServer(
				HuraServerAPI.API_1_GET_PROVIDER_URLS, null, serverCallback,
				null);
	}

	public void updateOfflinePush(ServerCallback serverCallback,
			String moduleAddress, boolean isEnable) {
		// Sends the phone's stored BD address together with the module address.
		String bdAddress = sm.getBDAddress();
		ServerUtils.updateOfflinePush(serverCallback, bdAddress, moduleAddress,
				isEnable);
	}

	/**
	 * Same body and API as the per-key updateAlarmPush, but the caller supplies the callback and
	 * no progress screen is shown.
	 */
	public void sendAlarmPushEnable(KeyModel model, boolean enable,
			ServerCallback serverCallback) {
		try {
			JSONObject obj = BridgeJsonParser
					.makeAlarmReceivingJSON(model, enable);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_15_ALARM_RECEIVING, obj, serverCallback,
					model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendOperationToServer(Events event,
			ServerCallback serverCallback, String jsonData, KeyModel model) {

		// The progress screen is skipped in credential mode. A null callback falls back to
		// mainCallback.
		if (!app.credentialMode) {
			showServerProgress(true);
		}

		try {
			JSONObject objRequest = BridgeJsonParser
					.makeOperationJSONObject(jsonData, model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_4_CMD_OPERATION,
					objRequest,
					serverCallback == null ? mainCallback
							: serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply goes to mainCallback, which the API_12 case in handleMainServerResponse handles.
	 */
	public void getBridgeConnectionStatus(KeyModel model) {
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeConnectionStatusJSONObject(model);
			ServerUtils
					.sendDataToHuraServer(
							HuraServerAPI.API_12_BRIDGE_BLE_CONNECTION_STATUS,
							objRequest, mainCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent with mainCallback. handleMainServerResponse has no case for this API, so it only closes
	 * the progress screen.
	 */
	public void setBridgeConnectionTimeout(KeyModel model, int timeout) {
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeConnectionTimeoutJSONObject(model, timeout);
			ServerUtils
					.sendDataToHuraServer(
							HuraServerAPI.API_13_SET_BRIDGE_CONNECTION_TIMEOUT,
							objRequest, mainCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void checkBleSensitivity(KeyModel model, ServerCallback serverCallback) {
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeBleSensitivityCheckJSONObject(model,
							"1");
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_19_GET_BLE_SENSITIVITY, objRequest,
					serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-key variant: it uses mainCallback and shows no progress screen.
	 */
	public void updateAlarmPush(boolean isEnableAlarm, KeyModel model) {
		try {
			JSONObject obj = BridgeJsonParser
					.makeAlarmReceivingJSON(model,
							isEnableAlarm);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_15_ALARM_RECEIVING, obj, mainCallback,
					model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-user variant: it shows the progress screen and sends no key model.
	 */
	public void updateAlarmPush(boolean isEnableAlarm, String userId) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser.makeAlarmReceivingJSON(
					userId, isEnableAlarm);
			ServerUtils
					.sendDataToHuraServer(HuraServerAPI.API_15_ALARM_RECEIVING,
							obj, mainCallback, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void loadNetworkTrace(ServerCallback serverCallback, KeyModel model,
			int startIndex) {
		showServerProgress(true);
		try {
			// Requests a page of up to 300 log entries starting at startIndex. The next page
			// starts at startIndex + 300.
			JSONObject obj = BridgeJsonParser.makeDeviceLogJSON(
					model, startIndex, 300);
			ServerUtils.sendDataToHuraServer(HuraServerAPI.API_14_DEVICE_LOG,
					obj, serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getDeviceList(ServerCallback callback, KeyModel model) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser.makeDeviceListJSONObject(model);
			ServerUtils.sendDataToHuraServer(HuraServerAPI.API_18_GET_DEVICE_LIST,
					obj, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void registerOAuth(String provider, String token,
			ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser
					.makeRegisterOAuthJSONObject(provider, token);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_25_REGISTER_OAUTH_URLS, obj, callback, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the progress screen, then opens the dialog screen with the server_fail message and
	 * dialog type 1.
	 */
	public void showServerFailAlert(Activity activity) {
		showServerProgress(false);
		showOKDialogActivity(activity, R.string.server_fail,
				1);
	}

	/**
	 * All three variants start DialogActivity with request code 803, so its result returns to this
	 * instance's onActivityResult. The activity argument is used only as the intent's context.
	 */
	public void showOKDialogActivity(Activity activity, int message,
			int dialogType) {
		Intent toShowDialog = new Intent(activity, DialogActivity.class);
		toShowDialog.putExtra("EXTRA_DIALOG_TYPE", dialogType);
		toShowDialog.putExtra("EXTRA_MESSAGE_ID", message);
		startActivityForResult(toShowDialog, 803);
	}

	public void showOKDialogActivity(Activity activity, int message,
			int dialogType, int callerNumber) {
		Intent toShowDialog = new Intent(activity, DialogActivity.class);
		toShowDialog.putExtra("EXTRA_DIALOG_TYPE", dialogType);
		toShowDialog.putExtra("EXTRA_MESSAGE_ID", message);
		toShowDialog
				.putExtra("EXTRA_CALLER_NUMBER", callerNumber);
		startActivityForResult(toShowDialog, 803);
	}

	/**
	 * Passes dissmissTime as EXTRA_DISSMISS_TIME so the dialog screen can close itself.
	 */
	public void showOKDialogActivityAutoFinish(Activity activity, int message,
			int dialogType, int dissmissTime) {
		Intent toShowDialog = new Intent(activity, DialogActivity.class);
		toShowDialog.putExtra("EXTRA_DIALOG_TYPE", dialogType);
		toShowDialog.putExtra("EXTRA_MESSAGE_ID", message);
		toShowDialog.putExtra("EXTRA_DISSMISS_TIME", dissmissTime);
		startActivityForResult(toShowDialog, 803);
	}

	public void updateKeyModel(KeyModel keyModel) {
		// Each call opens a new database helper and closes it before returning, so no connection
		// is kept between calls.
		DatabaseHelper helper = new DatabaseHelper(this);
		helper.updateKey(keyModel);
		helper.close();
	}

	public KeyModel getKeyModel(String deviceKey) {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		KeyModel keyModel = helper.getKey(deviceKey);
		helper.close();
		return keyModel;
	}

	public KeyModel getKeyModelWithModuleAddress(String addr) {
		DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
		KeyModel keyModel = helper.getKeyWithModuleAddress(addr);
		helper.close();
		return keyModel;
	}

	public boolean isBridgeRegistered(KeyModel keyModel) {
		// Only the normal-done and owner-done registration states count as registered. Every other
		// bridgeRegInfo value returns false.
		if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value
				|| keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value) {
			return true;
		}
		return false;
	}

	public static void showNoti(String msg, Context ctx) {
	}

	/**
	 * Only logs the message and shows no notification.
	 */
	public static void showEnterExitNoti(String msg, Context ctx) {
		ILog.d(msg);
	}

	private static int globalNotiID = 2000;

	/**
	 * Posts a high-priority notification with srcID as its id, so a second call with the same id
	 * replaces the first. A null manager is fetched from the context.
	 */
	public static void handleNotification(NotificationManager mNM,
			Context ctx, int srcID, String title, String msg,
			PendingIntent pendingIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = Define.RELEASE_PRODUCT_NAME.name()
					+ ctx.getString(R.string.script_alert_72);
			String description = Define.RELEASE_PRODUCT_NAME.name()
					+ ctx.getString(R.string.script_alert_72);
			final String CHANNEL_ID = "com.fenteno.china.2";
			// From Android O, a notification must belong to a channel. Creating the same fixed
			// channel id on every call is allowed and keeps the channel in place.
			NotificationChannel notificationChannel = new NotificationChannel(
					CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription(description);
			if (mNM == null) {
				mNM = ctx.getSystemService(NotificationManager.class);
			}
			mNM.createNotificationChannel(notificationChannel);

			Notification.Builder notibuilder = new Notification.Builder(ctx,
					CHANNEL_ID).setContentText(msg)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title).setChannelId(CHANNEL_ID);
			if (pendingIntent != null) {
				notibuilder.setContentIntent(pendingIntent);
			}
			mNM.notify(srcID, notibuilder.build());
		} else {
			if (mNM == null) {
				mNM = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					ctx).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title).setContentText(msg)
					.setPriority(NotificationCompat.PRIORITY_HIGH);
			// The content intent is optional. Without it, tapping the notification opens nothing.
			if (pendingIntent != null) {
				mBuilder.setContentIntent(pendingIntent);
			}
			mNM.notify(srcID, mBuilder.build());
		}
	}

	/**
	 * getFirmwareStatus and getFirmwareLatest send the same body. Only the API differs:
	 * FIRMWARE_GET here and FIRMWARE_LATEST below.
	 */
	public void getFirmwareStatus(KeyModel model, ServerCallback serverCallback) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser.makeFirmwareGet(model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_20_FIRMWARE_GET, obj, serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getFirmwareLatest(KeyModel model, ServerCallback serverCallback) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser.makeFirmwareGet(model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_24_FIRMWARE_LATEST, obj, serverCallback,
					model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendTimeStampToBridge(KeyModel model,
			ServerCallback serverCallback) {
	}

	public void getBridgeFirmwareVersion(KeyModel model,
			ServerCallback serverCallback) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser
					.makeGetFirmwareVersionFromBridgeJsonObject(model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_23_GET_BRIDGE_FIRMWARE_VERSION_DIRECTLY,
					obj, serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the key, target version string and target number to the firmware update API.
	 */
	public void updateFirmware(KeyModel model, ServerCallback callback,
			String version, int target) {
		showServerProgress(true);
		try {
			JSONObject obj = BridgeJsonParser.makeFirmwareUpdate(model,
					version, target);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_21_FIRMWARE_UPDATE, obj, callback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateProfile(KeyModel model, ServerCallback serverCallback) {
		showServerProgress(true);
		try {
			JSONObject objRequest = BridgeJsonParser
					.makeProfileUpdateJsonObject(model);
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_22_PUT_DEVICE_PROFILE, objRequest,
					serverCallback, model);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void accountSessionClear(ServerCallback callback) {
		showServerProgress(true);
		try {
			JSONObject jsonRequest = BridgeJsonParser
					.makeAccountSessionClearJSONObject();
			ServerUtils.sendDataToHuraServer(
					HuraServerAPI.API_26_ACCOUNT_SESSION_CLEAR, jsonRequest,
					callback, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for a numeric version below 25. Example: "24" gives true, "25" gives false, and a
	 * non-numeric string is printed and gives false.
	 */
	public boolean isNeedUpdateToSecureMode(String updatedVersion) {
		boolean result = false;
		try {
			if (Integer.parseInt(updatedVersion) < 25) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isThereAnyNewVersion(String updatedVersion) {
		// True for a version below 28, so "27" gives true and "28" gives false. A non-numeric
		// string throws NumberFormatException to the caller.
		return Integer.parseInt(updatedVersion) < 28;
	}

}
