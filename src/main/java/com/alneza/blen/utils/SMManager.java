/*
 * Persists app settings and per-module data in one private SharedPreferences file through a lazily
 * created singleton. The paired setters put one value under two prefixed keys on a shared editor
 * and commit synchronously. The matching getters read the first key and fall back to the second
 * when the first yields its default or another trigger value. getInstance(Context) must run before
 * the no-argument getInstance returns anything but null. SKData objects are stored separately, as
 * Gson JSON under their own alias with no prefix and a single copy.
 */
package com.alneza.blen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.alneza.blen.ChinaBrandSelectActivity;
import com.alneza.blen.R;
import com.alneza.blen.utils.secure.SKData;

/**
 * Wraps one SharedPreferences file and stores most values twice, under a "fenteno_china_" key and
 * a "bleN_" key. Readers try the new key first and fall back to the old one.
 */
public class SMManager {

    public final String STORE_NORMAL = "store_mormal";
    /**
     * Stays null until getInstance(Context) first runs; nothing in this class resets it.
     */
    private static SMManager manager = null;
    /**
     * Obtained once and reused by every write, so puts from one method sit pending on it until the
     * next commit, whichever method makes it.
     */
    public SharedPreferences.Editor editor;
    /**
     * Reads go straight through prefs and see only committed values, not puts still pending on
     * editor.
     */
    public SharedPreferences prefs;
    private Context context;

    private SMManager(Context c) {
        this.context = c;
        // Both the editor and prefs open the file named by the SHARED_PREFERENCE string resource
        // in private mode, so every key written here lives in that one file.
        editor = this.context.getSharedPreferences(this.context.getResources().getString(R.string.SHARED_PREFERENCE), context.MODE_PRIVATE).edit();
        prefs = this.context.getSharedPreferences(this.context.getResources().getString(R.string.SHARED_PREFERENCE), Context.MODE_PRIVATE);
    }

    public static SMManager getInstance(Context c) {
        // Only the Context from the first call is kept; later calls return the existing instance
        // and ignore their argument. The check is not synchronized.
        if(manager == null) {
            manager = new SMManager(c);
        }
        return manager;
    }

    /**
     * Returns null until the Context overload has created the instance, so that call has to come
     * first.
     */
    public static SMManager getInstance() {
        return manager;
    }

    /**
     * For example, "keyCount" becomes "fenteno_china_keyCount".
     */
    private String getID(String id) {
        return "fenteno_china_" + id;
    }

    /**
     * Every paired setter also writes the value under this prefix, e.g. "keyCount" is stored as
     * both "fenteno_china_keyCount" and "bleN_keyCount".
     */
    private String getOldID(String id) {
        return "bleN_" + id;
    }

    public void setFirstKeyRegistered(boolean isFirst) {
        editor.putBoolean(getID("firstKeyRegistered"), isFirst);
        editor.putBoolean(getOldID("firstKeyRegistered"), isFirst);
        editor.commit();
    }

    public boolean isFirstKeyRegistered() {
        // The default comes from the stored key count: true when getKeyCount is above 0.
        boolean isFirstKeyReg = getKeyCount() > 0 ? true:false;
        boolean isFirstKeyAllID = prefs.getBoolean(getID("firstKeyRegistered"), isFirstKeyReg);
        // When the new key yields the same value as the default, whether absent or stored equal,
        // the old key decides, again with the key-count default. Example: keyCount 2 and both keys
        // absent gives default true, a match, so the old-key read also returns true.
        if(isFirstKeyAllID == isFirstKeyReg) {
            isFirstKeyAllID = prefs.getBoolean(getOldID("firstKeyRegistered"), isFirstKeyReg);
        }
        return isFirstKeyAllID;
    }

    public void setAcceptPushNotification(boolean isEnable) {
        editor.putBoolean(getID("gcm_accept"), isEnable);
        editor.putBoolean(getOldID("gcm_accept"), isEnable);
        editor.commit();
    }

    public boolean isAcceptPushNotification() {
        // Defaults to true when nothing is stored.
        boolean result = prefs.getBoolean(getID("gcm_accept"), true);
        // Only a true result from the new key leads to the old-key read, so false stored under
        // either key makes the result false.
        if(result == true) {
            result = prefs.getBoolean(getOldID("gcm_accept"), true);
        }
        return result;
    }

    public void setGCMID(String gcmid) {
        editor.putString(getID("gcm_id"), gcmid);
        editor.putString(getOldID("gcm_id"), gcmid);
        editor.commit();
    }


