package com.alneza.blen.stubs.server;

import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.Sources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the two servers the app talks to, which can't be had here, on one local HTTP
 * server (127.0.0.1, a free port; install() points the app at it through "blen.server"):
 * - the bridge cloud ("Hura") server, JSON at /api/... (paths and methods of HuraServerAPI). It
 *   keeps accounts and their sessions, the bridges (owner, sharers with their push flag and
 *   profile name, firmware version, device log) in memory and answers each API from that state:
 *   200 with the fields the app reads, 401 with a "reason", 404 for an unknown bridge or share,
 *   409 for a bridge registered twice, 607 when the bridge (or, for a lock command, its lock)
 *   can't be reached. The lock commands (API_4, API_11) go to the lock through the bridge's
 *   LockLink and the lock's reply frame comes back (a delete the lock does not acknowledge gives
 *   500); API_12 (whether the bridge reaches its lock), API_13, API_19 (its signal from the lock)
 *   and API_23 (its firmware) are answered from the bridge's own state.
 * - the offline push server, form posts to /off-service/JsonApi.action ("mode" 3001 ... 3009): it
 *   keeps a registration per phone and module (push id, language, accept-push, IoT mode), the
 *   phones seen at start and the pushes sent, and answers {"code":1}, or {"code":0} for a request
 *   it can't apply.
 * The bridge itself (a Wi-Fi module beside the lock) is part of this stand-in: a Bridge joins the
 * server with the token the owner's registration got (bridgeJoins, called by the lock stand-in
 * once its bridge is provisioned) and then talks to its lock.
 */
public final class ServerStandIn {

    /** The bridge's link to its lock: takes a lock frame (hex) and gives the lock's reply frame. */
    public interface LockLink {
        String reply(String frameHex);
    }

    public static final String WEB_PROVIDER = "weibo";
    public static final String WECHAT_PROVIDER = "weixin";

    private static ServerStandIn instance;

    private final HttpServer http;
    public final String address;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<String, String> oauthCodes = new LinkedHashMap<>();
    public final Map<String, Bridge> bridges = new LinkedHashMap<>();
    public int latestBridgeFirmware = 10029;

    /** Offline push server: registrations by phone + " " + module, phones seen, pushes sent. */
    public final Map<String, Map<String, String>> registrations = new LinkedHashMap<>();
    public final List<String> phonesSeen = new ArrayList<>();
    public final List<Map<String, String>> pushesSent = new ArrayList<>();
    public final List<String> modulesWithPush = new ArrayList<>();

    public static final class Account {
        public final String id, name, email;
        public String terminal, fcmToken, language;

        Account(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    public static final class Session {
        public final String userId;
        public boolean revoked;

        Session(String userId) {
            this.userId = userId;
        }
    }

    public static final class Bridge {
        public final String deviceId, moduleAddr;
        public String ownerId, token, extraInfo;
        public boolean registered;
        public int firmware = 10027;
        public int rssi = 180;
        public String connectionTimeout;
        /** The bridge's link to its lock; null while the bridge is off line. */
        public LockLink lock;
        /** Whether the bridge reaches its lock over BLE. */
        public boolean lockInReach = true;
        /** userId of each user of the bridge (the owner first) and that user's push flag. */
        public final Map<String, Boolean> pushAlarm = new LinkedHashMap<>();
        public final Map<String, String> terminals = new LinkedHashMap<>();
        public final Map<String, String> displayNames = new LinkedHashMap<>();
        /** The trace frames (B6) the bridge has uploaded, each with its time "yyyy-MM-dd HH:mm:ss". */
        public final List<String[]> history = new ArrayList<>();

        Bridge(String deviceId) {
            this.deviceId = deviceId;
            this.moduleAddr = deviceId.substring(deviceId.lastIndexOf('-') + 1);
        }

        /**
         * The bridge uploads a report of its lock (a trace record: event, status, operation mode,
         * ...) to the server's device log, as a trace frame (B6) stamped with its own time.
         */
        public void upload(String traceRecord) {
            Date now = new Date();
            int n = history.size() + 1;
            String frame = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._74_ALNEZA_EVENT,
                    Sources._B1_SOURCE_MODULE_ACK, n, "B6" + String.format("00%04X%02X", n, n)
                            + traceRecord.substring(0, 8) + new SimpleDateFormat("yyMMddHHmmss").format(now)).toString();
            history.add(new String[]{frame, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)});
        }
    }

