/*
 * Drives the server layer against a real HTTP server bound to a free local port. ServerUtils is
 * pointed at that server through the blen.server system property. The handler records each request
 * as method, path and body, and returns a canned reply chosen by path. The callback collects every
 * outcome into results in arrival order. Because callbacks are posted to the main looper, each
 * test calls awaitResults after a request, which pumps the looper until the expected count
 * arrives. The tests then check the results and the recorded requests.
 */
package com.alneza.blen.utils.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alneza.blen.BLENApplication;
import com.alneza.blen.database.KeyModel;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ServerUtils → RequestManager → ServerCallback against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /**
     * Requests are recorded on the server's handler thread while the test thread reads them, hence
     * the synchronized list.
     */
    private HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object> results = new ArrayList<>();

    /**
     * Each callback kind appends to the same list, so a test can check both which kind arrived and
     * its order. Failures are stored as a "fail code" string.
     */
    private final ServerCallback callback = new ServerCallback() {
        @Override
        public void handleServerRequestCompleted(JsonObject result) {
            results.add(result);
        }

        @Override
        public void handleHuraRequestCompleted(HuraResponseObject response) {
            results.add(response);
        }

        @Override
        public void handleServerRequestFail(int code) {
            results.add("fail " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A GET has an empty body, which leaves the trailing space seen in the first expected
            // request string.
            received.add(exchange.getRequestMethod() + " " + path + " " + read(exchange.getRequestBody()));
            // Every path other than the two below gets status 200 with {"code":1}, which the
            // offline form test reads back.
            int status = 200;
            String reply = "{\"code\":1}";
            if (path.equals("/api/auth/providers")) {
                reply = "{\"providers\":[{\"provider\":\"weibo\",\"link\":\"http://127.0.0.1/w\"}]}";
            } else if (path.equals("/api/devices/share")) {
                // The share path answers 404 with a JSON reason, to show that an error status
                // still arrives with its body.
                status = 404;
                reply = "{\"reason\":\"DEVICE NOT FOUND\"}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact byte count of the UTF-8 reply.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The property must be set before any request is made, because the recorded paths below
        // show requests reaching this server.
        System.setProperty("blen.server", "http://127.0.0.1:" + server.getAddress().getPort());

        BLENApplication app = (BLENApplication) RuntimeEnvironment.getApplication();
        BLENApplication.setApp(app);
        // The application singleton and a current activity are set before the tests run. The
        // activity comes from Robolectric's controller after setup().
        app.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Clearing the property keeps other tests from using this test's server, and stop(0)
        // closes it without waiting.
        System.clearProperty("blen.server");
        server.stop(0);
    }

    @Test
    public void bridgeRepliesReachCallbackWithStatusAndJson() throws Exception {
        ServerUtils.sendDataToHuraServer(HuraServerAPI.API_1_GET_PROVIDER_URLS, null, callback, null);
        // Waiting after each call keeps results in the same order as the calls.
        awaitResults(1);
        KeyModel key = new KeyModel();
        ServerUtils.sendDataToHuraServer(HuraServerAPI.API_8_SHARE_DELETE_BY_USER,
                new JSONObject("{\"share_device\":{\"device_id\":\"D1\"}}"), callback, key);
        awaitResults(2);

        HuraResponseObject ok = (HuraResponseObject) results.get(0);
        assertSame(HuraServerAPI.API_1_GET_PROVIDER_URLS, ok.api);
        assertEquals(200, ok.responseCode);
        assertEquals("weibo", ok.jsonObject.getJSONArray("providers").getJSONObject(0).getString("provider"));

        HuraResponseObject notFound = (HuraResponseObject) results.get(1);
        assertSame(HuraServerAPI.API_8_SHARE_DELETE_BY_USER, notFound.api);
        assertSame(key, notFound.keyModel);
        // A 404 still goes to handleHuraRequestCompleted with its status and parsed JSON, not to
        // handleServerRequestFail.
        assertEquals(404, notFound.responseCode);
        assertEquals("DEVICE NOT FOUND", notFound.jsonObject.getString("reason"));

        assertEquals("GET /api/auth/providers ", received.get(0));
        // The share delete is sent as a DELETE whose body is the JSON object as given.
        assertEquals("DELETE /api/devices/share {\"share_device\":{\"device_id\":\"D1\"}}", received.get(1));
    }

    @Test
    public void offlineFormPostReachesCallback() throws Exception {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mode", "3008"));
        params.add(new BasicNameValuePair("blenPhoneAddr", "AA:BB"));
        ServerUtils.requestServer(params, callback);
        awaitResults(1);

        assertEquals(1, ((JsonObject) results.get(0)).get("code").getAsInt());
        // The parameters are sent form-encoded in list order, with the colon escaped as %3A.
        assertEquals("POST /off-service/JsonApi.action mode=3008&blenPhoneAddr=AA%3ABB", received.get(0));
    }

    /** Bridge data goes out AES-256 encrypted under the IV the decrypt side uses; a failed encryption sends nothing. */
    @Test
    public void bridgeAes256() {
        // 64 hex characters make a 32-byte key, as AES-256 needs.
        String key = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F";
        String cipher = BridgeJsonParser.encryptAES256("0102030405", key);
        assertNotEquals("0102030405", cipher);
        assertEquals("0102030405", BridgeJsonParser.decryptAES256(cipher, key));
        // A 2-byte key cannot encrypt, and the method returns null instead of throwing.
        assertNull(BridgeJsonParser.encryptAES256("0102030405", "0A0B"));
    }

    /** The request runs on an AsyncTask thread; its callback is posted to the main looper. */
    private void awaitResults(int count) throws InterruptedException {
        // The wait gives up after ten seconds. Each 10 ms pass idles the main looper so posted
        // callbacks run. The final assertion catches both a timeout and any extra results.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    private static String read(InputStream in) throws java.io.IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
