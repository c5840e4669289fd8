/*
 * Carries a server reply for one API call: the status code, the JSON body, any exception, and the
 * KeyModel involved.
 */
package com.alneza.blen.utils.server;

import com.alneza.blen.database.KeyModel;

import org.json.JSONException;
import org.json.JSONObject;

public class HuraResponseObject {

    public HuraServerAPI api;

    public int responseCode;
    public JSONObject jsonObject;

    public Exception exception;

    public KeyModel keyModel;

    /**
     * Pretty-prints the body with a three-space indent, shows "NULL JSON" when there is no body,
     * and falls back to compact JSON if indenting throws.
     */
    @Override
    public String toString() {

        try {
            return "HuraResponseObject{" + "\napi=" + api.name() +
                    ",\nresponseCode=" + responseCode +
                    ",\njsonObject=" + (jsonObject == null ? "NULL JSON" : jsonObject.toString(3)) +
                    '}';
        } catch (JSONException e) {
            return "HuraResponseObject{" + "\napi=" + api.name() +
                    ",\nresponseCode=" + responseCode +
                    ",\njsonObject=" + jsonObject.toString() +
                    '}';
        }

    }
}
