package com.alneza.blen.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KeyOrderTest {

    /** The key list shows the latest registration first, also after a lock is registered again. */
    @Test
    public void keysAreListedNewestFirst() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.addKey(key("AAAAAAAAAAAA", "1"));
        KeyModel older = key("BBBBBBBBBBBB", "2");
        db.addKey(older);
        // registered again (as FragementReg8 stores it), an hour before the first one
        older.reg_time = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000L));
        db.addKey(older);

        assertEquals("AAAAAAAAAAAA", db.getAllKeys().get(0).module_bdaddr);
    }

    private static KeyModel key(String module, String id) {
        KeyModel key = new KeyModel();
        key.key_id = id;
        key.module_bdaddr = module;
        key.key_img = new byte[0];
        return key;
    }
}
