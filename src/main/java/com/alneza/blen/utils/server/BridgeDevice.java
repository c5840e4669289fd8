/*
 * Turns the server's device-list JSON into BridgeDevice records, one for each entry of the
 * "devices" array.
 */
package com.alneza.blen.utils.server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeDevice {
    public String systemID;
    public String deviceID;
    public boolean pushEnabled;
    public boolean isOwner;

    /**
     * Returns null when the object is null, when the "devices" key is absent (org.json's get
     * throws and the catch handles it), or when any entry lacks a field, so one bad entry drops
     * the whole list. An empty array gives an empty list.
     */
    public static ArrayList<BridgeDevice> makeBridgeDevices(JSONObject jsonObject)  {
        try {
            if (jsonObject == null || jsonObject.get("devices") == null) {
                return null;
            }

            ArrayList<BridgeDevice> devices = new ArrayList<BridgeDevice>();
            JSONArray bridgeDevices = jsonObject.getJSONArray("devices");
            for (int i = 0; i < bridgeDevices.length(); i++) {
                JSONObject device = bridgeDevices.getJSONObject(i);
                BridgeDevice bridgeDevice = new BridgeDevice();
                bridgeDevice.deviceID = device.getString("device_id");
                bridgeDevice.systemID = device.getString("system_id");
                // The server reports sharing, so ownership is its negation: is_shared false makes
                // isOwner true.
                bridgeDevice.isOwner = !device.getBoolean("is_shared");
                bridgeDevice.pushEnabled = device.getJSONObject("user_profile").getBoolean("push_alarm");
                devices.add(bridgeDevice);
            }

            return devices;
        } catch (Exception e) {
            return null;
        }
    }
}
