/*
 * Runs the bridge account sign-in screen, offering WeChat or Weibo as the identity provider and
 * then logging into the Hura server with the result. On creation it requests the provider URLs and
 * fills weChatLink and weiboLink from the reply. Weibo loads its link in the WebView, and WeChat
 * goes through the SDK to mWeChatListener and then registerOAuth. Both routes store the returned
 * account fields through BridgeUtil and call loginToHuraServer, whose reply reaches
 * handleHuraServerResponse through the shared callback. providerType, okCancelDialog and
 * mVisibleProgress carry state between click handlers, dialogs and callbacks.
 */
package com.alneza.blen.activities.main.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeDevice;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.fenteno.china.wxapi.WXEntryActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BLENActivity implements MessageListener {

    private enum ProviderType {
        ProviderTypeWeixin, ProviderTypeWeibo
    }

    private static final String TAG = "LoginActivity";
    /**
     * Gates most of the Log.i calls in the WeChat listener; the failure log in its request-fail
     * handler is written regardless.
     */
    private static final boolean mShowLog = true;

    private LoginActivity self;
    public KeyModel selectedKeyModel;

    public static final String PROVIDER_WEIXIN = "weixin";
    public static final String PROVIDER_WEIBO  = "weibo";
    private String weChatLink;
    private String weiboLink;

    private WebView loginWebView;
    private ImageView bridgeIconWeibo;
    private ImageView bridgeIconWeChat;

    private ProviderType providerType;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridge_login);
        self = this;

        // Returns null when the launching intent carries no such extra.
        selectedKeyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

        loginWebView = (WebView)findViewById(R.id.loginWebView);

        // Caching is turned off and the existing cache cleared, so each provider login page is
        // fetched from the network rather than replayed.
        WebSettings webSettings = loginWebView.getSettings();
        webSettings.setUserAgentString("HeritWeb");
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        loginWebView.clearCache(true);
        webSettings.setJavaScriptEnabled(true);

        loginWebView.setWebViewClient(new HuraWebClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress(LoginActivity.this);
            }
        });

        loginWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Hides the spinner once loading passes 80 percent; the IsVisibleProgress check
                // stops the later progress events from calling hideProgress again.
                if (progress > 80) {
                    if (IsVisibleProgress())
                        hideProgress(LoginActivity.this);
                }
            }
        });

        // The bridge object gets this activity, which implements MessageListener, so provider
        // results reach onMessage as JSON strings.
        loginWebView.addJavascriptInterface(new AndroidBridge(this), "__REACT_WEB_VIEW_BRIDGE");

        showProgress(self);
        // Replies arrive in callback and then in the API_1_GET_PROVIDER_URLS case, so both links
        // stay unset until that request succeeds.
        self.getProviderUrls(callback);

        bridgeIconWeibo                 = (ImageView)findViewById(R.id.bridgeIconWeibo);
        bridgeIconWeChat                = (ImageView)findViewById(R.id.bridgeIconWeChat);

        // Marks the provider used last time; an empty ID shows no icon, and matching ignores case,
        // so "WeiXin" still shows the WeChat icon.
        if (BridgeUtil.getLastoginProviderID().isEmpty() == false) {
            String providerID = BridgeUtil.getLastoginProviderID();
            if (providerID.equalsIgnoreCase(PROVIDER_WEIXIN))
                bridgeIconWeChat.setVisibility(View.VISIBLE);
            else if (providerID.equalsIgnoreCase(PROVIDER_WEIBO))
                bridgeIconWeibo.setVisibility(View.VISIBLE);
        }

        // mWeChatListener is a field initializer, so it is already built when the SDK is set up
        // here.
        WXEntryActivity.initSdk(this, mWeChatListener);
    }

    public void onClickedLeftButton(View view) {
        onBackPressed();
    }

    public void onClickedWeChat(View view) {
        // When a key has owner registration done or ongoing and the last provider differs, the
        // choice is held in providerType and confirmed first. For example, a last provider of
        // "weibo" plus a WeChat tap shows the dialog, and OK then calls loginToWeChat.
        if (isAnyOwner()) {
            String providerID = BridgeUtil.getLastoginProviderID();
            if (providerID.equalsIgnoreCase(PROVIDER_WEIXIN))
                loginToWeChat();
            else {
                providerType = ProviderType.ProviderTypeWeixin;
                showLoginChangeConfirmation();
            }
        }
        else
            loginToWeChat();
    }

    private void loginToWeChat() {
        showProgress(self);
        // Recorded before authorising, because onMessage and the WeChat listener copy this ID into
        // the last-login provider once the account fields arrive.
        BridgeUtil.setServerLoginProviderID(PROVIDER_WEIXIN);
        requestAuthReq();
    }

    public void onClickedWeibo(View view) {
        if (isAnyOwner()) {
            String providerID = BridgeUtil.getLastoginProviderID();
            if (providerID.equalsIgnoreCase(PROVIDER_WEIBO))
                loginToWeibo();
            else {
                providerType = ProviderType.ProviderTypeWeibo;
                showLoginChangeConfirmation();
            }
        }
        else
            loginToWeibo();
    }

    private void loginToWeibo() {
        showProgress(self);
        // The WebView is made visible for the provider's page and is hidden again in onMessage
        // when a result comes back.
        loginWebView.setVisibility(View.VISIBLE);
        loginWebView.loadUrl(self.weiboLink);

        BridgeUtil.setServerLoginProviderID(PROVIDER_WEIBO);
        BridgeUtil.setServerLoginProviderURL(self.weiboLink);
    }

    /**
     * Kept as a field so the OK listener built below can dismiss it; it is assigned before show,
     * so the listener never sees an old dialog.
     */
    Dialog okCancelDialog;
    private void showLoginChangeConfirmation() {
        View.OnClickListener buttonOKClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okCancelDialog.dismiss();

                // Both callers set providerType before showing this dialog, so the switch always
                // has a value to dispatch on.
                switch (providerType) {
                    case ProviderTypeWeixin:
                        loginToWeChat();
                        break;
                    case ProviderTypeWeibo:
                        loginToWeibo();
                        break;
                }
            }
        };

        okCancelDialog = DialogManager.getOKCancelDialog(self,
                R.string.alert_title_alert, R.string.already_regsitered_bridge_with_other_id,
                R.string.script_12_30, buttonOKClick, R.string.script_12_31, null);
        okCancelDialog.show();
    }

    @Override
    public void reLoginPopup() {
        super.reLoginPopup();
    }

    @Override
    public void onMessage(final String message) {
        // A null or empty message is dropped before any UI change or parsing.
        if (message == null || message.isEmpty())
            return;

        // WebView changes must run on the UI thread, so only the hiding is posted there; the
        // parsing below stays on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.loginWebView.setVisibility(View.GONE);
            }
        });

        ILog.d("onMessage=" + message);
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(message);

            // Checked before the account fields are read, so a conflict reply that lacks "id" and
            // the other fields ends in a dialog rather than an exception.
            if (jObj.has("error_code") && jObj.getInt("error_code") == 409 /* provider already registered */) {
                hideProgress(self);
                DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.duplicate_login_error);
                return;
            }

            // getString throws if a key is absent. Fields stored before the missing one stay
            // stored, the catch prints the trace, and loginToHuraServer is not called.
            BridgeUtil.setServerLoginID(jObj.getString("id"));
            BridgeUtil.setServerEmailID(jObj.getString("email"));
            BridgeUtil.setServerUserName(jObj.getString("name"));
            BridgeUtil.setServerSSOToken(jObj.getString("access_token"));

            // This is the value that onCreate and the click handlers read next time to show the
            // icon and decide whether to confirm a change.
            BridgeUtil.setLastLoginProviderID(BridgeUtil.getServerLoginProviderID());

            // The reply comes back through callback to the API_2_LOGIN case.
            self.loginToHuraServer(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the provider-URL request, the server login and accountSessionClear. Only Hura
     * responses are acted on, dispatched by their api field, and a JSONException from that
     * dispatch is printed, not rethrown.
     */
    ServerCallback callback = new ServerCallback() {
        @Override
        public void handleServerRequestCompleted(final JsonObject serverResponse) {
        }

        @Override
        public void handleHuraRequestCompleted(final HuraResponseObject serverResponse) {
            try {
                handleHuraServerResponse(serverResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clears both progress indicators before showing the timeout dialog, so no spinner stays
        // over it.
        @Override
        public void handleServerRequestFail(int status) {
            ILog.e("Server request fail : " + status);
            hideProgress(self);
            showServerProgress(false);
            DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
        }
    };



    ///////////////////////////////////////////////////////////////////////////
    // WeChat
    ///////////////////////////////////////////////////////////////////////////
    WXEntryActivity.AuthListener mWeChatListener = new WXEntryActivity.AuthListener() {

        @Override
        public void onAuthResp(BaseResp baseResp) {
            // The SDK's code and state are forwarded unchanged to registerOAuth, which turns them
            // into account fields on the server.
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            if (authResp != null) {
                if (mShowLog)
                    Log.i(TAG, "AuthResp() " + authResp.code + ", " + authResp.state);
                registerOAuth(authResp.code, authResp.state, new ServerCallback() {
                    @Override
                    public void handleServerRequestCompleted(JsonObject serverResponse) {
                        if (mShowLog)
                            Log.i(TAG, "handleServerRequestCompleted()");
                    }

                    @Override
                    public void handleHuraRequestCompleted(HuraResponseObject serverResponse) {
                        if (mShowLog)
                            Log.i(TAG, "handleHuraRequestCompleted()");

                        // A reply for any API other than API_25_REGISTER_OAUTH_URLS is treated as
                        // a failed login.
                        if (serverResponse == null
                                || serverResponse.api != HuraServerAPI.API_25_REGISTER_OAUTH_URLS) {
                            hideProgress(LoginActivity.this);
                            showServerProgress(false);
                            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.user_login_fail);
                            return;
                        }

                        if (serverResponse.exception != null) {
                            hideProgress(LoginActivity.this);
                            showServerProgress(false);
                            showHuraServerError(self,serverResponse.exception, serverResponse.responseCode);
                        }
                        else if (serverResponse.responseCode == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject jObj = serverResponse.jsonObject;
                                if (jObj.has("error_code") && jObj.getInt("error_code") == 409 /* provider already registered */) {
                                    hideProgress(self);
                                    showServerProgress(false);
                                    DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.duplicate_login_error);
                                }
                                else {
                                    // Unlike the Weibo path in onMessage, no email is stored here,
                                    // only ID, name and token.
                                    BridgeUtil.setServerLoginID(jObj.getString("id"));
                                    BridgeUtil.setServerUserName(jObj.getString("name"));
                                    BridgeUtil.setServerSSOToken(jObj.getString("access_token"));
                                    BridgeUtil.setLastLoginProviderID(BridgeUtil.getServerLoginProviderID());

                                    self.loginToHuraServer(callback);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            hideProgress(LoginActivity.this);
                            showServerProgress(false);
                            showHuraServerError(self,serverResponse.exception, serverResponse.responseCode);
                        }
                    }

                    @Override
                    public void handleServerRequestFail(int status) {
                        Log.i(TAG, "handleServerRequestFail() " + status);
                        hideProgress(LoginActivity.this);
                        showServerProgress(false);
                        DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
                    }
                });
            }
            else
                DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.user_login_fail);
        }

        @Override
        public void onError(BaseResp baseResp) {
            // Covers SDK-side failures such as a denied authorisation; the progress shown in
            // requestAuthReq is cleared first.
            hideProgress(LoginActivity.this);
            Log.i(TAG, "AuthListener.onError() " + baseResp.errCode);
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.user_login_fail);
        }
    };

    public void requestAuthReq() {
        Log.i(TAG, "requestAuthReq()");
        // When WeChat is unavailable no request is sent and an install guide is shown instead.
        // Otherwise the result arrives later in mWeChatListener.
        if (WXEntryActivity.availableWeChat(this)) {
            showProgress(this);
            WXEntryActivity.requestAuthReq();
        }
        else {
            showServerProgress(false);
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.wechat_install_guide_popup);
        }
    }

    /**
     * Server progress is cleared first for every API; an api value not listed below gets nothing
     * beyond that. The delays passed to removeServerProgressAfter are 100, 200 and 500 in the
     * three cases.
     */
    public void handleHuraServerResponse(HuraResponseObject serverResponse) throws JSONException{
        showServerProgress(false);
        switch (serverResponse.api) {
            case API_1_GET_PROVIDER_URLS:
                hideProgress(self);
                removeServerProgressAfter(100);
                if (serverResponse.exception != null)
                    showHuraServerError(self, serverResponse.exception, serverResponse.responseCode);
                else if (serverResponse.responseCode == HttpURLConnection.HTTP_OK) {
                    // For providers
                    // [{"provider":"Weixin","link":"a"},{"provider":"weibo","link":"b"}],
                    // weChatLink becomes "a" and weiboLink "b". Other names are skipped, and a
                    // repeated name keeps its last link.
                    JSONArray providerArray = serverResponse.jsonObject.getJSONArray("providers");
                    for (int i = 0; i < providerArray.length(); i++) {
                        JSONObject provider = providerArray.getJSONObject(i);
                        String name = provider.getString("provider");
                        if (name.equalsIgnoreCase(PROVIDER_WEIXIN))
                            self.weChatLink = provider.getString("link");
                        else if (name.equalsIgnoreCase(PROVIDER_WEIBO))
                            self.weiboLink = provider.getString("link");
                    }
                }
                break;
            case API_2_LOGIN:
                removeServerProgressAfter(200);
                ILog.d(serverResponse.toString());
                if (serverResponse.exception != null) {
                    BridgeUtil.setServerLogin(false);
                    showHuraServerError(self, serverResponse.exception, serverResponse.responseCode);
                }
                else if (serverResponse.responseCode == HttpURLConnection.HTTP_OK) {
                    // The flag is set before the broadcast, so receivers see the logged-in state.
                    // Dismissing the confirmation dialog closes the screen through onBackPressed.
                    BridgeUtil.setServerLogin(true);
                    self.sendLoginBroadcast(true);
                    accountSessionClear(callback);

                    DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.user_login_done)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    onBackPressed();
                                }
                            });
                }
                else {
                    // Any non-200 status marks the user as logged out, the same as a transport
                    // exception.
                    BridgeUtil.setServerLogin(false);
                    showHuraServerError(self, serverResponse.exception, serverResponse.responseCode);
                }
                break;
            case API_18_GET_DEVICE_LIST:
                if (serverResponse.exception == null &&
                        serverResponse.responseCode == HttpURLConnection.HTTP_OK) {
                    ArrayList<BridgeDevice> bridgeArray = BridgeDevice.makeBridgeDevices(serverResponse.jsonObject) ;
                    if (bridgeArray != null) {
                        for (BridgeDevice bridgeDevice : bridgeArray) {
                            // A device whose systemID matches the value from getBDAddress(),
                            // ignoring case, has updateAlarmPush called with false; with no match,
                            // or a null list, nothing is updated.
                            if (bridgeDevice.systemID.equalsIgnoreCase(sm.getBDAddress())) {
                                self.updateAlarmPush(false, bridgeDevice.deviceID);
                            }
                        }
                    }
                }

                // Shown whether or not the device list request succeeded, and dismissing it closes
                // the screen.
                DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.user_login_done)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                onBackPressed();
                            }
                        });
                removeServerProgressAfter(500);
                break;
        }
    }

    /**
     * False when the key list screen or its keys are absent or empty. Otherwise true at the first
     * key whose bridge registration is owner done or owner ongoing.
     */
    private boolean isAnyOwner() {
        if (app.mainKeyListActivity == null)
            return false;
        if (app.mainKeyListActivity.allKeys == null || app.mainKeyListActivity.allKeys.size() < 1)
            return false;

        for (KeyModel km : app.mainKeyListActivity.allKeys) {
            if (km.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value ||
                    km.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerOngoing.value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Follows the last showProgress or hideProgress call made through this class, letting the
     * progress handler skip redundant hides.
     */
    boolean mVisibleProgress = false;
    private boolean IsVisibleProgress() {
        return mVisibleProgress;
    }
    @Override
    public void showProgress(Activity activity) {
        mVisibleProgress = true;
        super.showProgress(activity);
    }
    @Override
    public void hideProgress(Activity activity) {
        mVisibleProgress = false;
        super.hideProgress(activity);
    }
}
