/*
 * Keeps the app's bridge and server-login state as key–value preferences through SMManager, and
 * holds constants and small helpers for server requests. Every stored value sits under a key built
 * by getID, which adds the "bleN_" prefix, so a setter and a getter agree only when both go
 * through it. Setters put a value and then commit; getters fall back to "" or false when nothing
 * is stored. The other helpers derive request fields from the release build and the device locale:
 * the product ID, a module version from a two-character string, the extra-info string and two
 * language codes.
 */
package com.alneza.blen.utils.server;

import com.alneza.blen.Define;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.quavirex.nprotocol.HexInt;

import java.util.Locale;

public class BridgeUtil {

    /**
     * Bridge registration stages; value is the integer that getBridgeRegType maps back from.
     */
    public enum BridgeRegType {
        BridgeRegTypeNone(0),
        BridgeRegTypeOwnerOngoing(1),
        BridgeRegTypeOwnerDone(2),
        BridgeRegTypeNormalGet(3),
        BridgeRegTypeNormalDone(4);

        public int value;

        BridgeRegType(int newValue) {
            value = newValue;
        }

        /**
         * Maps 1 to 4 to their stages. Zero and any other number, such as 7 or -1, give
         * BridgeRegTypeNone instead of throwing.
         */
        public static BridgeRegType getBridgeRegType(int value) {
            switch (value) {
                case 1: {
                    return BridgeRegTypeOwnerOngoing;
                }

                case 2: {
                    return BridgeRegTypeOwnerDone;
                }

                case 3: {
                    return BridgeRegTypeNormalGet;
                }

                case 4: {
                    return BridgeRegTypeNormalDone;
                }

                case 0:
                default: {
                    return BridgeRegTypeNone;
                }
            }
        }
    }

    /**
     * These are raw preference keys, stored only after getID adds the prefix, so BRIDGE_CONNECTED
     * is saved as "bleN_BRIDGE_CONNECTED".
     */
    public static final String BRIDGE_MODE_ENABLE = "BRIDGE_MODE_ENABLE";
    public static final String BRIDGE_CONNECTED = "BRIDGE_CONNECTED";

    public static final String BRIDGE_UPDATE_INTENT = "BRIDGE_UPDATE_INTENT";

    public static final String SERVER_LOGIN = "SERVER_LOGIN";
    public static final String SERVER_LOGIN_ID = "SERVER_LOGIN_ID";
    public static final String SERVER_EMAIL_ID = "SERVER_EMAIL_ID";
    public static final String SERVER_SSO_TOKEN = "SERVER_SSO_TOKEN";
    public static final String SERVER_USER_NAME = "SERVER_USER_NAME";
    public static final String SERVER_SSO_REFRESH_TOKEN = "SERVER_SSO_REFRESH_TOKEN";
    public static final String SERVER_LOGIN_PROVIDER_ID = "SERVER_LOGIN_PROVIDER_ID";
    public static final String SERVER_LOGIN_PROVIDER_URL = "SERVER_LOGIN_PROVIDER_URL";

    //Product ID
    public static final String PRODUCT_ID_KOREAN = "FFFFFFFF0001_BD";
    /**
     * getModelName picks among these by release product; it never returns the traditional Chinese
     * or Japanese ID.
     */
    public static final String PRODUCT_ID_ENGLISH = "FFFFFFFF0002_BD";
    public static final String PRODUCT_ID_CHINESE_SIMPLIFIED = "FFFFFFFF0003_BD";
    public static final String PRODUCT_ID_CHINESE_TRADITIONAL = "FFFFFFFF0006_BD";
    public static final String PRODUCT_ID_JAPANESE = "FFFFFFFF000A_BD";

    public static final String SERVER_APP_ID = "com.alneza.smartliving";

    /**
     * Suffix that getExtraInfo appends after the module's unique key.
     */
    public static final String EXTRA_INFO_EXTRA_BYTE = "FFFF";
    public static final String CHECK_FLAG_NORMAL = "0000";
    public static final String CHECK_FLAG_REGISTRATION = "0001";
    public static final String CHECK_FLAG_OPERATION = "0002";
    public static final String CHECK_VALUE_OUT_OF_AREA = "0001";
    public static final String CHECK_VALUE_SERVER_CONNECTION_ERROR = "0002";
    public static final String CHECK_VALUE_LOCK_NOT_FOUND = "0004";

