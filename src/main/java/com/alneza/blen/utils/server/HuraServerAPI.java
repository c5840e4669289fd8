/*
 * Each constant pairs an HTTP verb with a relative path: RequestManager.requestHuraServer passes
 * method to setRequestMethod, appends path to the test or production base URL, logs the reply
 * under the constant's name, and stores the constant in the HuraResponseObject so the callback can
 * tell which call the reply answers.
 */
package com.alneza.blen.utils.server;

/**
 * The bridge server's API: HTTP method and path below the bridge server's base URL.
 * Every request except API_1 carries a JSON body.
 */
public enum HuraServerAPI {
    API_1_GET_PROVIDER_URLS("GET", "auth/providers"),
    API_2_LOGIN("POST", "auth/login"),
    API_3_LOGOUT("POST", "auth/logout"),
    API_4_CMD_OPERATION("POST", "devices/operation"),
    API_5_BRIDGE_REGISTRATION("POST", "devices/registration"),
    API_6_BRIDGE_REGISTRATION_STATUS("POST", "devices/registration/status"),
    API_7_SHARE_BRIDGE_BY_USER("POST", "devices/share"),
    /**
     * This has the same path as API_7, so the two requests differ only in their method.
     */
    API_8_SHARE_DELETE_BY_USER("DELETE", "devices/share"),
    API_10_DELETE_BRIDGE("DELETE", "devices"),
    API_11_DELETE_BRIDGE_BY_OPERATION("POST", "devices/operation/delete"),
    API_12_BRIDGE_BLE_CONNECTION_STATUS("POST", "devices/operation/connection-status"),
    API_13_SET_BRIDGE_CONNECTION_TIMEOUT("POST", "devices/operation/connection-timeout"),
    API_14_DEVICE_LOG("POST", "devices/log"),
    API_15_ALARM_RECEIVING("PUT", "devices/alarm"),
    API_16_REFRESH_TOKEN("POST", "auth/refresh"),
    API_18_GET_DEVICE_LIST("POST", "devices/list"),
    API_19_GET_BLE_SENSITIVITY("POST", "devices/operation/ble-sensitivity"),
    API_20_FIRMWARE_GET("POST", "devices/firmware"),
    API_21_FIRMWARE_UPDATE("POST", "devices/firmware/update"),
    API_22_PUT_DEVICE_PROFILE("PUT", "devices/profile"),
    API_23_GET_BRIDGE_FIRMWARE_VERSION_DIRECTLY("POST", "devices/operation/firmware-version"),
    API_24_FIRMWARE_LATEST("POST", "devices/firmware/latest"),
    API_25_REGISTER_OAUTH_URLS("POST", "auth/oauth"),
    API_26_ACCOUNT_SESSION_CLEAR("DELETE", "auth/session");

    public final String method;
    /**
     * RequestManager appends this to the base URL with no separator added, so the path has no
     * leading slash and the base URL has to end in one.
     */
    public final String path;

    HuraServerAPI(String method, String path) {
        this.method = method;
        this.path = path;
    }
}
