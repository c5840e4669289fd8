package com.alneza.blen.activities.main.details;

import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.tapDialog;
import static com.alneza.blen.activities.main.details.LockScreens.action;
import static com.alneza.blen.activities.main.details.LockScreens.connected;
import static com.alneza.blen.activities.main.details.LockScreens.idle;
import static com.alneza.blen.activities.main.details.LockScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.Screens;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.stubs.lock.LockStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The lock's history over BLE, from the action screen's history button. */
@RunWith(RobolectricTestRunner.class)
public class TraceRecordsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LockStandIn lock;

    /** A card registered at the lock and used at the door, a low battery: all in its history. */
    @Before
    public void history() {
        lock = LockStandIn.get();
        lock.register("01", 3);
        lock.openWith("01", 3);
        lock.sendAlarm("A701");
    }

    /** The history screen, with the card's holder named on the phone. */
    private TraceRecordsActivity traces() {
        MainKeyListActivity list = connected(true);
        DatabaseHelper db = new DatabaseHelper(app);
        db.addCredential(new Credential("", 1, 0, 0, "", "", db.getKey(lock.bdAddress).key_id, 3, null, "Alice"));
        action(list).get().findViewById(R.id.actionTrace).performClick();
        return open(TraceRecordsActivity.class);
    }

    /** Each row's message and name. */
    private static List<String> rows(TraceRecordsActivity traces) {
        ListView list = traces.findViewById(R.id.traceListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textMessage)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textKeyName)).getText());
        }
        return rows;
    }

    /** Entrances and alarms on one tab, registrations on the other, with the names given on the phone. */
    @Test
    public void historyByTab() {
        TraceRecordsActivity traces = traces();
        List<String> entrances = rows(traces);
        assertEquals(String.format(app.getString(R.string.Unlocked_by_x_Card), 3) + " Alice", entrances.get(0));
        assertEquals(app.getString(R.string._A701_ALARM_LOW_BATTERY) + " ", entrances.get(1));
        assertEquals(2, entrances.size());
        assertNotEquals(app.getString(R.string.some_of_data_is_missing_try_to_refresh_again), dialogText());

        traces.findViewById(R.id.regHistory).performClick();
        List<String> registrations = rows(traces);
        assertEquals(String.format(app.getString(R.string.card_x_added_done), 3) + " Alice", registrations.get(0));
        assertEquals(1, registrations.size());
    }

    /** An unlock and a registration of a credential type the app doesn't know: the default text, no name. */
    @Test
    public void unknownCredentialType() {
        lock.register("06", 1);
        lock.openWith("06", 1);
        TraceRecordsActivity traces = traces();
        assertEquals(String.format(app.getString(R.string.Unlocked_by_x_Bluetooth), 1) + " ", rows(traces).get(2));
        traces.findViewById(R.id.regHistory).performClick();
        assertEquals(app.getString(R.string.script_16_51) + " 1 ", rows(traces).get(1));
    }

    /** The action screen brought back alone (the app's process ended in the background): history and settings open. */
    @Test
    public void actionScreenWithoutTheKeyList() {
        ActionActivity action = Screens.open(ActionActivity.class, LockFixture.registeredLock("Front door"));
        action.findViewById(R.id.actionTrace).performClick();
        assertEquals(TraceRecordsActivity.class.getName(), Screens.started(action).getComponent().getClassName());
        action.findViewById(R.id.actionSetting).performClick();
        assertEquals(MasterVerificationActivity.class.getName(), Screens.started(action).getComponent().getClassName());
    }

    /** A new entrance after a refresh; delete all empties the lock's history. */
    @Test
    public void refreshedThenDeletedOnTheLock() {
        TraceRecordsActivity traces = traces();
        lock.openWith("01", 3);
        idle(500);
        traces.findViewById(R.id.traceUpdate).performClick();
        idle(2000);
        assertEquals(3, rows(traces).size());

        traces.findViewById(R.id.traceButtonRight).performClick();
        tapDialog(R.id.alert_yes);
        idle(1000);
        assertTrue(lock.traces.isEmpty());
        assertEquals(app.getString(R.string.trace_delete_completed), dialogText());
        assertEquals(0, rows(traces).size());
        assertTrue(traces.findViewById(R.id.traceUpdate).isEnabled());
    }
}
