/*
 * Re-establishes a server session from a screen whose WebView shows a provider's sign-in page.
 * onCreate logs in directly when the stored provider ID is "facebook" and otherwise tries a token
 * refresh first. Every request uses the shared callback, which passes each HuraResponseObject to
 * handleHuraServerResponse by its api. A failed refresh falls back to fetching provider URLs, then
 * loads the matching link in the WebView or, for "weixin", starts the WXEntryActivity auth
 * request. Credentials that arrive through onMessage or the weixin auth listener are stored in
 * BridgeUtil and trigger one more login call, whose result is broadcast and closes the screen.
 */
package com.alneza.blen.activities.main.bridge;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.fenteno.china.wxapi.WXEntryActivity;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidBridge is given this instance, and onMessage is the path by which a JSON reply carrying
 * the token reaches this screen.
 */
public class ReLoginActivity extends BLENActivity implements MessageListener {
	public static final String EXTRA_RELOGIN_STATUS = "com.fenteno.china.EXTRA_RELOGIN_STATUS";
	public static final String RELOGIN_RECEIVER = "com.fenteno.china.RELOGIN_RECEIVER";

	/**
	 * Lets the anonymous callbacks and listeners refer to the activity. It is set at the start of
	 * onCreate, before any server call that uses it.
	 */
	private ReLoginActivity self;
	private WebView loginWebView;