    public void setRegistrationMode(boolean isReg) {
        editor.putBoolean(getID("regMode"), isReg);
        editor.putBoolean(getOldID("regMode"), isReg);
        editor.commit();
    }

    public boolean isRegistrationMode() {
        // False from the new key, stored or defaulted, triggers the old-key read, so the result is
        // true when either key holds true; most boolean getters below follow this rule.
        boolean isRegAll = prefs.getBoolean(getID("regMode"), false);
        if(isRegAll == false) {
            isRegAll = prefs.getBoolean(getOldID("regMode"), false);
        }
        return isRegAll;
    }

    public void setDisableMode(boolean isToDisable) {
        ILog.d("Setting Disable Mode to : " + isToDisable);
        editor.putBoolean(getID("disMode"), isToDisable);
        editor.putBoolean(getOldID("disMode"), isToDisable);
        editor.commit();
    }

    public boolean isDisableMode() {
        boolean disMode = prefs.getBoolean(getID("disMode"), false);
        if(disMode == false) {
            disMode = prefs.getBoolean(getOldID("disMode"), false);
        }
        return disMode;
    }

    public void setConnected(boolean isConnected) {
        ILog.d("Setting Connected to : " + isConnected);
        // The key is spelled "conntected"; the getter reads the same spelling, so both must keep
        // matching for stored values to be found.
        editor.putBoolean(getID("conntected"), isConnected);
        editor.putBoolean(getOldID("conntected"), isConnected);
        editor.commit();
    }

    public boolean isConnected() {
        boolean isCN = prefs.getBoolean(getID("conntected"), false);
        if(isCN == false) {
            isCN = prefs.getBoolean(getOldID("conntected"), false);
        }
        ILog.d("Checking Connection Mode : " + isCN);
        return isCN;
    }

    public void setBackgroundMode(boolean isBKMode) {
        ILog.d("Setting Background Mode to : " + isBKMode);
        editor.putBoolean(getID("backgrounding"), isBKMode);
        editor.putBoolean(getOldID("backgrounding"), isBKMode);
        editor.commit();
    }

    public boolean isBackgroundMode() {
        boolean isBKC = prefs.getBoolean(getID("backgrounding"), false);
        if(isBKC == false) {
            isBKC = prefs.getBoolean(getOldID("backgrounding"), false);
        }
        ILog.d("Checking Background Mode : " + isBKC);
        return isBKC;
    }

    public void setShakePower(int power) {
        editor.putInt(getID("ShakePower"), power);
        editor.putInt(getOldID("ShakePower"), power);
        editor.commit();
    }

    public int getShakePower() {
        int power = prefs.getInt(getID("ShakePower"), 0);
        // Zero is both the default and the fallback trigger, so a stored 0 under the new key still
        // lets a nonzero old value win.
        if(power == 0) {
            power = prefs.getInt(getOldID("ShakePower"), 0);
        }
        return power;
    }

    public void setBDAddress(String addr) {
        editor.putString(getID("bdaddr"), addr);
        editor.putString(getOldID("bdaddr"), addr);
        editor.commit();
    }
    public String getBDAddress() {
        String addr = prefs.getString(getID("bdaddr"), "");
        // An empty string, stored or defaulted, sends the read to the old key, so the result is
        // empty only when both keys hold "" or are absent.
        if(addr.isEmpty()) {
            addr = prefs.getString(getOldID("bdaddr"), "");
        }
        return addr;
    }
    /**
     * isFirstKeyRegistered derives its default from this count, so changing it can change that
     * flag while its own keys are unset.
     */
    public void setKeyCount(int count) {
        editor.putInt(getID("keyCount"), count);
        editor.putInt(getOldID("keyCount"), count);
        editor.commit();
    }
    public int getKeyCount() {
        int keyCount = prefs.getInt(getID("keyCount"), 0);
        if(keyCount == 0) {
            keyCount = prefs.getInt(getOldID("keyCount"), 0);
        }
        return keyCount;
    }
    public void setMasterCode(String code) {
        editor.putString(getID("masterCode"), code);
        editor.putString(getOldID("masterCode"), code);
        editor.commit();
    }

    public String getMasterCode() {
        String mCode = prefs.getString(getID("masterCode"), null);
        // Only an absent new key consults the old key; an empty string stored under the new key is
        // returned as is.
        if(mCode == null) {
            mCode = prefs.getString(getOldID("masterCode"), null);
        }
        return mCode;
    }

    public void setManufacturer(String manufacturer) {
        editor.putString(getID("manufacturer"), manufacturer);
        editor.putString(getOldID("manufacturer"), manufacturer);
        editor.commit();
    }