    /**
     * getModelName returns this for any release product other than the three it names, so those
     * builds report the Korean ID.
     */
    public static final String DEFAULT_PRODUCT_ID = PRODUCT_ID_KOREAN;
    public static final int BRIDGE_MODULE_CONNECTION_TIMEOUT_EXTEND = 60;

    public static final int BRIDGE_CONNECTION_CHECK_TIMER = 12;

    public static final int BRIDGE_REG_TIMEOUT = 150;
    public static final int SERVER_INITIAL_TIME = 3;
    public static final int TRACE_PAGE_SIZE = 300;

    public static final int BRIDGE_MIN_VERSION = 34;

    /**
     * Like every setter here, puts the value under getID(key) and commits right away instead of
     * batching several puts into one commit.
     */
    public static void setServerLogin(boolean value) {
        SMManager.getInstance().editor.putBoolean(BridgeUtil.getID(SERVER_LOGIN), value);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerLoginID(String value) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_LOGIN_ID), value);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerEmailID(String value) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_EMAIL_ID), value);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerSSOToken(String token) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_SSO_TOKEN), token);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerUserName(String name) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_USER_NAME), name);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerSSORefreshToken(String token) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_SSO_REFRESH_TOKEN), token);
        SMManager.getInstance().editor.commit();
    }

    public static void setServerLoginProviderID(String id) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_LOGIN_PROVIDER_ID), id);
        SMManager.getInstance().editor.commit();
    }

    /**
     * Stored under a literal key, not a constant, so getLastoginProviderID must use the same
     * "last_login_provider" string.
     */
    public static void setLastLoginProviderID(String id) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID("last_login_provider"), id);
        SMManager.getInstance().editor.commit();
    }

    /**
     * Gives "" when no provider has been saved.
     */
    public static String getLastoginProviderID() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID("last_login_provider"), "");
    }

    public static void setServerLoginProviderURL(String url) {
        SMManager.getInstance().editor.putString(BridgeUtil.getID(SERVER_LOGIN_PROVIDER_URL), url);
        SMManager.getInstance().editor.commit();
    }

    //Bridge work mode
    public static void setBridgeConnected(boolean connect) {
        SMManager.getInstance().editor.putBoolean(BridgeUtil.getID(BRIDGE_CONNECTED), connect);
        SMManager.getInstance().editor.commit();
    }

    public static void setBridgeModeEnable(boolean enable) {
        SMManager.getInstance().editor.putBoolean(BridgeUtil.getID(BRIDGE_MODE_ENABLE), enable);
        SMManager.getInstance().editor.commit();
    }

    /**
     * The getters return false or "" for a key that was never written, so an unset login reads as
     * logged out.
     */
    public static boolean isServerLogin() {
        return SMManager.getInstance().prefs.getBoolean(BridgeUtil.getID(SERVER_LOGIN), false);
    }

    public static String getServerLoginID() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_LOGIN_ID), "");
    }

    public static String getServerEmailID() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_EMAIL_ID), "");
    }

    public static String getServerSSOToken() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_SSO_TOKEN), "");
    }

    public static String getServerUserName() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_USER_NAME), "");
    }

    public static String getServerSSORefreshToken() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_SSO_REFRESH_TOKEN), "");
    }

    public static String getServerLoginProviderID() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_LOGIN_PROVIDER_ID), "");
    }

    public static String getServerLoginProviderURL() {
        return SMManager.getInstance().prefs.getString(BridgeUtil.getID(SERVER_LOGIN_PROVIDER_URL), "");
    }

    /**
     * Plain concatenation: a moduleUniqueKey of "0A1B2C" gives "0A1B2CFFFF".
     */
    public static String getExtraInfo(KeyModel keyModel) {
        return String.format("%s%s", keyModel.moduleUniqueKey, EXTRA_INFO_EXTRA_BYTE);
    }

    public static boolean isBridgeConnected() {
        return SMManager.getInstance().prefs.getBoolean(BridgeUtil.getID(BRIDGE_CONNECTED), false);
    }

    public static boolean isBridgeModeEnable() {
        return SMManager.getInstance().prefs.getBoolean(BridgeUtil.getID(BRIDGE_MODE_ENABLE), false);
    }

    /**
     * True only when both the login ID and the SSO token are non-empty; the stored refresh token
     * plays no part in the result.
     */
    public static boolean isUserRegistered() {
        String refreshToken = getServerSSORefreshToken();
        // only log whether a token is stored, never the token itself
        ILog.d("SSO : " + (refreshToken != null && refreshToken.length() > 0 ? "set" : "empty"));
        ILog.d("Login ID : " + getServerLoginID());
        if (getServerLoginID() != null && getServerLoginID().length() > 0 && getServerSSOToken() != null && getServerSSOToken().length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * ELVIMEX, YALE and YALE_CHINA each map to their own product ID, and any other release gets
     * DEFAULT_PRODUCT_ID.
     */
    public static String getModelName() {
        if (Define.RELEASE_PRODUCT == Define.ReleaseProduct.ELVIMEX) {
            return PRODUCT_ID_KOREAN;
        } else if (Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE) {
            return PRODUCT_ID_ENGLISH;
        } else if (Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE_CHINA) {
            return PRODUCT_ID_CHINESE_SIMPLIFIED;
        }

        return DEFAULT_PRODUCT_ID;
    }

    /**
     * Every preference key in this class passes through here. Changing the prefix makes all
     * previously stored values unreachable through these getters.
     */
    private static String getID(String key) {
        return "bleN_" + key;
    }

    /**
     * Stored under "bleN_NEW_PACK"; isUsingNewPack reads false until this is first called.
     */
    public static void setUsingNewPack(boolean isUsingNewPack) {
        SMManager.getInstance().editor.putBoolean(BridgeUtil.getID("NEW_PACK"), isUsingNewPack);
        SMManager.getInstance().editor.commit();
    }

    public static boolean isUsingNewPack() {
        return SMManager.getInstance().prefs.getBoolean(BridgeUtil.getID("NEW_PACK"), false);
    }

    /**
     * Returns 0 for anything that is not exactly two characters long or that contains "V1".
     * Otherwise the two characters go to HexInt and its intVal is the version. For example, "123"
     * gives 0 because of its length.
     */
    public static int getModuleVersion(String versionHexString) {
        // Taken together, these length tests reject every length except 2.
        if (versionHexString == null || versionHexString.length() == 0 || versionHexString.length() > 2 || versionHexString.length() < 2) {
            return 0;
        }

        // This runs after the length test, so only the exact string "V1" reaches this branch.
        if (versionHexString.contains("V1")) {
            return 0;
        }

        return HexInt.initHexIntFromHexString(versionHexString).intVal;
    }

    /**
     * Korean, Japanese and Chinese language codes pass through, Traditional Chinese gains "-Hant",
     * and everything else becomes "en". For example, a default locale zh_TW_#Hant has language
     * "zh" and a toString containing "Hant", giving "zh-Hant"; fr_FR gives "en".
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (language.contains("ko") || language.contains("ja") || language.contains("jpn") || language.contains("zh")) {
            // The script shows up only in Locale.toString, as in "zh_TW_#Hant", not in
            // getLanguage, so the full string is searched.
            if (language.contains("zh") && Locale.getDefault().toString().contains("Hant")) {
                language = language + "-Hant";
            }
        } else {
            language = "en";
        }

        return language;
    }

    /**
     * The result depends on the release. YALE_CHINA builds keep zh (with -Hant when present) and
     * ja, and send en otherwise. Other builds keep zh without -Hant and ko, and send en otherwise.
     * So a Japanese device outside YALE_CHINA gets "en", and so does a Korean device inside it.
     */
    public static String getLanguageCodeForServerPush() {
        String language = Locale.getDefault().getLanguage();
        if (Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE_CHINA) {
            if (language.contains("zh")) {
                language = "zh";
                if (Locale.getDefault().toString().contains("Hant")) {
                    language += "-Hant";
                }
            } else if (language.contains("ja") || language.contains("jpn")) {
                language = "ja";
            } else {
                language = "en";
            }
        } else if (language.contains("zh")) {
            language = "zh";
        } else if (language.contains("ko")) {
            language = "ko";
        } else {
            language = "en";
        }

        return language;
    }
}
