/*
 * Stores lock keys, their user credentials and trace strings in one local SQLite database with
 * three tables, built by onCreate on first open. Each public method gets the connection from
 * getWritableDatabase, runs its own query or write, and maps rows to KeyModel, Credential or
 * TraceDBModel by fixed column position, so the column order in onCreate binds every SELECT *
 * reader. Key and credential writes go through add methods that read the existing rows first, then
 * insert or pass the merged stored object to the matching update method. Traces are inserted only
 * when the same text is not already present.
 */
package com.alneza.blen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;
import com.quavirex.nprotocol.NProtocolEnums;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * SQLiteOpenHelper subclass, so the framework runs onCreate the first time the file is opened and
 * serves connections through getWritableDatabase; the helper itself holds no rows between calls.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "BLEN_DATABASE";

    //string for table names
    private static final String TABLE_KEY = "BLEN_KEY";
    /**
     * Credential rows link to a key only through their key_id text column; no foreign key is
     * declared, so deleting a key row leaves its credential rows in the table.
     */
    private static final String TABLE_CREDENTIAL = "BLEN_CREDENTIAL";
    /**
     * The trace table has only an auto-increment id and one text column; uniqueness of the text
     * comes from the lookup in addTrace, not from a constraint.
     */
    private static final String TABLE_TRACE = "BLEN_TRACE";

    /**
     * Trace columns use their own lower-case id rather than the shared ID constant; getAllTrace
     * orders on this id to list the newest rows first.
     */
    private static final String TRACE_ID = "id";
    private static final String TRACE_DATA = "trace_data";

    // Common column names
    private static final String ID = "ID";

    //Key Table Column names
    private static final String key_key_id = "key_id";
    private static final String key_bridge_bdaddr = "bridge_bdaddr";
    private static final String key_counter_keys = "counter_keys";

    /**
     * The six generic extra columns carry named KeyModel fields: extra_int1 to extra_int3 hold
     * bridgeRegInfo, pushSending and pushReceiving, and extra_string1 to extra_string3 hold
     * moduleUniqueKey, pushNickName and lockProtocolVersion, as the put and get calls below show.
     * The six-argument getKey filters on these raw column names.
     */
    private static final String key_extra_int1 = "extra_int1";
    private static final String key_extra_int2 = "extra_int2";
    private static final String key_extra_int3 = "extra_int3";
    private static final String key_extra_string1 = "extra_string1";
    private static final String key_extra_string2 = "extra_string2";
    private static final String key_extra_string3 = "extra_string3";

    /**
     * Key columns keep this order in CREATE TABLE, which fixes cursor positions 10 to 24 for each
     * SELECT * key reader; a new column must be appended after key_type, or every reader
     * renumbered.
     */
    private static final String key_key_index = "key_index";
    private static final String key_key_img = "key_img";
    private static final String key_lock_info = "lock_info";
    private static final String key_lock_name = "lock_name";
    private static final String key_lock_name_desc = "lock_name_desc";
    private static final String key_master_code = "master_code";
    /**
     * Declared INTEGER; ContentValues stores the boolean as 1 or 0, and readers turn it back with
     * ==1, so any other stored number reads as false.
     */
    private static final String key_master_verified = "master_verified";
    private static final String key_module_bdaddr = "module_bdaddr";
    private static final String key_reg_count = "reg_count";
    private static final String key_reg_time = "reg_time";
    /**
     * Latitude and longitude are TEXT and radius is INTEGER; nothing here parses or range-checks
     * them.
     */
    private static final String key_latitude = "latitude";
    private static final String key_longitude = "longitude";
    private static final String key_radius = "radius";
    private static final String key_moduleAddress = "moduleAddress";
    private static final String key_type = "key_type";

    //Credential table column names
    private static final String cd_credential_data = "credential_data";
    /**
     * An integer type code; the type-filtered readers inline it as a number, and
     * getAllCredentialsExceptBLE compares it with a protocol enum value.
     */
    private static final String cd_credential_type = "credential_type";

    private static final String cd_extra_int1 = "extra_int1";
    /**
     * In the credential table the second extra int and both extra strings are stored under the
     * names pushSending, moduleUniqueKey and pushNickName, while the Credential fields stay
     * extra_int2, extra_string1 and extra_string2; readers go by column position, so only the
     * order matters to them.
     */
    private static final String cd_extra_int2 = "pushSending";
    private static final String cd_extra_string1 = "moduleUniqueKey";
    private static final String cd_extra_string2 = "pushNickName";

    /**
     * Holds the same text as the key table's key_id and is the value the credential list queries
     * filter on.
     */
    private static final String cd_key_id = "key_id";
    private static final String cd_slot_number = "slot_number";
    private static final String cd_user_img = "user_img";
    private static final String cd_user_name = "user_name";

    /**
     * Set only by the two-argument constructor; the other constructors leave it null.
     */
    private SMManager sm;

    /**
     * Opens the fixed database name at version 1 with the default cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DatabaseHelper(Context context, SMManager sm) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.sm = sm;
    }

    /**
     * These two constructors let the caller choose file name, factory and version; onCreate still
     * builds the same three tables in whichever file is opened.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Runs only when the database file has no schema yet; the three CREATE statements run in order
     * without IF NOT EXISTS, so running them against existing tables would raise an SQL error on
     * the first one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        String CREATE_KEYS_TABLE = "CREATE TABLE " + TABLE_KEY + "("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + key_key_id + " TEXT,"+ key_bridge_bdaddr + " TEXT," + key_counter_keys + " TEXT,"
                + key_extra_int1 + " INTEGER," + key_extra_int2 + " INTEGER," + key_extra_int3 + " INTEGER,"
                + key_extra_string1 + " TEXT," + key_extra_string2 + " TEXT," + key_extra_string3 + " TEXT,"
                + key_key_index + " INTEGER,"
                + key_key_img + " BLOB," + key_lock_info + " TEXT," + key_lock_name + " TEXT," + key_lock_name_desc + " TEXT,"
                + key_master_code + " TEXT," + key_master_verified + " INTEGER," + key_module_bdaddr + " TEXT,"
                + key_reg_count + " INTEGER," + key_reg_time + " TEXT,"+ key_latitude + " TEXT,"+ key_longitude + " TEXT,"
                + key_radius + " INTEGER,"+ key_moduleAddress + " TEXT,"+ key_type + " TEXT)";
        // This column order defines the key cursor indices: ID is 0, key_id is 1, bridge_bdaddr is
        // 2, the six extras are 4 to 9, and key_type is 24.
        db.execSQL(CREATE_KEYS_TABLE);

        String CREATE_CREDENTIAL_TABLE = "CREATE TABLE " + TABLE_CREDENTIAL + "("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + cd_credential_data + " TEXT," + cd_credential_type + " INTEGER,"
                + cd_extra_int1 + " INTEGER," + cd_extra_int2 + " INTEGER,"
                + cd_extra_string1 + " TEXT," + cd_extra_string2 + " TEXT,"
                + cd_key_id + " TEXT,"
                + cd_slot_number + " INTEGER,"
                + cd_user_img + " BLOB," + cd_user_name + " TEXT)";
        // Credential cursor indices follow from here: ID 0, credential_data 1, credential_type 2,
        // the four extras 3 to 6, key_id 7, slot_number 8, user_img 9 and user_name 10.
        db.execSQL(CREATE_CREDENTIAL_TABLE);

        String CREATE_TRACE_TABLE = "CREATE TABLE " + TABLE_TRACE + "("
                + TRACE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + TRACE_DATA + " TEXT)";
        // Trace rows read back as index 0 for id and 1 for trace_data.
        db.execSQL(CREATE_TRACE_TABLE);

    }

    /**
     * Raising DATABASE_VERSION makes the framework call this method, which runs no statements, so
     * existing installs keep their version 1 tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /******************* Keys START *******************/

    //adding new key, or updating the stored key with the same module_bdaddr
    public long addKey(KeyModel key) {
        // Matches in Java over the whole key table instead of with a WHERE clause; getAllKeys
        // closes the database, and the insert or update below opens it again.
        ArrayList<KeyModel> keyList = getAllKeys();
        boolean found = false;
        KeyModel foundKey = null;
        if (keyList!=null && keyList.size()>0)
        {
            for(KeyModel inKey:keyList)
            {
                // Stored rows match case-insensitively on module_bdaddr. A null module_bdaddr, stored
                // or given, never matches, so such a key always takes the insert branch.
                if (inKey.module_bdaddr != null && inKey.module_bdaddr.equalsIgnoreCase(key.module_bdaddr))
                {
                    foundKey = inKey;
                    found = true;
                    break;
                }
            }
        }

        // No match: build a full row from the caller's key. ID comes from AUTOINCREMENT, and
        // db.insert returns the new row id, or -1 if the insert fails.
        if (!found) {
            Date nowDate = new Date();
            // Formatted in the device's default time zone; each field is fixed width, zero-padded
            // and uses 24-hour HH, which is what lets getAllKeys sort this text.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
            String currDateTime = sdf2.format(nowDate);

            ContentValues values = new ContentValues();
            values.put(key_key_id, key.key_id);
            values.put(key_bridge_bdaddr, key.bridge_bdaddr);
            values.put(key_counter_keys, key.counter_keys);

            values.put(key_extra_int1, key.bridgeRegInfo);
            values.put(key_extra_int2, key.pushSending);
            values.put(key_extra_int3, key.pushReceiving);
            values.put(key_extra_string1, key.moduleUniqueKey);
            values.put(key_extra_string2, key.pushNickName);
            values.put(key_extra_string3, key.lockProtocolVersion);

            values.put(key_key_index, key.key_index);
            // Stored as a BLOB; a null array stores SQL NULL, and getBlob returns null for it on
            // read.
            values.put(key_key_img, key.key_img);

            values.put(key_lock_info, key.lock_info);
            values.put(key_lock_name, key.lock_name);
            values.put(key_lock_name_desc, key.lock_name_desc);

            values.put(key_master_code, key.master_code);
            values.put(key_master_verified, key.master_verified);
            values.put(key_module_bdaddr, key.module_bdaddr);
            values.put(key_reg_count, key.reg_count);
            // On insert, reg_time is always the current time in "yyyy/MM/dd, HH:mm:ss" text (the
            // form registration stores on update), not the caller's value. getAllKeys sorts on
            // this text, so ordering is plain string comparison.
            values.put(key_reg_time, currDateTime);

            values.put(key_latitude, key.latitude);
            values.put(key_longitude, key.longitude);
            values.put(key_radius, key.radius);
            values.put(key_moduleAddress, key.moduleAddress);
            values.put(key_type, key.key_type);

            // Inserting Row
            SQLiteDatabase db = this.getWritableDatabase();
            long addedKeyId = db.insert(TABLE_KEY, null, values);
            db.close(); // Closing database connection

            return addedKeyId;
        }
        else
        {
            // Match found: copy each caller field onto the stored row object except ID and key_id,
            // so updateKey, which matches on key_id, writes to the rows with the stored key's
            // key_id. Here reg_time comes from the caller, unlike the insert branch.
            foundKey.bridge_bdaddr = key.bridge_bdaddr;
            foundKey.counter_keys = key.counter_keys;

            foundKey.bridgeRegInfo = key.bridgeRegInfo;
            ILog.d("bridgeRegInfo set to : " + key.bridgeRegInfo);
            foundKey.pushSending = key.pushSending;
            foundKey.pushReceiving = key.pushReceiving;
            foundKey.moduleUniqueKey = key.moduleUniqueKey;
            foundKey.pushNickName = key.pushNickName;
            foundKey.lockProtocolVersion = key.lockProtocolVersion;

            foundKey.key_index = key.key_index;
            foundKey.key_img = key.key_img;

            foundKey.lock_info = key.lock_info;
            foundKey.lock_name = key.lock_name;
            foundKey.lock_name_desc = key.lock_name_desc;

            foundKey.master_code = key.master_code;
            foundKey.master_verified = key.master_verified;
            // Overwritten with the caller's spelling, so a match that was found case-insensitively
            // can change the stored letter case.
            foundKey.module_bdaddr = key.module_bdaddr;
            foundKey.reg_count = key.reg_count;
            foundKey.reg_time = key.reg_time;

            foundKey.latitude = key.latitude;
            foundKey.longitude = key.longitude;
            foundKey.radius = key.radius;
            foundKey.moduleAddress = key.moduleAddress;
            foundKey.key_type = key.key_type;

            ILog.d("Calling updatekey from DatabaseHelper 276 " + key.toString());
            // Returns the row count from updateKey, widened to long, so this path yields a count
            // where the insert path yields a row id.
            return updateKey(foundKey);
        }
    }

    /**
     * Loads every key row into KeyModel objects by column position; the list is empty, not null,
     * when the table has no rows.
     */
    public ArrayList<KeyModel> getAllKeys() {
        ArrayList<KeyModel> keyList = new ArrayList<KeyModel>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Text order on reg_time gives newest first because the year, month, day, hour, minute and
        // second fields are fixed width and in that order, as long as each row holds that format.
        String selectQuery = "SELECT  * FROM " + TABLE_KEY+" order by reg_time desc";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst is false for an empty result and skips the loop; otherwise the do-while maps
        // the first row before advancing.
        if (cursor.moveToFirst()) {
            do {
                KeyModel key=new KeyModel();
                key.ID=(cursor.getInt(0));
                key.key_id = cursor.getString(1);
                key.bridge_bdaddr = cursor.getString(2);

                key.counter_keys = cursor.getString(3);

                key.bridgeRegInfo = cursor.getInt(4);
                key.pushSending = cursor.getInt(5);
                key.pushReceiving = cursor.getInt(6);
                key.moduleUniqueKey = cursor.getString(7);
                key.pushNickName = cursor.getString(8);
                key.lockProtocolVersion = cursor.getString(9);

                key.key_index = cursor.getInt(10);
                key.key_img = cursor.getBlob(11);

                key.lock_info = cursor.getString(12);
                key.lock_name = cursor.getString(13);
                key.lock_name_desc = cursor.getString(14);

                key.master_code = cursor.getString(15);
                key.master_verified = cursor.getInt(16)==1;
                key.module_bdaddr = cursor.getString(17);
                key.reg_count = cursor.getInt(18);
                key.reg_time = cursor.getString(19);

                key.latitude = cursor.getString(20);
                key.longitude = cursor.getString(21);
                key.radius = cursor.getInt(22);
                key.moduleAddress = cursor.getString(23);
                key.key_type = cursor.getString(24);
                keyList.add(key);
            } while (cursor.moveToNext());
        }
        db.close();
        return keyList;
    }

    // Getting first key with module_bdaddr
    public KeyModel getKey(String module_bdaddr) {
        KeyModel key=null;

        String selectQuery = "SELECT  * FROM " + TABLE_KEY
                + " where lower(" + key_module_bdaddr + ")=?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{module_bdaddr.toLowerCase()});
        if (cursor.moveToFirst()) {
            key=new KeyModel();
            key.ID=(cursor.getInt(0));
            key.key_id = cursor.getString(1);
            key.bridge_bdaddr = cursor.getString(2);
            key.counter_keys = cursor.getString(3);

            key.bridgeRegInfo = cursor.getInt(4);
            key.pushSending = cursor.getInt(5);
            key.pushReceiving = cursor.getInt(6);
            key.moduleUniqueKey = cursor.getString(7);
            key.pushNickName = cursor.getString(8);
            key.lockProtocolVersion = cursor.getString(9);

            key.key_index = cursor.getInt(10);
            key.key_img = cursor.getBlob(11);

            key.lock_info = cursor.getString(12);
            key.lock_name = cursor.getString(13);
            key.lock_name_desc = cursor.getString(14);

            key.master_code = cursor.getString(15);
            key.master_verified = cursor.getInt(16)==1;
            key.module_bdaddr = cursor.getString(17);
            key.reg_count = cursor.getInt(18);
            key.reg_time = cursor.getString(19);

            key.latitude = cursor.getString(20);
            key.longitude = cursor.getString(21);
            key.radius = cursor.getInt(22);
            key.moduleAddress = cursor.getString(23);
            key.key_type = cursor.getString(24);
        }
        return key;
    }

    // Getting single key with moduleAddress
    public KeyModel getKeyWithModuleAddress(String moduleAddress) {
        KeyModel key=null;

        String selectQuery = "SELECT  * FROM " + TABLE_KEY
                + " where upper(" + key_moduleAddress + ")=?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{moduleAddress.toUpperCase()});
        if (cursor.moveToFirst()) {
            key=new KeyModel();
            key.ID=(cursor.getInt(0));
            key.key_id = cursor.getString(1);
            key.bridge_bdaddr = cursor.getString(2);
            key.counter_keys = cursor.getString(3);

            key.bridgeRegInfo = cursor.getInt(4);
            key.pushSending = cursor.getInt(5);
            key.pushReceiving = cursor.getInt(6);
            key.moduleUniqueKey = cursor.getString(7);
            key.pushNickName = cursor.getString(8);
            key.lockProtocolVersion = cursor.getString(9);

            key.key_index = cursor.getInt(10);
            key.key_img = cursor.getBlob(11);

            key.lock_info = cursor.getString(12);
            key.lock_name = cursor.getString(13);
            key.lock_name_desc = cursor.getString(14);

            key.master_code = cursor.getString(15);
            key.master_verified = cursor.getInt(16)==1;
            key.module_bdaddr = cursor.getString(17);
            key.reg_count = cursor.getInt(18);
            key.reg_time = cursor.getString(19);

            key.latitude = cursor.getString(20);
            key.longitude = cursor.getString(21);
            key.radius = cursor.getInt(22);
            key.moduleAddress = cursor.getString(23);
            key.key_type = cursor.getString(24);
        }
        return key;
    }

    // get single key with keyIndex
    public KeyModel getKeyWithIndex(int index) {
        KeyModel key=null;
        String selectQuery = "SELECT  * FROM " + TABLE_KEY
                + " where " + key_key_index + "=" + index;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            key=new KeyModel();
            key.ID=(cursor.getInt(0));
            key.key_id = cursor.getString(1);
            key.bridge_bdaddr = cursor.getString(2);

            key.counter_keys = cursor.getString(3);

            key.bridgeRegInfo = cursor.getInt(4);
            key.pushSending = cursor.getInt(5);
            key.pushReceiving = cursor.getInt(6);
            key.moduleUniqueKey = cursor.getString(7);
            key.pushNickName = cursor.getString(8);
            key.lockProtocolVersion = cursor.getString(9);

            key.key_index = cursor.getInt(10);
            key.key_img = cursor.getBlob(11);

            key.lock_info = cursor.getString(12);
            key.lock_name = cursor.getString(13);
            key.lock_name_desc = cursor.getString(14);

            key.master_code = cursor.getString(15);
            key.master_verified = cursor.getInt(16)==1;
            key.module_bdaddr = cursor.getString(17);
            key.reg_count = cursor.getInt(18);
            key.reg_time = cursor.getString(19);

            key.latitude = cursor.getString(20);
            key.longitude = cursor.getString(21);
            key.radius = cursor.getInt(22);
            key.moduleAddress = cursor.getString(23);
            key.key_type = cursor.getString(24);
        }
        return key;
    }

    // Getting first key matching all given non-null extra fields
    public KeyModel getKey(String extra_string1, String extra_string2, String extra_string3, Integer extra_int1, Integer extra_int2, Integer extra_int3) {
        KeyModel key=null;
        String selectQuery = "";
        String criteria = "";
        ArrayList<String> args = new ArrayList<String>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (extra_string1 != null)
            params.put("extra_string1",extra_string1);
        if (extra_string2 != null)
            params.put("extra_string2",extra_string2);
        if (extra_string3 != null)
            params.put("extra_string3",extra_string3);
        if (extra_int1 != null)
            params.put("extra_int1",extra_int1);
        if (extra_int2 != null)
            params.put("extra_int2",extra_int2);
        if (extra_int3 != null)
            params.put("extra_int3",extra_int3);
        if(params.size() < 1)
        {
            selectQuery = "SELECT  * FROM " + TABLE_KEY;
        }
        else {
            // HashMap iteration order is not fixed, but each String value is appended to args in
            // the same pass that writes its ?, so placeholders and arguments stay aligned.
            // Example: extra_string1 "A" and extra_int2 3 give "extra_string1=? AND extra_int2=3"
            // or the reverse, with args ["A"] either way.
            for (String k : params.keySet()) {
                String value = "";
                if (params.get(k) instanceof String) {
                    value = "?";
                    args.add((String) params.get(k));
                }
                else
                    value = String.valueOf((Integer) params.get(k));

                if (criteria.isEmpty())
                    criteria = k + "=" + value;
                else
                    criteria += " AND " + k + "=" + value;
            }

            selectQuery = "SELECT  * FROM " + TABLE_KEY + " where " + criteria;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            key=new KeyModel();
            key.ID=(cursor.getInt(0));
            key.key_id = cursor.getString(1);
            key.bridge_bdaddr = cursor.getString(2);
            key.counter_keys = cursor.getString(3);

            key.bridgeRegInfo = cursor.getInt(4);
            key.pushSending = cursor.getInt(5);
            key.pushReceiving = cursor.getInt(6);
            key.moduleUniqueKey = cursor.getString(7);
            key.pushNickName = cursor.getString(8);
            key.lockProtocolVersion = cursor.getString(9);

            key.key_index = cursor.getInt(10);
            key.key_img = cursor.getBlob(11);

            key.lock_info = cursor.getString(12);
            key.lock_name = cursor.getString(13);
            key.lock_name_desc = cursor.getString(14);

            key.master_code = cursor.getString(15);
            key.master_verified = cursor.getInt(16)==1;
            key.module_bdaddr = cursor.getString(17);
            key.reg_count = cursor.getInt(18);
            key.reg_time = cursor.getString(19);

            key.latitude = cursor.getString(20);
            key.longitude = cursor.getString(21);
            key.radius = cursor.getInt(22);
            key.moduleAddress = cursor.getString(23);
            key.key_type = cursor.getString(24);
            // Returns as soon as the first row is mapped; only the no-match path reaches the close
            // below.
            return key;
        }
        db.close(); // Closing database connection
        return null;
    }

    //get keys count
    public int getKeysCount() {
        String countQuery = "SELECT  COUNT(*) FROM " + TABLE_KEY;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count=0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            return count;
        }
        return count;
    }

    // Updating key
    public int updateKey(KeyModel key) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_bridge_bdaddr, key.bridge_bdaddr);
        values.put(key_counter_keys, key.counter_keys);

        values.put(key_extra_int1, key.bridgeRegInfo);
        ILog.e("Updateting bridgeRegInfo to " + BridgeUtil.BridgeRegType.getBridgeRegType(key.bridgeRegInfo).name());
        values.put(key_extra_int2, key.pushSending);
        values.put(key_extra_int3, key.pushReceiving);
        values.put(key_extra_string1, key.moduleUniqueKey);
        values.put(key_extra_string2, key.pushNickName);
        values.put(key_extra_string3, key.lockProtocolVersion);

        values.put(key_key_index, key.key_index);
        values.put(key_key_img, key.key_img);

        values.put(key_lock_info, key.lock_info);
        values.put(key_lock_name, key.lock_name);
        values.put(key_lock_name_desc, key.lock_name_desc);

        values.put(key_master_code, key.master_code);
        values.put(key_master_verified, key.master_verified);
        values.put(key_module_bdaddr, key.module_bdaddr);
        values.put(key_reg_count, key.reg_count);
        values.put(key_reg_time, key.reg_time);

        values.put(key_latitude, key.latitude);
        values.put(key_longitude, key.longitude);
        values.put(key_radius, key.radius);
        values.put(key_moduleAddress, key.moduleAddress);
        values.put(key_type, key.key_type);

        ILog.e("Updating KeyModel " + key.toString());
        // updating row
        int ret = db.update(TABLE_KEY, values, key_key_id + " =?", new String[]{String.valueOf(key.key_id)});
        db.close();
        return ret;
    }
    /**
     * Changes only counter_keys on rows with the given key_id and leaves every other column,
     * reg_time included, as it was; unlike updateKey it returns no row count.
     */
    public void updateKeyCounter(KeyModel key) {
        SQLiteDatabase db = this.getWritableDatabase();
        String updString = "UPDATE " + TABLE_KEY + " SET " + key_counter_keys + "=? WHERE " + key_key_id + "=?;";
        db.execSQL(updString, new Object[]{key.counter_keys, key.key_id});
        db.close();
    }

    // Deleting key
    public int deleteKey(KeyModel key) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete row
        int ret= db.delete(TABLE_KEY, ID + "=?", new String[]{String.valueOf(key.ID)});
        db.close(); // Closing database connection
        return ret;
    }

    /**
     * Relies on SQLite's rule that a bare column beside one max() aggregate comes from the row
     * holding the maximum, so key_id belongs to the highest key_index row. The aggregate always
     * returns one row: on an empty table max is NULL, getInt gives 0 and key_id is null, so a
     * KeyModel comes back, never null. Only key_index and key_id are filled.
     */
    public KeyModel getMaxKeyIndexKey() {
        KeyModel key=null;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT  max(" + key_key_index + ") as maxIndex, " + key_key_id + "  FROM " + TABLE_KEY;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                key=new KeyModel();
                key.key_index = cursor.getInt(0);
                key.key_id = cursor.getString(1);
            } while (cursor.moveToNext());
        }
        return key;
    }
    /******************* Keys ENDS *******************/

    /******************* Credentials START *******************/

    //adding new credential, or updating the stored one with the same key and slot
    public long addCredential(Credential credential) {
        // Fetches rows with the same key_id and credential_type, then matches on slot_number, so
        // the same slot under another type counts as a separate row and takes the insert branch.
        ArrayList<Credential> credList = getAllCredentialsWithCredentialType(credential.key_id, credential.credential_type);
        boolean found = false;
        Credential foundCredential = null;
        if (credList!=null && credList.size()>0)
        {
            for(Credential inCredential:credList)
            {
                // TextUtils.equals treats two nulls as equal; key_id already matched in the query,
                // so slot_number decides.
                if (TextUtils.equals(inCredential.key_id, credential.key_id) && inCredential.slot_number == credential.slot_number)
                {
                    foundCredential = inCredential;
                    found = true;
                    break;
                }
            }
        }

        // No match: insert and return the new row id, or -1 if the insert fails.
        if (!found) {
            ContentValues values = new ContentValues();
            values.put(cd_credential_data, credential.credential_data);
            values.put(cd_credential_type, credential.credential_type);
            values.put(cd_extra_int1, credential.extra_int1);
            values.put(cd_extra_int2, credential.extra_int2);
            values.put(cd_extra_string1, credential.extra_string1);
            values.put(cd_extra_string2, credential.extra_string2);
            values.put(cd_key_id, credential.key_id);
            values.put(cd_slot_number, credential.slot_number);
            values.put(cd_user_img, credential.user_img);
            values.put(cd_user_name, credential.user_name);
            // Inserting Row
            SQLiteDatabase db = this.getWritableDatabase();
            long addedCredId = db.insert(TABLE_CREDENTIAL, null, values);
            db.close(); // Closing database connection

            return addedCredId;
        }
        else
        {
            // Copies the caller's fields onto the stored row but keeps its ID and key_id, so
            // updateCredential rewrites exactly that row, and this path returns a changed-row
            // count instead of a row id.
            foundCredential.credential_data = credential.credential_data;
            foundCredential.credential_type = credential.credential_type;
            foundCredential.extra_int1 = credential.extra_int1;
            foundCredential.extra_int2 = credential.extra_int2;
            foundCredential.extra_string1 = credential.extra_string1;
            foundCredential.extra_string2 = credential.extra_string2;
            foundCredential.slot_number = credential.slot_number;
            foundCredential.user_img = credential.user_img;
            foundCredential.user_name = credential.user_name;

            return updateCredential(foundCredential);
        }
    }

    // Updating single credential
    public long updateCredential(Credential credential) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(cd_credential_data, credential.credential_data);
        values.put(cd_credential_type, credential.credential_type);
        values.put(cd_extra_int1, credential.extra_int1);
        values.put(cd_extra_int2, credential.extra_int2);
        values.put(cd_extra_string1, credential.extra_string1);
        values.put(cd_extra_string2, credential.extra_string2);
        values.put(cd_key_id, credential.key_id);
        values.put(cd_slot_number, credential.slot_number);
        values.put(cd_user_img, credential.user_img);
        values.put(cd_user_name, credential.user_name);

        // updating row
        int ret = db.update(TABLE_CREDENTIAL, values, ID + " = ?",
                new String[]{String.valueOf(credential.ID)});

        db.close();
        return ret;
    }

    // Getting all credential type of Key
    public ArrayList<Credential> getAllCredentialsWithCredentialType(String keyId, int credentialType) {
        ArrayList<Credential> credList = new ArrayList<Credential>();
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL + " where " + cd_key_id + "=? AND " + cd_credential_type +"=" + credentialType + " order by " + cd_slot_number + " desc";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null keyId into the text "null" rather than SQL NULL, so it finds
        // only rows holding that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});
        if (cursor.moveToFirst()) {
            do {
                Credential cred=new Credential();
                cred.ID=(cursor.getInt(0));
                cred.credential_data = cursor.getString(1);
                cred.credential_type = cursor.getInt(2);

                cred.extra_int1 = cursor.getInt(3);
                cred.extra_int2 = cursor.getInt(4);
                cred.extra_string1 = cursor.getString(5);
                cred.extra_string2 = cursor.getString(6);

                cred.key_id = cursor.getString(7);
                cred.slot_number = cursor.getInt(8);
                cred.user_img = cursor.getBlob(9);
                cred.user_name = cursor.getString(10);
                credList.add(cred);

            } while (cursor.moveToNext());
        }
        db.close();
        return credList;
    }

    // Getting all credential type of Key in one slot
    public ArrayList<Credential> getAllCredentialsWithCredentialTypeAndSlot(String keyId, int credentialType, int slotNumber) {
        ArrayList<Credential> credList = new ArrayList<Credential>();
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL + " where " + cd_key_id + "=? AND " + cd_credential_type +"=" + credentialType + " AND " + cd_slot_number +"=" + slotNumber + " order by " + cd_slot_number + " desc";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});
        if (cursor.moveToFirst()) {
            do {
                Credential cred=new Credential();
                cred.ID=(cursor.getInt(0));
                cred.credential_data = cursor.getString(1);
                cred.credential_type = cursor.getInt(2);

                cred.extra_int1 = cursor.getInt(3);
                cred.extra_int2 = cursor.getInt(4);
                cred.extra_string1 = cursor.getString(5);
                cred.extra_string2 = cursor.getString(6);

                cred.key_id = cursor.getString(7);
                cred.slot_number = cursor.getInt(8);
                cred.user_img = cursor.getBlob(9);
                cred.user_name = cursor.getString(10);
                credList.add(cred);
            } while (cursor.moveToNext());
        }
        db.close();
        return credList;
    }

    // Getting all credential of Key except BLE type
    public ArrayList<Credential> getAllCredentialsExceptBLE(String keyId) {
        ArrayList<Credential> credList = new ArrayList<Credential>();
        // The excluded type's integer is read from the protocol enum when the query string is
        // built; all other types of the key are returned, highest slot first.
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL + " where " + cd_key_id + "=? AND " + cd_credential_type +"!=" + NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal + " order by " + cd_slot_number + " desc";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});
        if (cursor.moveToFirst()) {
            do {
                Credential cred=new Credential();
                cred.ID=(cursor.getInt(0));
                cred.credential_data = cursor.getString(1);
                cred.credential_type = cursor.getInt(2);

                cred.extra_int1 = cursor.getInt(3);
                cred.extra_int2 = cursor.getInt(4);
                cred.extra_string1 = cursor.getString(5);
                cred.extra_string2 = cursor.getString(6);

                cred.key_id = cursor.getString(7);
                cred.slot_number = cursor.getInt(8);
                cred.user_img = cursor.getBlob(9);
                cred.user_name = cursor.getString(10);

                credList.add(cred);
            } while (cursor.moveToNext());
        }
        db.close();
        return credList;
    }

    // Getting all credential of Key
    public ArrayList<Credential> getAllCredentials(String keyId) {
        ArrayList<Credential> credList = new ArrayList<Credential>();
        // Returns every credential of the key regardless of type; rows of different types sharing
        // a slot number sit next to each other in an order SQLite picks.
        String selectQuery = "SELECT  * FROM " + TABLE_CREDENTIAL + " where " + cd_key_id + "=? order by " + cd_slot_number + " desc";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(keyId)});
        if (cursor.moveToFirst()) {
            do {
                Credential cred=new Credential();
                cred.ID=(cursor.getInt(0));
                cred.credential_data = cursor.getString(1);
                cred.credential_type = cursor.getInt(2);

                cred.extra_int1 = cursor.getInt(3);
                cred.extra_int2 = cursor.getInt(4);
                cred.extra_string1 = cursor.getString(5);
                cred.extra_string2 = cursor.getString(6);

                cred.key_id = cursor.getString(7);
                cred.slot_number = cursor.getInt(8);
                cred.user_img = cursor.getBlob(9);
                cred.user_name = cursor.getString(10);

                credList.add(cred);
            } while (cursor.moveToNext());
        }
        db.close();
        return credList;
    }

    // Deleting single credential
    public int deleteCredential(Credential credential) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the single row with the credential's ID and returns 0 or 1.
        int ret = db.delete(TABLE_CREDENTIAL, ID + "=?", new String[]{String.valueOf(credential.ID)});
        db.close(); // Closing database connection
        return ret;
    }

    /******************* Credentials ENDS *******************/


    /******************* Trace START *******************/
    //adding new trace unless it is already stored
    public long addTrace(String traceStr) {
        // Returns 0 when identical text is already stored, otherwise the new row id or -1 on
        // failure; AUTOINCREMENT ids start at 1, so 0 is never a real id. Example: adding "abc" to
        // a never-used table returns 1, and adding it again returns 0. A null traceStr makes
        // getAllTrace return all rows, so it returns 0 whenever any trace exists.
        ArrayList<TraceDBModel> traceList = getAllTrace(traceStr);
        if (traceList.size()>0)
        {
            return 0;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put(TRACE_DATA, traceStr);
            // Inserting Row
            SQLiteDatabase db = this.getWritableDatabase();
            long addedTraceId = db.insert(TABLE_TRACE, null, values);
            db.close(); // Closing database connection

            return addedTraceId;
        }
    }

    //get all Traces; if traceStrArg is null then get all trace
    public ArrayList<TraceDBModel> getAllTrace(String traceStrArg) {
        ArrayList<TraceDBModel> traceList = new ArrayList<TraceDBModel>();
        // The default query takes every trace; a non-null argument replaces it with an exact,
        // case-sensitive text match. Either way rows come back newest id first.
        String selectQuery = "SELECT  * FROM " + TABLE_TRACE + " order by id desc";
        String[] selectArgs = null;
        if (traceStrArg!=null) {
            selectQuery = "SELECT  * FROM " + TABLE_TRACE + " WHERE trace_data=? order by id desc";
            selectArgs = new String[]{traceStrArg};
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, selectArgs);
        if (cursor.moveToFirst()) {
            do {
                TraceDBModel trace = new TraceDBModel();
                trace.id =(cursor.getInt(0));
                trace.traceData = cursor.getString(1);
                traceList.add(trace);
            } while (cursor.moveToNext());
        }
        db.close();
        return traceList;
    }

    //Delete all Traces
    public int deleteAllTraceData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause makes SQLiteDatabase.delete issue DELETE without a WHERE, which
        // removes every trace row.
        int ret = db.delete(TABLE_TRACE,"", null);
        db.close(); // Closing database connection
        return ret;
    }

    /******************* Trace ENDS *******************/

}