    public void setLongConnectionEnable(boolean enable, String from) {
        // The from argument appears only in the log line and does not affect what is stored.
        ILog.d(from + " : Setting Long Connection to : " + enable);
        editor.putBoolean(getID("longConnection"), enable);
        editor.putBoolean(getOldID("longConnection"), enable);
        editor.commit();
    }
    public boolean isLongConnectionEnable() {
        boolean result = prefs.getBoolean(getID("longConnection"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("longConnection"), false);
        }
        return result;
    }

    public void setActionClick(boolean enable) {
        editor.putBoolean(getID("ActionClick"), enable);
        editor.putBoolean(getOldID("ActionClick"), enable);
        editor.commit();
    }

    public boolean wasActionClick() {
        boolean result = prefs.getBoolean(getID("ActionClick"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("ActionClick"), false);
        }
        return result;
    }

    public void increaseEnterCount(int plus) {
        //Backup Old Count
        setOldEnterCount(getEnterCount());
        // Both puts re-read getEnterCount from prefs, which still shows the pre-increment value
        // because these puts are not yet committed. Example: count 3, plus 2 gives 5 under both
        // keys and 3 as the old count.
        editor.putInt(getID("EnterCount"), getEnterCount() + plus);
        editor.putInt(getOldID("EnterCount"), getEnterCount() + plus);
        editor.commit();
    }

    public void decreaseEnterCount(int minus) {
        //Backup Old Count
        setOldEnterCount(getEnterCount());
        // Clamped at zero: a count of 1 with minus 3 stores 0.
        int currentCount = getEnterCount() - minus;
        if(currentCount < 0) {
            currentCount = 0;
        }
        editor.putInt(getID("EnterCount"), currentCount);
        editor.putInt(getOldID("EnterCount"), currentCount);
        editor.commit();
    }

    public int getEnterCount() {
        int count = prefs.getInt(getID("EnterCount"), 0);
        if(count == 0) {
            count = prefs.getInt(getOldID("EnterCount"), 0);
        }
        return count;
    }

    public void setOldEnterCount(int countToSet) {
        editor.putInt(getID("OldEnterCount"), countToSet);
        editor.putInt(getOldID("OldEnterCount"), countToSet);
        editor.commit();
    }

    public void setSettingMode(boolean enable) {
        editor.putBoolean(getID("SettingMode"), enable);
        editor.putBoolean(getOldID("SettingMode"), enable);
        editor.commit();
    }

    public boolean wasSettingMode() {
        boolean result = prefs.getBoolean(getID("SettingMode"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("SettingMode"), false);
        }
        return result;
    }

    public void setBooleanForKey(String key, boolean value) {
        // The key is prefixed both ways, so passing "regMode" reads and writes the same entries as
        // setRegistrationMode and isRegistrationMode.
        editor.putBoolean(getID(key), value);
        editor.putBoolean(getOldID(key), value);
        editor.commit();
    }

