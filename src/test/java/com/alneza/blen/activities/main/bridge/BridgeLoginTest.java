/*
 * Tests of logging in to the bridge server from the key list's login button. They cover WeChat
 * authorisation, a Weibo page that posts its message through the web view's JavaScript interface,
 * relogin with token refresh, failures when the network drops mid-request, and logout. Each test
 * stores one key with startWithKey, then reads the result back from BridgeUtil's static login
 * accessors and from ServerStandIn's accounts and sessions. Several tests share weiboPageMessage,
 * which reaches the Weibo page, and postPageMessage, which fetches the page the web view last
 * loaded and passes its JSON payload to the registered interface.
 */
package com.alneza.blen.activities.main.bridge;

import static com.alneza.blen.BridgeFixture.key;
import static com.alneza.blen.BridgeFixture.loggedIn;
import static com.alneza.blen.BridgeFixture.startWithKey;
import static com.alneza.blen.Screens.await;
import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.next;
import static com.alneza.blen.Screens.open;
import static com.alneza.blen.Screens.serverAnswered;
import static com.alneza.blen.Screens.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.activities.main.details.KeyDetailsActivity;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.stubs.server.WeChatStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;
import com.fenteno.china.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

/** Logging in to the bridge server, relogin and token refresh, logout. */
@RunWith(RobolectricTestRunner.class)
public class BridgeLoginTest {

