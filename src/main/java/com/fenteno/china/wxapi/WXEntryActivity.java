/*
 * Handles WeChat login through the WeChat OpenSDK. initSdk must run first: it creates and
 * registers the static API object and stores the listener, and requestAuthReq then sends an auth
 * request tagged with a fresh random state. When WeChat opens this activity, the intent goes to
 * handleIntent, which calls back into onResp. onResp passes successful auth responses with the
 * matching state to the listener, sends failures to onError, and finishes the activity. All state
 * is static, shared by the static calls and whichever activity instance WeChat opens.
 */
package com.fenteno.china.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elvimex.helper.DefineHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final boolean mShowLog = true;
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    private static AuthListener mAuthListener;
    private static IWXAPI weChatApi;
    /**
     * Volatile so the state written by requestAuthReq is visible to the thread where onResp reads
     * and clears it.
     */
    private static volatile String mAuthState;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mShowLog) Log.i(TAG, "onCreate()");
        // Before initSdk the intent is ignored, no callback fires, and nothing here finishes the
        // activity.
        if (weChatApi != null) {
            Intent intent = getIntent();
            setIntent(intent);
            weChatApi.handleIntent(intent, this);
        }
    }

    public static void initSdk(Context context, AuthListener listener) {
        weChatApi = WXAPIFactory.createWXAPI(context, DefineHelper.WECHAT_APP_ID, false);
        weChatApi.registerApp(DefineHelper.WECHAT_APP_ID);
        WXEntryActivity.mAuthListener = listener;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mShowLog) Log.i(TAG, "onNewIntent()");
        if (weChatApi != null) {
            setIntent(intent);
            weChatApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A successful response that is not an auth response, or whose state does not match,
        // reaches neither listener method.
        if (baseResp != null && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH && mAuthListener != null
                    && isExpectedAuthState(baseResp)) {
                mAuthListener.onAuthResp(baseResp);
            }
        } else if (mAuthListener != null) {
            mAuthListener.onError(baseResp);
        }
        // The activity finishes on every response; a null response goes to onError as null.
        finish();
    }

    public static void requestAuthReq() {
        if (mShowLog) Log.i(TAG, "requestAuthReq()");
        if (weChatApi != null) {
            SendAuth.Req authReq = new SendAuth.Req();
            authReq.scope = "snsapi_userinfo";
            // Each request replaces the earlier state, so only a response to the latest request
            // can match.
            mAuthState = newAuthState();
            authReq.state = mAuthState;
            weChatApi.sendReq(authReq);
        }
    }

    private static String newAuthState() {
        // Each of the 16 random bytes becomes two lowercase hex digits, giving 32 characters; for
        // example, byte -1 becomes "ff".
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean isExpectedAuthState(BaseResp baseResp) {
        if (!(baseResp instanceof SendAuth.Resp)) {
            return false;
        }
        String expected = mAuthState;
        // The state is cleared before the comparison, so it is accepted at most once and a
        // repeated response fails.
        mAuthState = null;
        return expected != null && expected.equals(((SendAuth.Resp) baseResp).state);
    }

    public static boolean availableWeChat(Context pContext) {
        final String weChatPkgName = "com.tencent.mm";
        Intent launchIntent = pContext.getPackageManager().getLaunchIntentForPackage(weChatPkgName);
        return launchIntent != null ? true : false;
    }

    public interface AuthListener {

        public void onAuthResp(BaseResp baseResp);
        public void onError(BaseResp baseResp);

    }
}
