/*
 * Drives the key details, master-code and lock settings screens against the lock object from
 * LockStandIn.get(), then checks the screens and the lock's own fields. Each test reaches its
 * screen through the LockScreens helpers, acts with clicks, typing or SeekBar moves, and lets time
 * pass with idle before it reads dialog text, views, the lock's credentials map or the phone's
 * database. Lock fields set before settings() is called are what the screen finds when it reads
 * the lock.
 */
package com.alneza.blen.activities.main.details;

import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.tapDialog;
import static com.alneza.blen.activities.main.details.LockScreens.connected;
import static com.alneza.blen.activities.main.details.LockScreens.idle;
import static com.alneza.blen.activities.main.details.LockScreens.open;
import static com.alneza.blen.activities.main.details.LockScreens.settings;
import static com.alneza.blen.activities.main.details.LockScreens.type;
import static com.alneza.blen.activities.main.details.LockScreens.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.views.CButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The master code, the lock's settings screen and its voice language, against the lock. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Admin rights from the key's details: a wrong master code is refused, the right one kept. */
    @Test
    public void masterCodeFromKeyDetails() {
        // The adapter builds the first key's row outside any layout, so performClick on its
        // details view fires the listener with no scrolling or layout needed.
        ListView keys = connected(false).findViewById(R.id.key_list);
        keys.getAdapter().getView(0, null, keys).findViewById(R.id.list_item_details).performClick();
        KeyDetailsActivity details = open(KeyDetailsActivity.class);
        CButton rights = details.findViewById(R.id.detailsPermission);

        rights.performClick();
        // "111111" serves as the wrong master code; the lock's own masterCode is used in the
        // second half.
        verify(started(MasterVerificationActivity.class), "111111");
        assertEquals(app.getString(R.string.script_12_25), dialogText());
        tapDialog(R.id.alert_ok);
        // After the refusal and OK, the rights button must keep its unset image.
        assertEquals(R.drawable._13_rights_btn, rights.getNormalImg());

        rights.performClick();
        verify(started(MasterVerificationActivity.class), LockStandIn.get().masterCode);
        assertEquals(app.getString(R.string.script_12_26), dialogText());
        assertEquals(R.drawable._17_rights_set_btn, rights.getNormalImg());
        // The key is read back from the database by the lock's bdAddress, so what was stored is
        // checked and not only what the button shows.
        KeyModel stored = new DatabaseHelper(app).getKey(LockStandIn.get().bdAddress);
        assertTrue(stored.master_verified);
        assertEquals(LockStandIn.get().masterCode, stored.master_code);
    }

    /** The master code sent and the screen left before the lock answers: its 5 s wait ends with it. */
    @Test
    public void masterCodeScreenLeftBeforeTheAnswer() {
        ListView keys = connected(false).findViewById(R.id.key_list);
        keys.getAdapter().getView(0, null, keys).findViewById(R.id.list_item_details).performClick();
        open(KeyDetailsActivity.class).findViewById(R.id.detailsPermission).performClick();
        // The started intent is built into an activity by hand so its lifecycle can be driven;
        // Robolectric records started intents but does not open them.
        ActivityController<MasterVerificationActivity> verification = Robolectric.buildActivity(
                MasterVerificationActivity.class, started(MasterVerificationActivity.class)).setup();
        EditText field = verification.get().findViewById(R.id.editTextMasterpin);
        field.setText(LockStandIn.get().masterCode);
        // IME_ACTION_DONE submits the code as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        verification.get().onBackPressed();
        verification.pause().stop().destroy();
        // 6000 is a second past the 5 s wait, so a wait that outlived the screen would have run
        // out by now.
        idle(6000);
        assertNotEquals(app.getString(R.string.script_12_25), dialogText());
    }

    /** The settings button, the master code, then the lock's settings and its credential lists. */
    @Test
    public void settingsShownFromTheLock() {
        SettingActivity settings = settings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutNormal).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.layoutAdvance).getVisibility());
        // A Drawable has no useful equals, so its shadow is asked which resource it was created
        // from.
        assertEquals(R.drawable._26_automatic_lock,
                shadowOf(settings.findViewById(R.id.autoLockingButton).getBackground()).getCreatedFromResId());
        assertEquals(1, ((SeekBar) settings.findViewById(R.id.seekBarVolume)).getProgress());
        assertTrue(settings.findViewById(R.id.langChinese).isSelected());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.langTaiwanese).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.langKorean).getVisibility());
        assertEquals("0", ((TextView) settings.findViewById(R.id.cardKeyCount)).getText().toString());

        settings.findViewById(R.id.bluetoothKey).performClick();
        // Both credential buttons open CredentialsActivity; only EXTRA_CREDENTIALTYPE differs,
        // "10" for the Bluetooth key and "02" for fingerprint.
        assertEquals("10", started(CredentialsActivity.class).getStringExtra("EXTRA_CREDENTIALTYPE"));
        settings.findViewById(R.id.fingerprint).performClick();
        assertEquals("02", started(CredentialsActivity.class).getStringExtra("EXTRA_CREDENTIALTYPE"));
    }

    /** User code read and set, visitor code set and deleted, one-time code set. */
    @Test
    public void pinCodesReadSetAndDeleted() {
        LockStandIn lock = LockStandIn.get();
        // Stored before settings() so the lock already holds a user code under 0x01 when the
        // screen asks for it; the field is focused and idled before the code is expected.
        lock.credentials.put(0x01, "135790");
        SettingActivity settings = settings();
        EditText user = settings.findViewById(R.id.textUserPincode);
        user.requestFocus();
        idle(1000);
        assertEquals("135790", user.getText().toString());
        type(user, "246810");
        // The new code replaces the old one under the same 0x01 key.
        assertEquals("246810", lock.credentials.get(0x01));
        assertEquals(app.getString(R.string.pincode_added_done), dialogText());

        EditText visitor = settings.findViewById(R.id.textVisitorPincode);
        type(visitor, "112233");
        assertEquals("112233", lock.credentials.get(0x02));
        assertEquals(app.getString(R.string.visitor_pincode_registration_done), dialogText());
        // An empty visitor code is a deletion: key 0x02 is removed rather than set to "".
        type(visitor, "");
        assertNull(lock.credentials.get(0x02));
        assertEquals(app.getString(R.string.visitor_pincode_deletion_done), dialogText());

        type(settings.findViewById(R.id.textOneTimePincode), "445566");
        assertEquals("445566", lock.credentials.get(0xF0));
        assertEquals(app.getString(R.string.one_time_pincode_registration_done), dialogText());
    }

    /** Auto-lock, volume and the voice language buttons change the lock. */
    @Test
    public void autoLockVolumeAndLanguage() {
        LockStandIn lock = LockStandIn.get();
        SettingActivity settings = settings();
        settings.findViewById(R.id.autoLockingButton).performClick();
        // Each change gets a 500 ms idle so the lock's answer is handled before its field is read.
        idle(500);
        assertFalse(lock.autoLock);
        ((SeekBar) settings.findViewById(R.id.seekBarVolume)).setProgress(2);
        idle(500);
        assertEquals(0x13, lock.volume);
        settings.findViewById(R.id.langTaiwanese).performClick();
        idle(500);
        assertEquals("06", lock.language);
        // Choosing Taiwanese also changes the screen's settingsModel: its minimum PIN length is 4
        // afterwards.
        assertEquals(4, settings.settingsModel.minPincodeCount.intVal);
    }

    /** Normal mode: a card registered at the lock, then all cards deleted. */
    @Test
    public void cardRegisteredAndAllDeleted() {
        LockStandIn lock = LockStandIn.get();
        SettingActivity settings = settings();
        TextView count = settings.findViewById(R.id.cardKeyCount);
        // With no cards the button starts registration; the card is only reported after
        // presentCredential and an idle.
        settings.findViewById(R.id.cardKeyRegDel).performClick();
        idle(500);
        lock.presentCredential();
        idle(1000);
        assertEquals(app.getString(R.string.card_registration_done), dialogText());
        assertEquals("1", count.getText().toString());
        tapDialog(R.id.alert_ok);

        // With one card stored, the same button asks to delete all cards instead of registering
        // another.
        settings.findViewById(R.id.cardKeyRegDel).performClick();
        assertEquals(app.getString(R.string.delete_all_cards), dialogText());
        tapDialog(R.id.alert_yes);
        idle(1000);
        assertTrue(lock.credentials.isEmpty());
        assertEquals(app.getString(R.string.all_card_has_been_deleted), dialogText());
        assertEquals("0", count.getText().toString());
    }

    /** A fingerprint's report (registered from its list) holds card registration back for 20 s only. */
    @Test
    public void cardRegisteredAfterAnotherCredentialsReport() {
        LockStandIn lock = LockStandIn.get();
        SettingActivity settings = settings();
        lock.register("02", 1);
        idle(1000);
        tapDialog(R.id.alert_ok);
        // The main looper moves 20 s on so the hold after the fingerprint report has run out; the
        // count reaching 1 shows the card was then registered.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        settings.findViewById(R.id.cardKeyRegDel).performClick();
        idle(500);
        lock.presentCredential();
        idle(1000);
        assertEquals("1", ((TextView) settings.findViewById(R.id.cardKeyCount)).getText().toString());
    }

    /** The language screen lists what the lock supports and sets its voice. */
    @Test
    public void voiceLanguageChosen() {
        SettingActivity settings = settings();
        // The language row opens LanguageActivity, where only the languages the lock supports are
        // shown.
        settings.findViewById(R.id.langMainLayout).performClick();
        LanguageActivity languages = open(LanguageActivity.class);
        assertEquals(View.GONE, languages.findViewById(R.id.koreanLayout).getVisibility());
        assertEquals(View.GONE, languages.findViewById(R.id.japaneseLayout).getVisibility());
        assertEquals(View.VISIBLE, languages.findViewById(R.id.chineseSimplifiedSelected).getVisibility());

        languages.findViewById(R.id.englishLayout).performClick();
        idle(1000);
        // English goes to the lock as "02"; the tick moves from Simplified Chinese to English and
        // a done dialog follows.
        assertEquals("02", LockStandIn.get().language);
        assertEquals(View.VISIBLE, languages.findViewById(R.id.englishSelected).getVisibility());
        assertEquals(View.INVISIBLE, languages.findViewById(R.id.chineseSimplifiedSelected).getVisibility());
        assertEquals(app.getString(R.string.language_set_done), dialogText());
    }
}