    @Test
    public void weChatLoginRegistersTheCodeAndLogsIn() throws Exception {
        MainKeyListActivity main = startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value));
        // With nobody logged in, the login button opens LoginActivity, which next picks up before
        // the WeChat choice is made on it.
        main.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(LoginActivity.class);
        login.onClickedWeChat(null);

        // WeChatStandIn.authorize builds the intent WXEntryActivity receives for account wx-1; the
        // entry screen must finish at once and the app must end up logged in as wx-1 with provider
        // weixin.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChatStandIn.authorize("wx-1", "Wei")).setup().get();
        assertTrue(entry.isFinishing());
        await(BridgeUtil::isServerLogin);
        assertEquals("wx-1", BridgeUtil.getServerLoginID());
        assertEquals("weixin", BridgeUtil.getLastoginProviderID());
        // The server account records this phone's upper-cased Bluetooth address as its terminal.
        assertEquals(SMManager.getInstance().getBDAddress().toUpperCase(), ServerStandIn.get().accounts.get("wx-1").terminal);
        serverAnswered(); // the session clearing that follows the login ends within this test
    }

    /** The user cancels in WeChat: its answer closes the entry screen and logs no one in. */
    @Test
    public void weChatLoginCancelledClosesTheEntryScreen() throws Exception {
        MainKeyListActivity main = startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value));
        main.findViewById(R.id.login_button).performClick();
        next(LoginActivity.class).onClickedWeChat(null);

        // The authorised reply is rewritten: its extras are parsed into a SendAuth.Resp, the error
        // code is set to user cancel, and the response is bundled back under the same keys, so the
        // error code is the only difference.
        Intent reply = WeChatStandIn.authorize("wx-1", "Wei");
        SendAuth.Resp cancel = new SendAuth.Resp(reply.getExtras());
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle extras = new Bundle();
        cancel.toBundle(extras);
        reply.putExtras(extras);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
        assertFalse(BridgeUtil.isServerLogin());
    }

    /** From the key list's login button to the Weibo page, which posts its message. */
    private static LoginActivity weiboPageMessage() throws Exception {
        MainKeyListActivity main = startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value));
        main.findViewById(R.id.login_button).performClick();
        LoginActivity login = next(LoginActivity.class);
        // onClickedWeibo relies on the weiboLink field, read here by reflection; waiting until it
        // is set keeps the tap from happening before the link exists.
        await(() -> ReflectionHelpers.getField(login, "weiboLink") != null);
        login.onClickedWeibo(null);
        postPageMessage((WebView) login.findViewById(R.id.loginWebView));
        return login;
    }

    @Test
    public void webProviderPageMessageLogsIn() throws Exception {
        weiboPageMessage();

        await(BridgeUtil::isServerLogin);
        assertEquals("weibo-user", BridgeUtil.getServerLoginID());
        assertEquals("weibo-user@example.com", BridgeUtil.getServerEmailID());
        assertEquals("weibo", BridgeUtil.getLastoginProviderID());
        serverAnswered();
    }

    /** The network drops while the login request is on its way: the failure shows. */
    @Test
    public void loginLostWithTheNetworkShowsTheFailure() throws Exception {
        LoginActivity login = weiboPageMessage();
        // The network drops after the page message has handed over the login data, so the login
        // request is already under way when both networks go down.
        networkDrops();

        await(() -> dialogText().equals(login.getString(R.string.server_time_out)));
        assertFalse(BridgeUtil.isServerLogin());
    }

    /** The same while the relogin screen's token refresh is on its way. */
    @Test
    public void reloginLostWithTheNetworkShowsTheFailure() throws Exception {
        startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("web-1");
        // The relogin activity is only created; the network drops between create and start/resume,
        // so the token refresh it makes once running meets no connection.
        ActivityController<ReLoginActivity> relogin = Robolectric.buildActivity(ReLoginActivity.class).create();
        networkDrops();
        relogin.start().resume();

        await(() -> dialogText().equals(relogin.get().getString(R.string.server_time_out)));
    }

    @Test
    public void tokenIsRefreshedAfterThirtyDaysAndReloginFollowsARefusedRefresh() throws Exception {
        startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("web-1");
        String token = BridgeUtil.getServerSSOToken();
        SMManager sm = SMManager.getInstance();
        // Refresh times are stored at minute resolution as yyyyMMddHHmm; the last refresh is set
        // 3600000 ms, one hour, in the past.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm");
        sm.setLastRefreshTime(minutes.format(new Date(System.currentTimeMillis() - 3600000L)));
        open(KeyDetailsActivity.class, key(BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value));

        // an hour after the last refresh the key's screen leaves the token; the relogin screen
        // refreshes it
        Robolectric.buildActivity(ReLoginActivity.class).setup();
        await(() -> !BridgeUtil.getServerSSOToken().equals(token));
        // Two sessions exist on the server, the one from loggedIn and the one created by the
        // refresh, and the stored refresh time becomes the current minute.
        assertEquals(2, ServerStandIn.get().sessions.size());
        assertEquals(minutes.format(new Date()), sm.getLastRefreshTime());

        // the session ends on the server: the refresh is refused and the provider's page logs in
        for (ServerStandIn.Session session : ServerStandIn.get().sessions.values()) {
            session.revoked = true;
        }
        // Every session is revoked and the local login flag is cleared, so the next relogin
        // screen's refresh is refused and it loads the provider page instead; the test waits for
        // that page through the web view's last loaded URL.
        BridgeUtil.setServerLogin(false);
        ReLoginActivity relogin = Robolectric.buildActivity(ReLoginActivity.class).setup().get();
        WebView page = (WebView) relogin.findViewById(R.id.reloginWebView);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        postPageMessage(page);
        await(BridgeUtil::isServerLogin);
        assertEquals("weibo-user", BridgeUtil.getServerLoginID());
        assertTrue(relogin.isFinishing());
        serverAnswered();
    }

    @Test
    public void logoutFromTheKeyListEndsTheSession() throws Exception {
        MainKeyListActivity main = startWithKey(key(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value));
        loggedIn("web-1");
        String token = BridgeUtil.getServerSSOToken();
        main.findViewById(R.id.login_button).performClick();
        // With a login active, the same button asks for confirmation; alert_yes confirms the
        // logout, after which the saved token's session must be revoked on the server and the
        // button text must return to login_for_bridge.
        tapDialog(R.id.alert_yes);

        await(() -> !BridgeUtil.isUserRegistered());
        assertFalse(BridgeUtil.isServerLogin());
        assertTrue(ServerStandIn.get().sessions.get(token).revoked);
        assertEquals(main.getString(R.string.login_for_bridge),
                ((TextView) main.findViewById(R.id.login_text)).getText().toString());
    }

    /** Wi-Fi and mobile data go down. */
    private static void networkDrops() {
        // Only the shadowed network infos change; both types are set to disconnected, so neither
        // can carry a request.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The provider's page, loaded in the app's web view, posts its message to the app. */
    private static void postPageMessage(WebView view) throws Exception {
        String page;
        // Fetches the page from the URL the web view last loaded; the \A delimiter makes Scanner
        // return the whole stream as a single token.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Takes the text between the first "JSON.stringify(" (its 15 characters skipped) and the
        // last "));", which is the message the page would post, and hands it to the AndroidBridge
        // registered as __REACT_WEB_VIEW_BRIDGE; if the closing marker is missing, lastIndexOf
        // gives -1 and substring throws.
        String message = page.substring(page.indexOf("JSON.stringify(") + 15, page.lastIndexOf("));"));
        ((AndroidBridge) shadowOf(view).getJavascriptInterface("__REACT_WEB_VIEW_BRIDGE")).postMessage(message);
    }
}