    private ServerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        address = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Starts the servers once, empties their state and points the app at them. Also installs the
     * WeChat app, the host of WeChat login.
     */
    public static synchronized ServerStandIn install() {
        try {
            if (instance == null) {
                instance = new ServerStandIn();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (instance) {
            instance.accounts.clear();
            instance.sessions.clear();
            instance.oauthCodes.clear();
            instance.bridges.clear();
            instance.registrations.clear();
            instance.phonesSeen.clear();
            instance.pushesSent.clear();
            instance.modulesWithPush.clear();
            instance.latestBridgeFirmware = 10029;
        }
        // The lock's bridge, once provisioned, comes on line here with the token it was given.
        LockStandIn.bridgeUplink = lock -> instance.bridgeJoins(lock.serverToken,
                lock.bridgeUniqueKey + BridgeUtil.EXTRA_INFO_EXTRA_BYTE, lock::reply);
        System.setProperty("blen.server", instance.address);
        WeChatStandIn.install();
        return instance;
    }

    public static ServerStandIn get() {
        return instance;
    }

    /** A provider account signs in: it gets a session token the provider hands to the app. */
    public synchronized String signIn(String userId, String name, String email) {
        if (!accounts.containsKey(userId)) {
            accounts.put(userId, new Account(userId, name, email));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(userId));
        return token;
    }

    /** The code WeChat gives the app for an account, which API_25 exchanges for a session. */
    public synchronized String weChatCode(String userId, String name) {
        String code = "wx" + UUID.randomUUID().toString().substring(0, 8);
        oauthCodes.put(code, userId + "\n" + name);
        return code;
    }

    /** What the web provider's login page posts to the app for an account. */
    public String webLoginMessage(String userId, String name, String email) throws JSONException {
        return new JSONObject().put("id", userId).put("email", email).put("name", name)
                .put("access_token", signIn(userId, name, email)).toString();
    }

    /**
     * The bridge has joined its Wi-Fi and comes on line with the token the owner's registration
     * got; from now on it reaches its lock through lock. Returns false for an unknown token.
     */
    public synchronized boolean bridgeJoins(String token, String extraInfo, LockLink lock) {
        for (Bridge bridge : bridges.values()) {
            if (token.equals(bridge.token)) {
                bridge.registered = true;
                bridge.extraInfo = extraInfo;
                bridge.lock = lock;
                return true;
            }
        }
        return false;
    }

    /** A bridge its owner has registered and that is on line, beside the lock of moduleAddr. */
    public synchronized Bridge addBridge(String moduleAddr, String ownerId, String ownerTerminal, String extraInfo, LockLink lock) {
        Bridge bridge = new Bridge("IREVOLOCK-" + BridgeUtil.getModelName() + "-" + moduleAddr.toUpperCase());
        bridge.ownerId = ownerId;
        bridge.registered = true;
        bridge.extraInfo = extraInfo;
        bridge.lock = lock;
        bridge.pushAlarm.put(ownerId, true);
        bridge.terminals.put(ownerId, ownerTerminal);
        bridges.put(bridge.deviceId, bridge);
        return bridge;
    }

    public synchronized Bridge bridge(String moduleAddr) {
        for (Bridge bridge : bridges.values()) {
            if (bridge.moduleAddr.equalsIgnoreCase(moduleAddr)) {
                return bridge;
            }
        }
        return null;
    }

    public synchronized Map<String, String> registration(String phone, String module) {
        return registrations.get(phone.toUpperCase() + " " + module.toUpperCase());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/off-service/")) {
                reply = offline(form(body));
            } else if (path.startsWith("/oauth/")) {
                reply = loginPage(path.substring(7));
            } else {
                HuraServerAPI api = null;
                for (HuraServerAPI candidate : HuraServerAPI.values()) {
                    if (path.equals("/api/" + candidate.path) && exchange.getRequestMethod().equals(candidate.method)) {
                        api = candidate;
                    }
                }
                Object[] result = api == null ? answer(404, "reason", "NOT FOUND")
                        : bridgeServer(api, body.isEmpty() ? new JSONObject() : new JSONObject(body));
                status = (Integer) result[0];
                reply = result[1].toString();
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"reason\":\"BAD REQUEST\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object[] answer(int status, Object... fields) throws JSONException {
        JSONObject reply = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            reply.put((String) fields[i], fields[i + 1]);
        }
        return new Object[]{status, reply};
    }

    private synchronized Object[] bridgeServer(HuraServerAPI api, JSONObject body) throws JSONException {
        switch (api) {
            case API_1_GET_PROVIDER_URLS:
                return answer(200, "providers", new JSONArray()
                        .put(new JSONObject().put("provider", WECHAT_PROVIDER).put("link", address + "/oauth/" + WECHAT_PROVIDER))
                        .put(new JSONObject().put("provider", WEB_PROVIDER).put("link", address + "/oauth/" + WEB_PROVIDER)));
            case API_25_REGISTER_OAUTH_URLS: {
                String user = oauthCodes.remove(body.optString("code"));
                if (user == null) {
                    return answer(401, "reason", "AUTHORIZATION FAILED");
                }
                String[] idName = user.split("\n");
                return answer(200, "id", idName[0], "name", idName[1], "access_token", signIn(idName[0], idName[1], ""));
            }
            default:
                break;
        }
        JSONObject account = body.optJSONObject("account");
        Session session = account == null ? null : sessions.get(account.optString("sso_token"));
        if (session == null || session.revoked || !session.userId.equals(account.optString("user_id"))) {
            return answer(401, "reason", "UNAUTHORIZED");
        }
        String user = session.userId;
        String terminal = account.optString("terminal_id");
        switch (api) {
            case API_2_LOGIN: {
                Account a = accounts.get(user);
                a.terminal = terminal;
                a.fcmToken = account.optString("fcm_token");
                a.language = account.optString("language");
                return answer(200, "user_id", user);
            }
            case API_3_LOGOUT:
                session.revoked = true;
                return answer(200);
            case API_16_REFRESH_TOKEN:
                return answer(200, "access_token", signIn(user, accounts.get(user).name, accounts.get(user).email));
            case API_26_ACCOUNT_SESSION_CLEAR:
                for (Session other : sessions.values()) {
                    if (other != session && other.userId.equals(user)) {
                        other.revoked = true;
                    }
                }
                return answer(200);
            case API_18_GET_DEVICE_LIST: {
                JSONArray devices = new JSONArray();
                for (Bridge bridge : bridges.values()) {
                    if (bridge.registered && bridge.pushAlarm.containsKey(user) && (!body.has("devices")
                            || body.getJSONArray("devices").toString().contains("\"" + bridge.deviceId + "\""))) {
                        devices.put(new JSONObject().put("device_id", bridge.deviceId)
                                .put("system_id", bridge.terminals.get(user))
                                .put("is_shared", !user.equals(bridge.ownerId))
                                .put("user_profile", new JSONObject().put("push_alarm", bridge.pushAlarm.get(user))));
                    }
                }
                return devices.length() == 0 ? answer(404, "reason", "DEVICE NOT FOUND") : answer(200, "devices", devices);
            }
            default:
                break;
        }
        JSONObject device = body.optJSONObject("device");
        if (device == null) device = body.optJSONObject("share_device");
        if (device == null) device = body.getJSONArray("devices").getJSONObject(0);
        String deviceId = device.getString("device_id");
        Bridge bridge = bridges.get(deviceId);
        if (api == HuraServerAPI.API_5_BRIDGE_REGISTRATION) {
            if (bridge != null && (bridge.registered || !user.equals(bridge.ownerId))) {
                return answer(409, "reason", "DEVICE ALREADY REGISTERED");
            }
            bridge = new Bridge(deviceId);
            bridge.ownerId = user;
            bridge.token = UUID.randomUUID().toString().replace("-", "");
            bridge.pushAlarm.put(user, device.getJSONObject("user_profile").getBoolean("push_alarm"));
            bridge.terminals.put(user, terminal);
            bridge.displayNames.put(user, device.getJSONObject("user_profile").optString("display_name"));
            bridges.put(deviceId, bridge);
            return answer(200, "device_id", deviceId, "access_token", bridge.token);
        }
        if (bridge == null || (!bridge.registered && !user.equals(bridge.ownerId))) {
            return answer(404, "reason", "DEVICE NOT FOUND");
        }
        boolean owner = user.equals(bridge.ownerId);
        boolean member = bridge.pushAlarm.containsKey(user);
        switch (api) {
            case API_6_BRIDGE_REGISTRATION_STATUS:
                if (!member) {
                    return answer(401, "reason", "SUBSCRIBER NOT ALLOWED");
                }
                return answer(200, "status", bridge.registered ? "REGISTERED" : "REGISTERING", "is_owner", owner ? 1 : 0);
            case API_7_SHARE_BRIDGE_BY_USER:
                if (owner) {
                    return answer(409, "reason", "DEVICE ALREADY REGISTERED");
                }
                if (!device.optString("extra_info").equalsIgnoreCase(bridge.extraInfo)) {
                    return answer(401, "reason", "SUBSCRIBER NOT ALLOWED");
                }
                bridge.pushAlarm.put(user, true);
                bridge.terminals.put(user, terminal);
                return answer(200, "device_id", deviceId);
            case API_8_SHARE_DELETE_BY_USER:
                if (owner || !member) {
                    return answer(404, "reason", "SHARE NOT FOUND");
                }
                bridge.pushAlarm.remove(user);
                bridge.terminals.remove(user);
                bridge.displayNames.remove(user);
                return answer(200, "device_id", deviceId);
            case API_15_ALARM_RECEIVING:
                if (!member) {
                    return answer(404, "reason", "SHARE NOT FOUND");
                }
                bridge.pushAlarm.put(user, device.getJSONObject("user_profile").getBoolean("push_alarm"));
                return answer(200, "device_id", deviceId);
            case API_22_PUT_DEVICE_PROFILE:
                if (!member) {
                    return answer(404, "reason", "SHARE NOT FOUND");
                }
                bridge.displayNames.put(user, device.getJSONObject("user_profile").optString("display_name"));
                return answer(200, "device_id", deviceId);
            case API_20_FIRMWARE_GET:
            case API_24_FIRMWARE_LATEST: {
                String version = "" + (api == HuraServerAPI.API_20_FIRMWARE_GET ? bridge.firmware : latestBridgeFirmware);
                return answer(200, "devices", new JSONArray().put(new JSONObject().put("device_id", deviceId)
                        .put("is_owner", owner ? "1" : "0")
                        .put("firmware", new JSONObject().put("version", version).put("time", "2020-01-01 00:00:00"))));
            }
            default:
                break;
        }
        if (!member) {
            return answer(401, "reason", "SUBSCRIBER NOT ALLOWED");
        }
        switch (api) {
            case API_10_DELETE_BRIDGE:
                if (!owner) {
                    return answer(401, "reason", "SUBSCRIBER NOT ALLOWED");
                }
                bridges.remove(deviceId);
                return answer(200, "device_id", deviceId);
            case API_21_FIRMWARE_UPDATE:
                if (!owner) {
                    return answer(401, "reason", "SUBSCRIBER NOT ALLOWED");
                }
                bridge.firmware = Integer.parseInt(device.getJSONObject("firmware").getString("version"));
                return answer(200, "device_id", deviceId);
            case API_14_DEVICE_LOG: {
                int size = Integer.parseInt(body.getJSONObject("page").getString("page_size"));
                int from = (Integer.parseInt(body.getJSONObject("page").getString("page_no")) - 1) * size;
                if (from >= bridge.history.size()) {
                    return answer(404, "reason", "NO MORE LOG");
                }
                JSONArray history = new JSONArray();
                for (int i = from; i < Math.min(from + size, bridge.history.size()); i++) {
                    history.put(new JSONObject().put("desc", bridge.history.get(i)[0]).put("time", bridge.history.get(i)[1]));
                }
                return answer(200, "history", history);
            }
            default:
                break;
        }
        // What remains goes to the bridge itself, which must be on line.
        if (bridge.lock == null) {
            return answer(607, "reason", "BRIDGE NOT RESPONDING");
        }
        JSONArray e = device.getJSONObject("msg").getJSONArray("e");
        JSONArray reply = new JSONArray();
        switch (api) {
            case API_4_CMD_OPERATION:
            case API_11_DELETE_BRIDGE_BY_OPERATION: {
                if (!bridge.lockInReach) {
                    return answer(607, "reason", "LOCK NOT RESPONDING");
                }
                String frame = bridge.lock.reply(e.getJSONObject(0).getString("sv"));
                if (api == HuraServerAPI.API_11_DELETE_BRIDGE_BY_OPERATION) {
                    if (!owner || new FrameModel(frame).source != Sources._B1_SOURCE_MODULE_ACK) {
                        return answer(500, "reason", "BRIDGE DELETE REFUSED");
                    }
                    // The lock has let its bridge go; the bridge leaves the server.
                    bridges.remove(deviceId);
                }
                reply.put(new JSONObject().put("n", "/100/0/0").put("sv", frame));
                reply.put(new JSONObject().put("n", "/100/0/2").put("sv", e.getJSONObject(1).getString("sv")));
                break;
            }
            case API_12_BRIDGE_BLE_CONNECTION_STATUS:
                reply.put(new JSONObject().put("n", "/100/0/4").put("sv", bridge.lockInReach ? "1" : "0"));
                break;
            case API_13_SET_BRIDGE_CONNECTION_TIMEOUT:
                bridge.connectionTimeout = e.getJSONObject(0).getString("sv");
                reply.put(new JSONObject().put("n", "/100/0/5").put("sv", bridge.connectionTimeout));
                break;
            case API_19_GET_BLE_SENSITIVITY:
                reply.put(new JSONObject().put("n", "/100/0/52").put("sv", "rssi=" + bridge.rssi + ",length=" + bridge.history.size()));
                break;
            case API_23_GET_BRIDGE_FIRMWARE_VERSION_DIRECTLY:
                reply.put(new JSONObject().put("n", "/3/0/3").put("sv", "" + bridge.firmware));
                break;
            default:
                return answer(404, "reason", "NOT FOUND");
        }
        return answer(200, "devices", new JSONArray().put(new JSONObject().put("device_id", deviceId)
                .put("msg", new JSONObject().put("o", device.getJSONObject("msg").getString("o")).put("e", reply))));
    }

    /** The provider's login page: it signs a new account in and posts the result to the app. */
    private String loginPage(String provider) throws JSONException {
        String message = webLoginMessage(provider + "-user", provider + " user", provider + "-user@example.com");
        return "<html><body><script>window.__REACT_WEB_VIEW_BRIDGE.postMessage(JSON.stringify("
                + message + "));</script></body></html>";
    }

    private synchronized String offline(Map<String, String> form) {
        String mode = form.get("mode");
        String phone = form.containsKey("blenPhoneAddr") ? form.get("blenPhoneAddr").toUpperCase() : "";
        String module = form.containsKey("blenModuleAddr") ? form.get("blenModuleAddr").toUpperCase() : "";
        Map<String, String> registration = registrations.get(phone + " " + module);
        boolean done = true;
        switch (mode == null ? "" : mode) {
            case "3001":
                registrations.put(phone + " " + module, new LinkedHashMap<>(form));
                break;
            case "3002":
                done = false;
                for (Map.Entry<String, Map<String, String>> entry : registrations.entrySet()) {
                    if (entry.getKey().startsWith(phone + " ")) {
                        entry.getValue().put("blenAcceptPush", form.get("blenAcceptPush"));
                        entry.getValue().put("blenLang", form.get("blenLang"));
                        done = true;
                    }
                }
                break;
            case "3003":
                pushesSent.add(form);
                break;
            case "3004":
                done = registrations.remove(phone + " " + module) != null;
                break;
            case "3005":
            case "3007":
            case "3009":
                done = registration != null;
                if (done) {
                    registration.putAll(form);
                    registration.remove("mode");
                }
                break;
            case "3006":
                modulesWithPush.add(module);
                break;
            case "3008":
                phonesSeen.add(phone);
                break;
            default:
                done = false;
        }
        return "{\"code\":" + (done ? 1 : 0) + "}";
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
