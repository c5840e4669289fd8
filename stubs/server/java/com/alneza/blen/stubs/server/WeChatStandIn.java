package com.alneza.blen.stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the WeChat app ("com.tencent.mm"), the host of WeChat login, which can't be had
 * here: it is installed on the phone (a launcher activity, and the entry activity the WeChat SDK
 * sends requests to), takes the app's SendAuth request from the intent the SDK started, and answers
 * it as WeChat does: an intent to the app's wxapi.WXEntryActivity carrying a SendAuth.Resp in the
 * extras the SDK's handleIntent reads, with the code the login server (ServerStandIn) exchanges.
 */
public final class WeChatStandIn {

    public static final String PACKAGE = "com.tencent.mm";
    private static final String ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(PACKAGE, ENTRY));
    }

    /**
     * The user confirms the pending login request in WeChat as userId: returns the intent WeChat
     * starts, to the requesting app's WXEntryActivity.
     */
    public static Intent authorize(String userId, String name) {
        Intent request;
        do {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (request != null && (request.getComponent() == null || !ENTRY.equals(request.getComponent().getClassName())));
        if (request == null) {
            throw new IllegalStateException("no request to WeChat");
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.state = req.state;
        resp.code = ServerStandIn.get().weChatCode(userId, name);
        Bundle extras = new Bundle();
        resp.toBundle(extras);

        String app = request.getStringExtra("_mmessage_appPackage");
        String content = "weixin://sendresp?appid=" + app;
        int sdkVersion = request.getIntExtra("_mmessage_sdkVersion", 0);
        Intent reply = new Intent().setClassName(app, app + ".wxapi.WXEntryActivity");
        reply.putExtras(extras);
        reply.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        reply.putExtra("_mmessage_content", content);
        reply.putExtra("_mmessage_sdkVersion", sdkVersion);
        reply.putExtra("_mmessage_appPackage", PACKAGE);
        reply.putExtra("_mmessage_checksum", a.a(content, sdkVersion, PACKAGE));
        return reply;
    }
}
