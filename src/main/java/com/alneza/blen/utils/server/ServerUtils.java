/*
 * Sends requests to the app's back end on background threads and hands each result to a
 * ServerCallback on the main thread. Each public static method builds either a form of name/value
 * pairs or a HuraRequestObject. In a form, the "mode" field picks the operation. The method then
 * creates a fresh ServerUtils, because the task classes are inner classes and need an enclosing
 * instance. ServerRequestTask posts forms to OFFLINE_URL through RequestManager, while
 * HuraServerRequestTask passes an API, a JSON body and a key to RequestManager. Several callers
 * put up ViewUtil's progress overlay, and each task removes it in onPostExecute before calling
 * back, so the callback must be set before execute.
 */
package com.alneza.blen.utils.server;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENApplication;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.views.ViewUtil;
import com.quavirex.nprotocol.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServerUtils {

	public static final String BRIDGE_SERVER = "https://app.bridge-service.example:18443/api/";
	public static final String TEST_BRIDGE_SERVER = "https://test-iot.hub-service.example:18443/api/";

	/**
	 * Every ServerRequestTask posts its form here, whatever mode it carries.
	 */
	private static final String OFFLINE_URL = "https://app.bridge-service.example:10808/off-service/JsonApi.action";
	
	/**
	 * Values sent as the "mode" form field, one per kind of request.
	 */
	public static final int VERSION = 1012;
	public static final int NOTICES = 1011;
	public static final int NOTICE_COUNT = 1021;
	
	/**
	 * Mode values for the user, module and push requests, sent in the same "mode" field as the
	 * ones above.
	 */
	public static final int BLEN_UPDATE_USE_PUSH = 3002;
	public static final int BLEN_UPDATE_IOT_MODE = 3009;
	public static final int BLEN_SEND_PUSH = 3003;
	public static final int BLEN_ADD_USER =  3001;
	public static final int BLEN_UPDATE_LANG = 3005;
	public static final int BLEN_UPDATE_MODULE_PUSH = 3006;
	public static final int BLEN_UPDATE_USE_PUSH_FROMMASTER = 3007;
	public static final int BLEN_DELETE_USER = 3004;
	
	/**
	 * ServerRequestTask is an inner class, so it can only be created through an enclosing instance
	 * such as this.
	 */
	private ServerRequestTask getSRTask(){
		return new ServerRequestTask();
	}
	
	private HuraServerRequestTask getHuraSRTask(){
		return new HuraServerRequestTask();
	}
	
	/**
	 * Read afresh on every call, so the overlay and callbacks act on whichever activity is in
	 * front when they run, not the one that started the request.
	 */
	private static Activity getCurrentAct(){
		// A process that no screen has run in (a service started it) has no current activity.
		return BLENApplication.getApp() == null ? null : BLENApplication.getApp().getCurrentActivity();
	}
	
	/**
	 * Shows the overlay, then posts mode NOTICES; ServerRequestTask.onPostExecute hides the
	 * overlay before calling back.
	 */
	public static void getNotices(ServerCallback requestCallback) {
		ServerUtils sUtils = new ServerUtils();
		ServerRequestTask sRequest = sUtils.getSRTask();
		sRequest.callback = requestCallback;
		
		ViewUtil.showProgress(getCurrentAct());
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = new BasicNameValuePair("mode", NOTICES+"");
		params.add(nameValuePair);
		
		sRequest.execute(params);
	}
	
	/**
	 * Same flow as getNotices, with mode NOTICE_COUNT.
	 */
	public static void getNoticeCount(ServerCallback requestCallback) {
		ServerUtils sUtils = new ServerUtils();
		ServerRequestTask sRequest = sUtils.getSRTask();
		sRequest.callback = requestCallback;
		
		ViewUtil.showProgress(getCurrentAct());
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = new BasicNameValuePair("mode", NOTICE_COUNT+"");
		params.add(nameValuePair);
		
		sRequest.execute(params);
	}
	
	/**
	 * Same flow as getNotices, with mode VERSION.
	 */
	public static void getVersion(ServerCallback requestCallback) {
		ServerUtils sUtils = new ServerUtils();
		ServerRequestTask sRequest = sUtils.getSRTask();
		sRequest.callback = requestCallback;
		
		ViewUtil.showProgress(getCurrentAct());
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = new BasicNameValuePair("mode", VERSION+"");
		params.add(nameValuePair);
		
		sRequest.execute(params);
	}
	
	/**
	 * Posts the caller's form as given, so params must already hold "mode". No overlay is shown
	 * here, yet onPostExecute still calls hideProgress, which removes any overlay that is still
	 * up.
	 */
	public static void requestServer(ArrayList<NameValuePair> params, ServerCallback requestCallback ) {
		ServerUtils sUtils = new ServerUtils();
		ServerRequestTask sRequest = sUtils.getSRTask();
		sRequest.callback = requestCallback;
		
		sRequest.execute(params);
	}
	/**
	 * moduleAddr must be non-null because it is upper-cased, so "a1:b2" is sent as "A1:B2". A null
	 * androidAddr is sent as the text "null" through the string concatenation.
	 */
	public static void updateUsePushFromMaster(ServerCallback callback, String androidAddr, String moduleAddr){
		ServerUtils sUtils = new ServerUtils();
		ServerRequestTask sRequest = sUtils.getSRTask();
		sRequest.callback = callback;
		
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = new BasicNameValuePair("mode", BLEN_UPDATE_USE_PUSH_FROMMASTER+"");
		NameValuePair nameValuePair2 = new BasicNameValuePair("blenPhoneAddr", androidAddr+"");
		NameValuePair nameValuePair3 = new BasicNameValuePair("blenModuleAddr", moduleAddr.toUpperCase()+"");
		
		param.add(nameValuePair);
		param.add(nameValuePair2);
		param.add(nameValuePair3);
		
		sRequest.execute(param);
	}
 public static void updateOfflinePush(ServerCallback callback, String androidAddr, String moduleAddr, boolean use){
	 
	 ServerUtils sUtils = new ServerUtils();
	 ServerRequestTask sRequest = sUtils.getSRTask();
	 sRequest.callback = callback;
	 
	 ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
	 
	 // The flag is sent as text: true sends "1" and false sends "0".
	 String offlineMode = "0" ;
	 if(use == true) offlineMode = "1";
	 NameValuePair nameValuePair = new BasicNameValuePair("mode", BLEN_UPDATE_IOT_MODE+"");
	 NameValuePair nameValuePair2 = new BasicNameValuePair("blenPhoneAddr", androidAddr+"");
	 NameValuePair nameValuePair3 = new BasicNameValuePair("blenModuleAddr", moduleAddr.toUpperCase()+"");
	 NameValuePair nameValuePair4 = new BasicNameValuePair("blenIotMode", offlineMode+"");
	 
	 param.add(nameValuePair);
	 param.add(nameValuePair2);
	 param.add(nameValuePair3);
	 param.add(nameValuePair4);
	 
	 sRequest.execute(param);
 }
	
	
 /**
  * FromUser is sent in the blenPhoneAddr field. moduleAddr must be non-null because it is
  * upper-cased.
  */
 public static void sendNotification(ServerCallback callback, String moduleAddr, String FromUser, String someOneNickName){
	 
	 ServerUtils sUtils = new ServerUtils();
	 ServerRequestTask sRequest = sUtils.getSRTask();
	 sRequest.callback = callback;
	 
	 ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

	 NameValuePair nameValuePair = new BasicNameValuePair("mode", BLEN_SEND_PUSH+"");
	 NameValuePair nameValuePair2 = new BasicNameValuePair("blenPhoneAddr", FromUser+"");
	 NameValuePair nameValuePair3 = new BasicNameValuePair("blenModuleAddr", moduleAddr.toUpperCase());
	 NameValuePair nameValuePair4 = new BasicNameValuePair("blenUserNickName", someOneNickName+"");
	 
	 param.add(nameValuePair);
	 param.add(nameValuePair2);
	 param.add(nameValuePair3);
	 param.add(nameValuePair4);
	 
	 sRequest.execute(param);
 }
	
  public static void sendDataToHuraServer(HuraServerAPI api, JSONObject jsonObject, ServerCallback callback, KeyModel keyModel) {
	  // When offline, shows an alert, and one second later broadcasts a "finish_activity" intent
	  // from whichever activity is current at that point. It then returns without calling the
	  // callback.
	  if(!CommonUtils.isConnectToInternet(getCurrentAct())){
		  DialogManager.showOKDialog(getCurrentAct(), R.string.alert_title_alert, R.string.no_internet_alert);
		  new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent("finish_activity");
					getCurrentAct().sendBroadcast(intent);
				}
			}, 1000);
			
		  return;
	  }
	  
	  ServerUtils sUtils = new ServerUtils();
	  HuraServerRequestTask sRequest = sUtils.getHuraSRTask();
	  sRequest.callback = callback;
	  	
	  HuraRequestObject param = new HuraRequestObject();
	  param.api = api;
	  param.jsonObject = jsonObject;
	  param.keyModel = keyModel;
	  
	  // The progress call comes after execute and sits in its own try, so a failure there cannot
	  // stop the request already queued.
	  sRequest.execute(param);
	  try {
		  BLENApplication.getApp().mainKeyListActivity.showProgress(null);
	  } catch (Exception e) {
	  }
  }
 
	public enum USERTYPE {
		IPHONE,
		ANDROID
	}

  /**
   * Runs one form post; doInBackground reads only the first list passed to execute.
   */
  public class ServerRequestTask extends AsyncTask<ArrayList<NameValuePair>, Void, JsonObject> {
	  private ServerCallback callback;
	  
	  @Override
	  protected JsonObject doInBackground(ArrayList<NameValuePair>... params) {
		  ArrayList<NameValuePair> form = params[0];

		  return RequestManager.postAndGetJSONResult(OFFLINE_URL, form);
	  }

	  @Override
	  protected void onPostExecute(JsonObject result) {
		  super.onPostExecute(result);
		  ViewUtil.hideProgress(getCurrentAct());
		  if(callback == null) return;
		  if (result != null){
			  int code = result.get("code").getAsInt();
			  if(code == 0){
				  callback.handleServerRequestFail(code);
			  } else {
				  callback.handleServerRequestCompleted(result);	
			  }
			  
		  } else {
			  callback.handleServerRequestFail(0);
		  }
	  }
 }
  
  public class HuraServerRequestTask extends AsyncTask<HuraRequestObject, Void, HuraResponseObject> {
	  private ServerCallback callback;
	  
	  @Override
	  protected HuraResponseObject doInBackground(HuraRequestObject... params) {
		  HuraRequestObject request = params[0];

		  
		  // Built in advance so that on IOException the task returns an object carrying the api,
		  // the key and the exception instead of null.
		  HuraResponseObject result = new HuraResponseObject();
		  
		  try {
			  result = RequestManager.requestHuraServer(request.api, request.jsonObject, request.keyModel);
		  } catch (IOException e) {
			e.printStackTrace();
			
			result.api = request.api;
			result.exception = e;
			result.keyModel = request.keyModel;
			e.printStackTrace();
		  }
		  return result;
	  }

	  @Override
	  protected void onPostExecute(HuraResponseObject result) {
		  super.onPostExecute(result);
		  ViewUtil.hideProgress(getCurrentAct());
		  if(callback == null) return;
		  if(result != null && CommonUtils.isConnectToInternet(getCurrentAct())){
			  callback.handleHuraRequestCompleted(result);
		  } else {
			  callback.handleServerRequestFail(0);
		  }
		  
	  }
 }
}