	private static final boolean mShowLog = true;
	private static final String TAG = "ReLoginActivity";

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bridge_relogin);

		self = this;
		loginWebView = (WebView) findViewById(R.id.reloginWebView);
		WebSettings settings = loginWebView.getSettings();
		settings.setUserAgentString("HeritWeb");
		settings.setAppCacheEnabled(false);

		// Cache 사용 안함.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Passing true also clears cached files on disk, so a sign-in page from an earlier session
		// is not reused.
		loginWebView.clearCache(true);

		// Enable Javascript
		settings.setJavaScriptEnabled(true);
		loginWebView.setWebViewClient(new HuraWebClient());
		// Page scripts must call the exact name __REACT_WEB_VIEW_BRIDGE to reach AndroidBridge.
		loginWebView.addJavascriptInterface(new AndroidBridge(this),
				"__REACT_WEB_VIEW_BRIDGE");
		// The progress indicator stays up until a failure path hides it or the screen closes.
		super.showProgress(self);
		String providerId = BridgeUtil.getServerLoginProviderID();
		Log.i(TAG, "ProviderId: " + providerId);
		// A "facebook" provider skips the refresh and logs in with the stored credentials. Any
		// other provider first tries API_16_REFRESH_TOKEN.
		if (BridgeUtil.getServerLoginProviderID().equalsIgnoreCase(
				"facebook")) {
			self.loginToHuraServer(callback);
		} else {
			self.refreshTokenToHuraServer(callback);
		}

		// Registers mWeChatListener, so an auth result started by requestAuthReq comes back to
		// this screen.
		WXEntryActivity.initSdk(this, mWeChatListener);
	}

	@Override
	public void onMessage(String message) {
		// called when oauth token is received from server
		if (message != null && !message.isEmpty()) {
			ILog.d("onMessage=" + message);
			try {
				JSONObject jsonObj = new JSONObject(message);
				if(jsonObj.has("error_code"))
				{
					int errorCode = jsonObj.getInt("error_code");
					// A 409 error_code means the account is already logged in elsewhere. The
					// method stops after the dialog, so no credentials are stored and no login
					// request is sent.
					if(errorCode == 409)
					{
						// check error code.
						// error_code : 409
						// error_message : 이미 다른 곳에서 로그인 하였습니다.\n 기존 연결을 해제합니다.
						hideProgress(self);
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.duplicate_login_error);
						return;
					}
				}
				// getString throws JSONException if a key is missing. The catch below only prints
				// the error, so fields set before the missing key stay stored and
				// loginToHuraServer is not called.
				BridgeUtil.setServerLoginID(jsonObj.getString("id"));
				BridgeUtil.setServerEmailID(jsonObj.getString("email"));
				BridgeUtil.setServerUserName(jsonObj.getString("name"));
				BridgeUtil.setServerSSOToken(jsonObj.getString("access_token"));
				self.loginToHuraServer(callback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClickedLeftButton(View view) {
		onBackPressed();
	}

	/**
	 * Every request this screen issues uses this callback. handleServerRequestFail is the timeout
	 * path and hides both progress indicators before showing the alert.
	 */
	ServerCallback callback = new ServerCallback() {

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject res) {
			try {
				handleHuraServerResponse(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleServerRequestCompleted(JsonObject res) {
		}

		@Override
		public void handleServerRequestFail(int dontRetryError) {
			hideProgress(self);
			showServerProgress(false);
			DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
		}

	};

	/**
	 * @param res
	 * @throws JSONException
	 */
	public void handleHuraServerResponse(HuraResponseObject res)
			throws JSONException {
		showServerProgress(false);
		// The switch on res.api lets one callback drive the login, refresh and provider-URL steps
		// in turn.
		switch (res.api) {
		case API_2_LOGIN:
			ILog.d(res.toString());
			// Any login failure clears the login flag and broadcasts false. finishListener then
			// closes the screen when the dialog is dismissed.
			if (res.exception != null) {
				BridgeUtil.setServerLogin(false);
				DialogManager.showOKDialog(self, R.string.alert_title_alert,
						R.string.user_login_fail).setOnDismissListener(
						finishListener);
				self.sendLoginBroadcast(false);
				break;
			}

			if (res.responseCode == HttpURLConnection.HTTP_OK) {
				BridgeUtil.setServerLogin(true);
				self.sendLoginBroadcast(true);
				self.onBackPressed();
			} else {
				BridgeUtil.setServerLogin(false);
				DialogManager.showOKDialog(self, R.string.alert_title_alert,
						R.string.user_login_fail).setOnDismissListener(
						finishListener);
				self.sendLoginBroadcast(false);
			}
			break;

		case API_16_REFRESH_TOKEN:
			// A refresh that threw falls back to requesting provider URLs, which leads to a fresh
			// sign-in.
			if (res.exception != null) {
				BridgeUtil.setServerLogin(false);
				self.getProviderUrls(callback);
				break;
			}

			if (res.responseCode == HttpURLConnection.HTTP_OK) {
				BridgeUtil.setServerLogin(true);
				// The refreshed access_token replaces the stored SSO token. If the reply lacks it,
				// getString throws before the broadcast and the screen stays open.
				BridgeUtil.setServerSSOToken(res.jsonObject
						.getString("access_token"));
				self.sendLoginBroadcast(true);
				self.onBackPressed();
				updateRefreshTime();
			} else {
				String providerId = BridgeUtil.getLastoginProviderID();
				Log.i(TAG, "ProviderId: " + providerId);
				// When a refresh is rejected and the last provider was "weixin", the code goes
				// straight to the auth request. Other providers need the provider URLs first.
				if (BridgeUtil.getLastoginProviderID().equalsIgnoreCase(
						"weixin")) {
					requestAuthReq();
				} else {
					BridgeUtil.setServerLogin(false);
					self.getProviderUrls(callback);
				}
			}
			break;

		case API_1_GET_PROVIDER_URLS:
			if (res.exception != null) {
				showHuraServerError(self, res.exception, res.responseCode);
				self.sendLoginBroadcast(false);
				break;
			}

			if (res.responseCode == HttpURLConnection.HTTP_OK) {
				JSONArray providerArr = res.jsonObject
						.getJSONArray("providers");
				for (int i = 0; i < providerArr.length(); i++) {
					JSONObject jobj = providerArr.getJSONObject(i);
					// Each entry whose provider matches the last-login ID overwrites the stored
					// URL. If several match, the last one wins; if none match, the earlier URL
					// stays.
					if (jobj.getString("provider").equalsIgnoreCase(
							BridgeUtil.getLastoginProviderID())) {
						BridgeUtil
								.setServerLoginProviderURL(jobj
										.getString("link"));
					}
				}
				
				// This check reads the current provider ID, not the last-login ID used in the loop
				// above.
				if (BridgeUtil.getServerLoginProviderID().equalsIgnoreCase(
						"weixin")) {
					requestAuthReq();
				} else {
					self.loginWebView.loadUrl(BridgeUtil
							.getServerLoginProviderURL());
				}

			} else {
				showHuraServerError(self, res.exception, res.responseCode);
				self.sendLoginBroadcast(false);
			}
			break;
		default:
			break;
		}

	}

	private DialogInterface.OnDismissListener finishListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			onBackPressed();
		}
	};

	WXEntryActivity.AuthListener mWeChatListener = new WXEntryActivity.AuthListener() {

		@Override
		public void onAuthResp(BaseResp baseResp) {
			// The cast assumes every auth response is a SendAuth.Resp; any other subtype throws
			// ClassCastException.
			SendAuth.Resp resp = (SendAuth.Resp) baseResp;
			if (resp != null) {
				Log.i(TAG, "AuthResp() " + resp.code + ", " + resp.state);
				// Sends the auth code and state to the server. The reply is used only if its api
				// is API_25_REGISTER_OAUTH_URLS.
				registerOAuth(resp.code, resp.state, new ServerCallback() {

					@Override
					public void handleServerRequestCompleted(JsonObject res) {
						Log.i(TAG, "handleServerRequestCompleted()");
					}

					@Override
					public void handleHuraRequestCompleted(
							HuraResponseObject res) {
						Log.i(TAG, "handleHuraRequestCompleted()");
						if (res != null && res.api == HuraServerAPI.API_25_REGISTER_OAUTH_URLS) {
							if (res.exception != null) {
								hideProgress(self);
								showServerProgress(false);
								showHuraServerError(self, res.exception,
										res.responseCode);
							} else {
								if (res.responseCode == HttpURLConnection.HTTP_OK) {
									try {
										JSONObject jsonObject = res.jsonObject;
										if(jsonObject.has("error_code"))
										{
											int errorCode = jsonObject.getInt("error_code");
											// A 409 is handled the same way as in onMessage: the
											// dialog is shown and nothing is stored.
											if(errorCode == 409)
											{
												hideProgress(self);
												showServerProgress(false);
												DialogManager.showOKDialog(
														self,
														R.string.alert_title_alert,
														R.string.duplicate_login_error);
												return;
											}
										}
										BridgeUtil
												.setServerLoginID(jsonObject
														.getString("id"));
										BridgeUtil
												.setServerUserName(jsonObject
														.getString("name"));
										BridgeUtil
												.setServerSSOToken(jsonObject
														.getString("access_token"));
										// Records the current provider as the last-login provider,
										// so a later rejected refresh takes the weixin branch
										// again.
										BridgeUtil
												.setLastLoginProviderID(BridgeUtil
														.getServerLoginProviderID());
										self.loginToHuraServer(callback);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									hideProgress(self);
									showServerProgress(false);
									showHuraServerError(self, res.exception,
											res.responseCode);
								}
							}
						}
						else {
								// A null reply or one for another API counts as a login failure.
								hideProgress(self);
								showServerProgress(false);
								DialogManager.showOKDialog(self,
										R.string.alert_title_alert,
										R.string.user_login_fail);
						}
					}

					@Override
					public void handleServerRequestFail(int error) {
						Log.i(TAG, "handleServerRequestFail() " + error);
						hideProgress(self);
						showServerProgress(false);
						DialogManager
								.showOKDialog(self,
										R.string.script_alert_72,
										R.string.server_time_out);
					}
				});

			} else {
				// resp is null
				DialogManager.showOKDialog(self, R.string.alert_title_alert,
						R.string.user_login_fail);
			}
		}

		@Override
		public void onError(BaseResp baseResp) {
			hideProgress(self);
			Log.i(TAG, "AuthListener.onError() " + baseResp.errCode);
			DialogManager.showOKDialog(self, R.string.alert_title_alert,
					R.string.user_login_fail);
		}
	};

	public void requestAuthReq() {
		Log.i(TAG, "requestAuthReq()");

		// When availableWeChat returns false, an install guide dialog is shown and no auth request
		// is sent.
		if (WXEntryActivity.availableWeChat(this)) {
			WXEntryActivity.requestAuthReq();
		} else {
			showServerProgress(false);
			DialogManager.showOKDialog(self, R.string.alert_title_alert,
					R.string.wechat_install_guide_popup);
		}
	}
}
