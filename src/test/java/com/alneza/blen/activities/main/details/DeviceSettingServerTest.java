package com.alneza.blen.activities.main.details;

import static com.alneza.blen.BridgeFixture.await;
import static com.alneza.blen.BridgeFixture.bridge;
import static com.alneza.blen.BridgeFixture.dialogText;
import static com.alneza.blen.BridgeFixture.key;
import static com.alneza.blen.BridgeFixture.loggedIn;
import static com.alneza.blen.BridgeFixture.newProcess;
import static com.alneza.blen.BridgeFixture.next;
import static com.alneza.blen.BridgeFixture.open;
import static com.alneza.blen.BridgeFixture.startWithKey;
import static com.alneza.blen.BridgeFixture.tapDialog;
import static com.alneza.blen.Screens.serverAnswered;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil.BridgeRegType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key's push settings with the bridge server and the offline push server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingServerTest {

    private static KeyModel stored() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getKey(LockStandIn.get().bdAddress);
    }

    private static DeviceSetting openFromKeyDetails() throws Exception {
        // Passing null as the view relies on the click handler not using its argument; next then
        // takes the DeviceSetting screen that the click started.
        open(KeyDetailsActivity.class, stored()).onClickedPushAlarmSettings(null);
        return next(DeviceSetting.class);
    }

    @Test
    public void pushSendingTakesANicknameAndAnUnlockPushesToTheOtherPhones() throws Exception {
        newProcess();
        KeyModel key = LockFixture.registeredLock("Front door");
        key.bridgeRegInfo = BridgeRegType.BridgeRegTypeOwnerDone.value;
        LockStandIn lock = LockStandIn.get();
        lock.register("10", 2);
        // The lock now knows two phones; the second entry of its phones is the one the push is
        // expected to name.
        String otherPhone = lock.phones.keySet().toArray(new String[0])[1];
        // The lock is out of range while the setting is made; bringing it back later is what leads
        // to the open prompt.
        lock.setInRange(false);
        startWithKey(key);
        DeviceSetting setting = openFromKeyDetails();
        setting.onClickedSendPush(null);
        // a key with a bridge: the notice that push is sent only offline comes first
        assertEquals(setting.getString(R.string.offline_only_push), dialogText());
        tapDialog(R.id.alert_ok);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textNickName)).setText("Mum");
        tapDialog(R.id.alert_ok);

        assertEquals("Mum", stored().pushNickName);
        assertEquals(1, stored().pushSending);

        // this phone opens the lock: the offline push server is asked to tell the other phone
        lock.setInRange(true);
        // The prompt starts with the key's name in brackets, so the wait matches "[Front door] "
        // followed by the localized question.
        String prompt = "[Front door] " + setting.getString(R.string.will_you_like_to_open);
        await(() -> LockScreens.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(prompt));
        tapDialog(R.id.alert_yes);
        await(() -> !ServerStandIn.get().pushesSent.isEmpty());
        Map<String, String> push = ServerStandIn.get().pushesSent.get(0);
        // Joining the three fields into one string lets a single assertion show all of them when
        // any one is wrong.
        assertEquals(otherPhone + " " + lock.bdAddress + " Mum",
                push.get("blenPhoneAddr") + " " + push.get("blenModuleAddr") + " " + push.get("blenUserNickName"));
    }

    @Test
    public void receivingFollowsTheBridgeServerAndIsSwitchedOnBothServers() throws Exception {
        // The key starts with receiving on (1), but the bridge below reports the owner's push
        // alarm as off.
        KeyModel key = key(BridgeRegType.BridgeRegTypeOwnerDone.value);
        key.pushReceiving = 1;
        startWithKey(key);
        loggedIn("owner-1");
        String phone = SMManager.getInstance().getBDAddress().toUpperCase();
        ServerStandIn.Bridge bridge = bridge("owner-1", phone);
        bridge.pushAlarm.put("owner-1", false);
        Map<String, String> registered = new LinkedHashMap<>();
        registered.put("blenAcceptPush", "Y");
        // The registration key is this phone's upper-cased address and the module address, joined
        // by a space; its value starts with push accepted ("Y").
        ServerStandIn.get().registrations.put(phone + " " + key.module_bdaddr, registered);

        // the bridge server's state (API_18) replaces the stored one
        DeviceSetting setting = openFromKeyDetails();
        // Waiting for 0 shows that the screen replaced the stored 1 with the bridge's false; the
        // gray icon must agree.
        await(() -> stored().pushReceiving == 0);
        assertEquals(R.drawable._27_automatic_lock_gray,
                shadowOf(setting.findViewById(R.id.imageReceive).getBackground()).getCreatedFromResId());

        setting.onClickedReceivePush(null);
        assertEquals(1, stored().pushReceiving);
        // Switching on sets the stored value at once, while the bridge flag and the offline
        // registration follow asynchronously.
        await(() -> bridge.pushAlarm.get("owner-1"));
        // with a bridge, push comes through the bridge and the offline server stops sending
        await(() -> "N".equals(registered.get("blenAcceptPush")));

        // switched off again: the bridge server's answer leaves it off
        setting.onClickedReceivePush(null);
        await(() -> !bridge.pushAlarm.get("owner-1"));
        // Lets the pending server answer arrive before the check, so the 0 read back is the value
        // after the bridge server replied.
        serverAnswered();
        assertEquals(0, stored().pushReceiving);
    }
}
