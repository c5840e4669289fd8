package com.alneza.blen.utils.server;

import com.alneza.blen.Define;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.ILog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the offline push server and the bridge server. ServerUtils runs them in
 * an AsyncTask's background thread.
 */
public class RequestManager {

    private static final int TIMEOUT = 30000;

    /**
     * Posts the form to url and returns the reply as a JSON object, or null on any failure.
     */
    public static JsonObject postAndGetJSONResult(String url, ArrayList<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            connection = openConnection(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            writeBody(connection, form.toString());

            return JsonParser.parseString(readBody(connection)).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends api's request with jsonObject as body (none when null). Any HTTP status gives a
     * response; a body that is not a JSON object leaves its jsonObject null.
     */
    public static HuraResponseObject requestHuraServer(HuraServerAPI api, JSONObject jsonObject, KeyModel keyModel) throws IOException {
        String baseUrl = Define.TEST_SERVER_MODE ? ServerUtils.TEST_BRIDGE_SERVER : ServerUtils.BRIDGE_SERVER;
        HttpURLConnection connection = openConnection(baseUrl + api.path);
        try {
            connection.setRequestMethod(api.method);
            connection.setRequestProperty("Accept", "application/json");
            if (jsonObject != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                writeBody(connection, jsonObject.toString());
            }

            HuraResponseObject response = new HuraResponseObject();
            response.api = api;
            response.keyModel = keyModel;
            response.responseCode = connection.getResponseCode();
            String body = readBody(connection);
            ILog.d(api.name() + " : " + response.responseCode);
            try {
                response.jsonObject = new JSONObject(body);
            } catch (JSONException e) {
                ILog.d(api.name() + " : no JSON object in reply");
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The system property "blen.server" (e.g. "http://127.0.0.1:8080") replaces the scheme, host
     * and port of every server URL, to point the app at a local server.
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
        String server = System.getProperty("blen.server");
        if (server != null) {
            url = server + new URL(url).getFile();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static void writeBody(HttpURLConnection connection, String body) throws IOException {
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The error stream holds the body of a 4xx/5xx reply; it is null when there is none.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) return "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
