/*
 * Compile-time build settings for one release flavour of the app, all exposed as static members
 * for other classes to read. They cover feature switches, firmware version thresholds, store and
 * agreement addresses, the bundled DFU firmware package and the product identity. Most are final
 * constants, but the three agreement strings are mutable statics.
 */
package com.elvimex.helper;

import com.alneza.blen.Define;
import com.alneza.blen.R;

public class DefineHelper{

        public static final String DUMMY_LATITUDE = "37.482857";
        public static final String DUMMY_LONGITUDE = "126.878739";

        public static final boolean FORCE_FOTA = false;

        public static final boolean SHOULD_SHOW_TNC = false;

        public static final boolean SECURITY_MODE = true;
        public static final boolean ALNEZA_ENCRYPTION_MODE = false;

        public static final boolean SMART_LIVING_2_1 = false;

        /* True if need to update firmware of bridge after bridge registration */
        public static final boolean NEED_FIRMWARE_UPDATE_AFTER_BRIDGE_REGISTRATION = true;

        /* True if need to support firmware update in key edit  */
        public static final boolean NEED_FIRMWARE_UPDATE_ON_KEY_EDIT = true;

        public static final int MIN_SECURE_VERSION = 24;
        public static final int MIN_VERSION_TO_FORCE_UPDATE = 25;
        public static final int NEW_TARGET_VERSION = 28;

        public static final String SMART_LIVING_3_BRIDGE_VERSION = "";

        public static final String BUILD_NUMBER = "1.0.1";

        public static final boolean OLD_BRIDGE_SUPPORT = true;

        public static final String PLAY_STORE_URL ="https://shouji.baidu.com/software/25553462.html";
        public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

        /**
         * One declaration sets two final flags, and both are true.
         */
        public static final boolean SUPPORT_OLD_BRIDGE = true, SUPPORT_DFU = true;

        /**
         * Kept in step with getDfuFirmwarePkgReesourceId: this file name and the raw resource that
         * method returns share the same base name, so replacing the bundled firmware means
         * changing both.
         */
        public static final String DFU_FIRMWARE_PKG_NAME = "module_fw_2_8_20191226.zip";
        public static int getDfuFirmwarePkgReesourceId() {
            return R.raw.module_fw_2_8_20191226;
        }

        public static final Define.ReleaseProduct RELEASE_PRODUCT = Define.ReleaseProduct.YALE_CHINA;
        public static final Define.ReleaseProductName RELEASE_PRODUCT_NAME = Define.ReleaseProductName.FenteNo;
        public static final String PACKAGE_NAME = "com.fenteno.china";

    /*AGREEMENTS*/
        public static String AGREEMENT_BASE_URL = "https://www.doorlock.example/ko/site/doorlock/etc/smart/";
        /**
         * Suffixes for the terms and privacy pages; they are not final, so they can be reassigned
         * at run time.
         */
        public static String AGREEMENT_TYPE_TERM = "/terms";
        public static String AGREEMENT_TYPE_PRIVACY = "/privacy";
}
