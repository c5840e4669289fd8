/*
 * Holds the bridge API base and offline-service endpoints, and exposes the push mode only through
 * a getter that returns a fixed value.
 */
package com.elvimex.helper;

public class ServerUtilsHelper{

        public static final String BRIDGE_SERVER = "https://app.lockservice.example:18443/api/";

        public static final String OFFLINE_URL = "https://app.lockservice.example:10808/off-service/JsonApi.action";
        private static final String PUSH_MODE = "2";

        public static String getPushMode() {
        return PUSH_MODE;
        }

}