    public boolean getBooleanForKey(String key) {
        boolean result = prefs.getBoolean(getID(key), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID(key), false);
        }
        return result;
    }

    public boolean isDoubleTabMode() {
        // No dedicated setter exists here; setBooleanForKey("doubleTab", ...) writes the same two
        // keys this method reads.
        boolean result = prefs.getBoolean(getID("doubleTab"), false);
        if(result == false) {
           result = prefs.getBoolean(getOldID("doubleTab"), false);
        }
        return result;
    }

    public void setBluetoothOn(boolean isOn) {
        editor.putBoolean(getID("bleOn"), isOn);
        editor.putBoolean(getOldID("bleOn"), isOn);
        editor.commit();
    }

    public boolean isBluetoothOn() {
        boolean result = prefs.getBoolean(getID("bleOn"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("bleOn"), false);
        }
        return result;
    }

    public void setGPSOn(boolean isOn) {
        editor.putBoolean(getID("gpsOn"), isOn);
        editor.putBoolean(getOldID("gpsOn"), isOn);
        editor.commit();
    }

    public void setFCMID(String id) {
        editor.putString(getID("fcmid"), id);
        editor.putString(getOldID("fcmid"), id);
        editor.commit();
    }

    public String getFCMID() {
        String id = prefs.getString(getID("fcmid"), "");
        if(id.isEmpty()) {
            id = prefs.getString(getOldID("fcmid"), "");
        }
        return id;
    }

    public void setDefaultLanguage(String lang) {
        editor.putString(getID("LastSavedLanguage"), lang);
        editor.putString(getOldID("LastSavedLanguage"), lang);
        editor.commit();
    }

    public String getLastSavedLanguage() {
        String lang = prefs.getString(getID("LastSavedLanguage"), "");
        if(lang.isEmpty()) {
            lang = prefs.getString(getOldID("LastSavedLanguage"), "");
        }
        return lang;
    }

    public void setLastRefreshTime(String time) {
        editor.putString(getID("lastRefreshTime"), time);
        editor.putString(getOldID("lastRefreshTime"), time);
        editor.commit();
    }

    public String getLastRefreshTime() {
        String time = prefs.getString(getID("lastRefreshTime"), null);
        if(time == null) {
            time = prefs.getString(getOldID("lastRefreshTime"), null);
        }
        return time;
    }

    public void setDFUStarted(boolean isStarted) {
        editor.putBoolean(getID("DFUStarted"), isStarted);
        editor.putBoolean(getOldID("DFUStarted"), isStarted);
        editor.commit();
    }

    public boolean isDFUStarted() {
        boolean result = prefs.getBoolean(getID("DFUStarted"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("DFUStarted"), false);
        }
        return result;
    }

    public void setPermissionRequested(boolean isTo) {
        editor.putBoolean(getID("PermissionRequested"), isTo);
        editor.putBoolean(getOldID("PermissionRequested"), isTo);
        editor.commit();
    }

    public boolean isPermissionRequested() {
        boolean result = prefs.getBoolean(getID("PermissionRequested"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("PermissionRequested"), false);
        }
        return result;
    }

    public void setTnCAgreed(boolean isTo) {
        editor.putBoolean(getID("TnCAgreed"), isTo);
        editor.putBoolean(getOldID("TnCAgreed"), isTo);
        editor.commit();
    }

    public boolean isTnCAgreed() {
        boolean result = prefs.getBoolean(getID("TnCAgreed"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("TnCAgreed"), false);
        }
        return result;
    }

    public void setUpdateAlertYes(boolean isTrue) {
        editor.putBoolean(getID("updateAlertYes"), isTrue);
        editor.putBoolean(getOldID("updateAlertYes"), isTrue);
        editor.commit();
    }

    public boolean isUpdateAlertYes() {
        boolean result = prefs.getBoolean(getID("updateAlertYes"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("updateAlertYes"), false);
        }
        return result;
    }

    public void setUpdateAlertShown(boolean isTrue) {
        editor.putBoolean(getID("UpdateAlertShown"), isTrue);
        editor.putBoolean(getOldID("UpdateAlertShown"), isTrue);
        editor.commit();
    }

    public boolean isUpdateAlertShown() {
        boolean result = prefs.getBoolean(getID("UpdateAlertShown"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("UpdateAlertShown"), false);
        }
        return result;
    }

    public void setFirstRunTime(long millies) {
        editor.putLong(getID("FirstRunTime"), millies);
        editor.putLong(getOldID("FirstRunTime"), millies);
        editor.commit();
    }

    public long getFirstRunTime() {
        // Zero, the default, triggers the old-key read, so a stored 0 under the new key lets a
        // nonzero old value win.
        long result = prefs.getLong(getID("FirstRunTime"), 0);
        if(result == 0) {
            result = prefs.getLong(getOldID("FirstRunTime"), 0);
        }
        return result;
    }

    public void setBrandSelected(boolean isSelected) {
        editor.putBoolean(getID("BrandSelected"), isSelected);
        editor.putBoolean(getOldID("BrandSelected"), isSelected);
        editor.commit();
    }

    public boolean isBrandSelected() {
        boolean result = prefs.getBoolean(getID("BrandSelected"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("BrandSelected"), false);
        }
        return result;
    }

    public void setSelectedBrand(ChinaBrandSelectActivity.BrandType type) {
        // Stores the int type field of the BrandType rather than the enum itself.
        editor.putInt(getID("SelectedBrand"), type.type);
        editor.putInt(getOldID("SelectedBrand"), type.type);
        editor.commit();
    }

    // Secure Key Management

    public void storeSK(SKData data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        // Saved under data.alias exactly as given, with neither prefix and only one copy, so getSK
        // must be called with the same alias string.
        editor.putString(data.alias, json);
        editor.commit();
    }

    public void clearAllSKForModule(String deviceName) {
        // Clears two alias forms: the name as given plus "SKr", and the name lowercased with
        // colons removed plus "SKr"; "AA:BB" gives "AA:BBSKr" and "aabbSKr". The entries are
        // overwritten with "" rather than removed.
        String key = deviceName + "SKr";
        editor.putString(key,"");
        String keyR = deviceName.toLowerCase().replace(":", "") + "SKr";
        editor.putString(keyR,"");
        editor.commit();
    }

    public SKData getSK(String key) {
        Gson gson = new Gson();
        // A missing or cleared entry yields "", which Gson.fromJson turns into null, so callers
        // get null rather than an empty SKData.
        String json = prefs.getString(key, "");
        return gson.fromJson(json, SKData.class);
    }

    /**
     * The key is the module MAC followed by "LastPublicKey" and then prefixed. Example: "AA:BB"
     * becomes "fenteno_china_AA:BBLastPublicKey".
     */
    public void setLastPublicKey(String moduleMacAddress, String publicKey) {
        editor.putString(getID(moduleMacAddress + "LastPublicKey"), publicKey);
        editor.putString(getOldID(moduleMacAddress + "LastPublicKey"), publicKey);
        editor.commit();
    }

    public String getLastPublicKey(String moduleMacAddress) {
        // An empty result under the new key, stored or defaulted, sends the read to the old key
        // for the same MAC.
        String pk = prefs.getString(getID(moduleMacAddress + "LastPublicKey"), "");
        if(pk.isEmpty()) {
            pk = prefs.getString(getOldID(moduleMacAddress + "LastPublicKey"), "");
        }
        return pk;
    }


    public void storeGeneralPurposeSKData(SKData data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        // Stores exactly as storeSK does: JSON under the unprefixed alias, one copy, read back
        // through getSK.
        editor.putString(data.alias, json);
        editor.commit();
    }

    public void setDefaultSKDone(boolean done) {
        editor.putBoolean(getID("DefaultSKDone"), done);
        editor.putBoolean(getOldID("DefaultSKDone"), done);
        editor.commit();
    }

    public boolean isDefaultSKDone() {
        boolean result = prefs.getBoolean(getID("DefaultSKDone"), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("DefaultSKDone"), false);
        }
        return result;
    }

    public void setDefaultSKUsing(boolean isUse, String macAddress) {
        // The flag is kept per MAC address by appending it to the key, e.g.
        // "DefaultSKUsing_AA:BB".
        editor.putBoolean(getID("DefaultSKUsing_" + macAddress), isUse);
        editor.putBoolean(getOldID("DefaultSKUsing_" + macAddress), isUse);
        editor.commit();
    }

    public boolean isDefaultSK(String mac) {
        // The mac string must match the one given to setDefaultSKUsing character for character,
        // because it is part of the key.
        boolean result = prefs.getBoolean(getID("DefaultSKUsing_" + mac), false);
        if(result == false) {
            result = prefs.getBoolean(getOldID("DefaultSKUsing_" + mac), false);
        }
        return result;
    }

    public void setBridgeVersionForModule(String macAddr, int version) {
        // The MAC is appended to the key, so each module keeps its own version.
        editor.putInt(getID("BridgeVersionForModule_" + macAddr), version);
        editor.putInt(getOldID("BridgeVersionForModule_" + macAddr), version);
        editor.commit();
    }

    public int getBridgeVersionForModule(String macAddr) {
        int version = prefs.getInt(getID("BridgeVersionForModule_" + macAddr), 0);
        // A version of 0, stored or defaulted, falls back to the old key; the result is 0 when
        // neither key holds another value.
        if(version == 0) {
            version = prefs.getInt(getOldID("BridgeVersionForModule_" + macAddr), 0);
        }
        return version;
    }

    public void setModuleVersionBeforeFOTA(String module, String version) {
        editor.putString(getID("ModuleVersionBeforeFOTA_" + module), version);
        editor.putString(getOldID("ModuleVersionBeforeFOTA_" + module), version);
        editor.commit();
    }

    public String getModuleVersionBeforeFOTA(String module) {
        // The default "0" is not empty, so an absent new key returns "0" without consulting the
        // old key.
        String version = prefs.getString(getID("ModuleVersionBeforeFOTA_" + module), "0");
        // The old key is read only when the new key holds "" or "22" (compared ignoring case); its
        // value, or "0" if absent, is then returned.
        if(version.isEmpty() || version.equalsIgnoreCase(("22"))) {
            version = prefs.getString(getOldID("ModuleVersionBeforeFOTA_" + module), "0");
        }
        return version;
    }

    public void setBaiduPushChannelID(String id) {
        editor.putString(getID("baiduChannelID"), id);
        editor.putString(getOldID("baiduChannelID"), id);
        editor.commit();
    }

    public String getBaiduPushChannelID() {
        // Empty string is the default and the fallback trigger, so an empty new-key value defers
        // to the old key.
        String id = prefs.getString(getID("baiduChannelID"), "");
        if(id.isEmpty()) {
            id = prefs.getString(getOldID("baiduChannelID"), "");
        }
        return id;
    }
}
