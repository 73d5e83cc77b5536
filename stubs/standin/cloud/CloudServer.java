// Stand-in for the app's cloud server, written for running and testing the app on this machine.
package standin.cloud;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.cloud.CloudStore.Device;
import standin.cloud.CloudStore.Mind;
import standin.cloud.CloudStore.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's cloud HTTP API, the app-update file and WeChat's
 * two sign-in calls, answered from what CloudStore keeps in memory.
 *
 * Usage: CloudServer [--port N] [--files DIR] [--app-version N] [--firmware-newest V]
 *                    [--user MOBILE:PASSWORD[:NICK]]... [--broker tcp://HOST:PORT] [--provision TYPE[:MAC]] [--verbose]
 * With --broker, the stand-in devices and the broker side of net status run too (standin.device.DeviceHub),
 * and a Wi-Fi device in pairing mode (standin.device.ProvisionListener; --provision sets its type and MAC).
 */
public class CloudServer {

    /** A failed request: answered as {"error_response":{"msg":...}}. */
    static class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // {chineseName, englishName, timeZone, zone id used to pick curZone}
    static final String[][] TIME_ZONES = {
            {"北京时间", "China Standard Time", "GMT+08:00", "Asia/Shanghai"},
            {"协调世界时", "Coordinated Universal Time", "GMT+00:00", "UTC"},
            {"柏林", "Berlin", "GMT+01:00", "Europe/Berlin"},
            {"莫斯科", "Moscow", "GMT+03:00", "Europe/Moscow"},
            {"新德里", "New Delhi", "GMT+05:30", "Asia/Kolkata"},
            {"东京", "Tokyo", "GMT+09:00", "Asia/Tokyo"},
            {"悉尼", "Sydney", "GMT+10:00", "Australia/Sydney"},
            {"纽约", "New York", "GMT-05:00", "America/New_York"},
            {"洛杉矶", "Los Angeles", "GMT-08:00", "America/Los_Angeles"},
    };
    // {cn, en, phone_code}
    static final String[][] AREA_CODES = {
            {"中国", "China", "86"}, {"中国香港", "Hong Kong", "852"}, {"中国台湾", "Taiwan", "886"},
            {"美国", "United States", "1"}, {"英国", "United Kingdom", "44"}, {"日本", "Japan", "81"},
            {"德国", "Germany", "49"},
    };

    private final CloudStore store = new CloudStore();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path filesDir;
    private volatile String appVersion;
    private boolean verbose;

    private CloudServer(int port, Path filesDir, String appVersion) throws IOException {
        this.filesDir = filesDir;
        this.appVersion = appVersion;
        Files.createDirectories(filesDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    // ---- API for tests ----

    /** Starts a stand-in cloud on 127.0.0.1 (port 0 = any free port), files in a temp dir. */
    public static CloudServer start(int port) {
        try { return new CloudServer(port, Files.createTempDirectory("standin-cloud-files"), "198"); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Creates a user who logs in with the mobile number; returns the userid. */
    public String addUser(String mobile, String password, String nick) {
        synchronized (store) {
            if (store.byMobile(mobile) != null) throw new IllegalArgumentException("mobile in use: " + mobile);
            return store.newUser(mobile, password, nick == null ? "" : nick).userid;
        }
    }

    /** Binds a device to its owner, as deviceadd would; returns the deviceid. */
    public String addDevice(String ownerUserid, String deviceid, String type, String deviceclass) {
        synchronized (store) {
            User u = store.find(ownerUserid);
            if (u == null) throw new IllegalArgumentException("no user " + ownerUserid);
            if (store.devices.containsKey(deviceid)) throw new IllegalArgumentException("device exists: " + deviceid);
            Device d = store.newDevice(deviceid, u.userid);
            d.type = type;
            if (deviceclass != null && !deviceclass.isEmpty()) d.deviceclass = deviceclass;
            d.timezone = curZone()[1];
            return deviceid;
        }
    }

    /** The app version code that download/ver.txt advertises (--app-version). */
    public void setAppVersion(String version) { appVersion = version; }

    /** The last SMS code sent to this mobile number, or null. */
    public String lastSmsCode(String mobile) {
        synchronized (store) { return store.lastSms.get(mobile); }
    }

    /** Starts the stand-in devices and net status against this broker; the hub's stop() ends them. */
    public standin.device.DeviceHub startDevices(String brokerUrl) {
        return new standin.device.DeviceHub(brokerUrl, store);
    }

    /** The data, for the other stand-ins (devices, broker) that read devices and add records. */
    public CloudStore store() { return store; }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            if (path.startsWith("files/")) { serveFile(ex, path.substring(6)); return; }
            if (path.equals("download/ver.txt")) {
                send(ex, 200, "text/plain; charset=utf-8", GSON.toJson(obj("version", appVersion,
                        "apk", base() + "download/app.apk")));
                return;
            }
            if (path.equals("download/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive",
                        "stand-in placeholder APK, nothing to install\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("uploadfile")) { upload(ex); return; }
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            parseForm(ex.getRequestURI().getRawQuery(), p);
            JsonObject reply;
            synchronized (store) {
                try {
                    reply = path.startsWith("sns/") ? wechat(path, p) : endpoint(path, p);
                } catch (Fail f) {
                    reply = obj("error_response", obj("code", 15, "msg", f.getMessage()));
                    System.out.println("cloud: " + path + " failed: " + f.getMessage());
                }
            }
            if (verbose) System.out.println("cloud: " + ex.getRequestMethod() + " /" + path + " " + p + " -> " + reply);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "internal error");
        }
    }

    private String base() { return "http://127.0.0.1:" + port() + "/"; }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Lenient form parsing: '&' pairs, split at the first '=', percent-decoded unless malformed. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.putIfAbsent(k, v);
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Builds a JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    static JsonObject result(String wrapper) { return obj(wrapper, obj("result", obj("string", "ok"))); }

    /** {"wrapper":{"key":{"key":[items]}}}, the shape of every list reply. */
    static JsonObject list(String wrapper, String key, JsonArray items) { return obj(wrapper, obj(key, obj(key, items))); }

    // ---- uploads and files ----

    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!m.find()) { send(ex, 400, "text/plain", "multipart/form-data expected"); return; }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            int headEnd = indexOf(body, crlf2, start);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"userfile\".*")) {
                Matcher fm = Pattern.compile("filename=\"[^\"]*?(\\.[A-Za-z0-9]{1,8})?\"").matcher(head);
                String ext = fm.find() && fm.group(1) != null ? fm.group(1).toLowerCase(Locale.ROOT) : ".bin";
                String name = CloudStore.randomHex(8) + ext;
                Files.write(filesDir.resolve(name), Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
                System.out.println("cloud: stored upload " + filesDir.resolve(name));
                send(ex, 200, "text/plain; charset=utf-8", base() + "files/" + name);
                return;
            }
            pos = next;
        }
        send(ex, 400, "text/plain", "no part named userfile");
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path f = filesDir.resolve(name);
        if (!name.matches("[A-Za-z0-9]+(\\.[A-Za-z0-9]+)?") || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = Files.probeContentType(f);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    // ---- WeChat sign-in stand-in ----

    private JsonObject wechat(String path, Map<String, String> p) {
        if (path.equals("sns/oauth2/access_token")) {
            // Unlike WeChat's sns/oauth2/access_token, which also requires appid, secret and
            // grant_type and accepts each code only once, this stub reads only the code, ignores
            // the other parameters and accepts the same code again. Each exchange creates a new
            // token, and the openid is built from the code itself, so code "abc" always yields
            // openid "wx-abc". At WeChat, the openid identifies the user for the app and does not
            // depend on the code.
            String code = p.getOrDefault("code", "").replaceAll("[^A-Za-z0-9_-]", "");
            if (code.isEmpty()) return obj("errcode", 40029, "errmsg", "invalid code");
            String token = CloudStore.randomHex(16), openid = "wx-" + code;
            store.wxTokens.put(token, openid);
            // Only the access token is stored. The returned refresh_token is random and stored
            // nowhere, and expires_in is fixed at 7200 seconds without being enforced.
            return obj("access_token", token, "expires_in", 7200, "refresh_token", CloudStore.randomHex(16),
                    "openid", openid, "scope", "snsapi_userinfo");
        }
        if (path.equals("sns/userinfo")) {
            // WeChat rejects an access token once its expires_in has passed. Here the only check
            // is that the token was handed out and maps to the openid sent, so a token keeps
            // working no matter how old it is.
            String openid = store.wxTokens.get(p.getOrDefault("access_token", ""));
            if (openid == null || !openid.equals(p.get("openid"))) return obj("errcode", 40001, "errmsg", "invalid access_token");
            // WeChat's userinfo reply also carries sex, province, city, country and privilege.
            // This stub leaves them out and derives the nickname from the openid, so "wx-abc" gets
            // the nickname "WeChat abc" and the unionid "union-wx-abc".
            return obj("openid", openid, "nickname", "WeChat " + openid.substring(3), "headimgurl", "",
                    "unionid", "union-" + openid);
        }
        // WeChat also serves other sns calls, such as sns/oauth2/refresh_token and sns/auth. Here
        // any such call fails and is answered in the cloud's error_response shape with code 15,
        // not with WeChat's errcode and errmsg.
        throw new Fail("unknown WeChat call " + path);
    }

    // ---- vendor endpoints ----

    static String v(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

    /** userid + password must match, and token too when it is sent. */
    private User auth(Map<String, String> p) {
        User u = store.find(v(p, "userid"));
        if (u == null || !u.password.equals(v(p, "password"))) throw new Fail("wrong userid or password");
        if (p.containsKey("token") && !u.tokens.contains(p.get("token"))) throw new Fail("invalid token");
        return u;
    }

    private User user(String id) { return need(store.users.get(id), "no such user " + id); }

    private Device device(String id) { return need(store.devices.get(id), "no such device " + id); }

    private static <T> T need(T found, String failure) {
        if (found == null) throw new Fail(failure);
        return found;
    }

    private Device owned(User u, String id) {
        Device d = device(id);
        if (!d.owner.equals(u.userid)) throw new Fail("not the owner of " + id);
        return d;
    }

    private Device usable(User u, String id) {
        Device d = device(id);
        if (!store.canUse(u, d)) throw new Fail("no access to " + id);
        return d;
    }

    private Mind mind(User u, String id) {
        Mind m = store.minds.get(id);
        if (m == null || !m.owner.equals(u.userid)) throw new Fail("no such rule " + id);
        return m;
    }

    static JsonObject userJson(User u, boolean self) {
        JsonObject o = obj("userid", u.userid, "nick", u.nick, "icon_url", u.iconUrl, "email", u.email,
                "mobile", u.mobile, "taobaoid", "", "remark", u.remark, "extra", "", "career", "", "vip", "",
                "address", "", "name", "", "age", "", "gender", u.gender, "wechat", u.wechat, "qq", u.qq,
                "weibo", "", "status", "");
        if (self) o.addProperty("phone_area_code", u.phoneAreaCode);
        return o;
    }

    private JsonObject deviceJson(Device d) {
        User owner = store.users.get(d.owner);
        return obj("deviceid", d.deviceid, "type", d.type, "deviceclass", d.deviceclass, "nick", d.nick,
                "image", d.image, "owner", d.owner, "ownernick", owner == null ? "" : owner.nick,
                "k1", d.k1, "k2", d.k2, "k3", d.k3, "k4", d.k4, "timezone", d.timezone);
    }

    private JsonArray users(Collection<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) if (store.users.containsKey(id)) a.add(userJson(store.users.get(id), false));
        return a;
    }

    private static boolean isNumber(String s) {
        try { Double.parseDouble(s); return true; } catch (NumberFormatException e) { return false; }
    }

    /** The time zone whose zone id or current offset matches this machine's, else the first. */
    static String[] curZone() {
        ZoneId here = ZoneId.systemDefault();
        ZoneOffset off = here.getRules().getOffset(Instant.now());
        for (String[] z : TIME_ZONES) if (z[3].equals(here.getId())) return z;
        for (String[] z : TIME_ZONES) if (ZoneId.of(z[3]).getRules().getOffset(Instant.now()).equals(off)) return z;
        return TIME_ZONES[0];
    }

    private void smsVerify(String domain, String mobile) {
        if (!store.smsVerified.remove(domain + ":" + mobile)) throw new Fail("SMS code not checked for " + mobile);
    }

    private JsonObject endpoint(String name, Map<String, String> p) {
        switch (name) {
            // ---- account ----
            case "imuserlogin": {
                User u;
                if (p.containsKey("logintype")) {
                    String type = v(p, "logintype"), openid = v(p, "openid");
                    if (!type.equals("qq") && !type.equals("wx")) throw new Fail("unsupported logintype " + type);
                    if (openid.isEmpty()) throw new Fail("openid missing");
                    u = store.byOpenid(type + ":" + openid);
                    if (u == null) {
                        u = store.newUser("", CloudStore.randomHex(6), v(p, "nick"));
                        u.iconUrl = v(p, "icon_url");
                        u.openid = type + ":" + openid;
                    }
                } else {
                    u = store.find(v(p, "userid"));
                    if (u == null || !u.password.equals(v(p, "password"))) throw new Fail("wrong login or password");
                }
                String token = CloudStore.randomHex(12);
                u.tokens.add(token);
                return obj("openim_users_login_response", obj("uid_succ",
                        obj("userid", u.userid, "password", u.password, "token", token)));
            }
            case "imuserget": {
                JsonArray a = new JsonArray();
                a.add(userJson(auth(p), true));
                return list("openim_users_get_response", "userinfos", a);
            }
            case "imuseradd": {
                String mobile = v(p, "mobile"), password = v(p, "password");
                if (mobile.isEmpty() || password.isEmpty()) throw new Fail("mobile and password required");
                if (store.byMobile(mobile) != null)
                    return obj("openim_users_add_response", obj("fail_msg", obj("string", "user already exists")));
                smsVerify("registe", mobile);
                User u = store.newUser(mobile, password, v(p, "nick"));
                u.phoneAreaCode = v(p, "phone_area_code");
                return obj("openim_users_add_response", obj("uid_succ", obj("string", u.userid)));
            }
            case "vercodeask": {
                String mobile = v(p, "mobile"), domain = v(p, "domain");
                if (mobile.isEmpty()) throw new Fail("mobile required");
                if (domain.equals("forget") && store.byMobile(mobile) == null) throw new Fail("no user with mobile " + mobile);
                if (domain.equals("normal")) auth(p);
                else if (!domain.equals("registe") && !domain.equals("forget")) throw new Fail("unknown domain " + domain);
                String code = String.format("%06d", CloudStore.RANDOM.nextInt(1_000_000));
                store.smsCodes.put(domain + ":" + mobile, code);
                store.lastSms.put(mobile, code);
                System.out.println("SMS code for " + mobile + ": " + code);
                return obj("alibaba_aliqin_fc_sms_num_send_response", obj("result", obj("success", true)));
            }
            case "vercodecheck": {
                String key = v(p, "domain") + ":" + v(p, "mobile");
                String code = store.smsCodes.get(key);
                if (code == null || !code.equals(v(p, "vercode"))) throw new Fail("wrong SMS code");
                store.smsCodes.remove(key);
                store.smsVerified.add(key);
                return obj("open_sms_checkvercode_response", obj("result", obj("successful", true)));
            }
            case "phoneareacode": {
                JsonArray a = new JsonArray();
                for (String[] c : AREA_CODES) a.add(obj("cn", c[0], "en", c[1], "phone_code", c[2]));
                return obj("phone_area_code", a);
            }
            case "imuserchangepwd": {
                String newPassword = v(p, "newpassword");
                if (newPassword.isEmpty()) throw new Fail("newpassword required");
                User u;
                if (p.containsKey("userid")) {
                    u = auth(p);
                } else {
                    u = store.byMobile(v(p, "mobile"));
                    if (u == null) throw new Fail("no user with mobile " + v(p, "mobile"));
                    smsVerify("forget", u.mobile);
                }
                u.password = newPassword;
                return obj("openim_users_change_pwd_response", obj("uid_succ",
                        obj("userid", u.userid, "password", u.password)));
            }
            case "imuserupdate": {
                User u = auth(p);
                if (p.containsKey("mobile") && !v(p, "mobile").isEmpty()) {
                    User other = store.byMobile(v(p, "mobile"));
                    if (other != null && other != u) throw new Fail("mobile in use");
                }
                if (p.containsKey("gender") && !v(p, "gender").toUpperCase().matches("[MF]")) throw new Fail("gender is M or F");
                if (p.containsKey("nick")) u.nick = v(p, "nick");
                if (p.containsKey("email")) u.email = v(p, "email");
                if (p.containsKey("mobile")) u.mobile = v(p, "mobile");
                if (p.containsKey("phone_area_code")) u.phoneAreaCode = v(p, "phone_area_code");
                if (p.containsKey("wechat")) u.wechat = v(p, "wechat");
                if (p.containsKey("qq")) u.qq = v(p, "qq");
                if (p.containsKey("remark")) u.remark = v(p, "remark");
                if (p.containsKey("icon_url")) u.iconUrl = v(p, "icon_url");
                if (p.containsKey("gender")) u.gender = v(p, "gender").toUpperCase();
                return obj("openim_users_update_response", obj("uid_succ", obj("userid", u.userid)));
            }
            case "imuserdelete": {
                User u = auth(p);
                store.deleteUser(u);
                return obj("openim_user_delete_response", obj("uid_succ", obj("userid", u.userid)));
            }
            case "timezones": {
                auth(p);
                String[] cur = curZone();
                JsonArray a = new JsonArray();
                for (String[] z : TIME_ZONES) a.add(obj("chineseName", z[0], "englishName", z[1], "timeZone", z[2]));
                return obj("curZone", obj("chineseName", cur[0], "englishName", cur[1], "timeZone", cur[2]), "timeZones", a);
            }

            // ---- friends ----
            case "imusersearch": {
                User u = auth(p);
                String key = v(p, "key").trim().toLowerCase(Locale.ROOT);
                JsonArray a = new JsonArray();
                for (User x : store.users.values()) {
                    if (x == u || key.isEmpty()) continue;
                    if (x.userid.equalsIgnoreCase(key) || x.mobile.equals(key) || x.nick.toLowerCase(Locale.ROOT).contains(key))
                        a.add(userJson(x, false));
                }
                return list("openim_users_get_response", "userinfos", a);
            }
            case "imfriendget": {
                User u = auth(p);
                JsonArray a = new JsonArray();
                a.add(userJson(u, true));
                a.addAll(users(u.friends));
                return list("openim_friend_get_response", "userinfos", a);
            }
            case "imfriendundecided":
                return list("openim_friend_undecided_response", "userinfos", users(auth(p).friendRequestsFrom));
            case "imfriendadd": {
                User u = auth(p), t = user(v(p, "targetid"));
                if (t == u) throw new Fail("cannot befriend yourself");
                if (u.friendRequestsFrom.remove(t.userid)) { u.friends.add(t.userid); t.friends.add(u.userid); }
                else if (!u.friends.contains(t.userid)) t.friendRequestsFrom.add(u.userid);
                return result("openim_friend_add_response");
            }
            case "imfrienddelete": {
                User u = auth(p), t = user(v(p, "targetid"));
                u.friends.remove(t.userid); t.friends.remove(u.userid);
                u.friendRequestsFrom.remove(t.userid); t.friendRequestsFrom.remove(u.userid);
                return result("openim_friend_delete_response");
            }
            case "imfriendaccept": {
                User u = auth(p), t = user(v(p, "targetid"));
                if (!u.friendRequestsFrom.remove(t.userid)) throw new Fail("no friend request from " + t.userid);
                if (v(p, "accept").equals("1")) { u.friends.add(t.userid); t.friends.add(u.userid); }
                return result("openim_friend_accept_response");
            }

            // ---- devices ----
            case "deviceget": {
                User u = auth(p);
                String target = p.getOrDefault("targetid", u.userid);
                JsonArray a = new JsonArray();
                if (target.equals(u.userid) || target.isEmpty()) {
                    for (Device d : store.devices.values()) if (store.canUse(u, d)) a.add(deviceJson(d));
                } else {
                    User t = user(target);
                    if (!u.friends.contains(t.userid)) throw new Fail("not a friend: " + target);
                    for (Device d : store.devices.values()) if (d.owner.equals(t.userid)) a.add(deviceJson(d));
                }
                return list("device_get_response", "deviceinfos", a);
            }
            case "deviceadd": {
                User u = auth(p);
                String id = v(p, "deviceid");
                if (id.isEmpty()) throw new Fail("deviceid required");
                Device d = store.devices.get(id);
                if (d != null && !d.owner.equals(u.userid)) throw new Fail("device " + id + " is bound to another user");
                if (d == null) d = store.newDevice(id, u.userid);
                if (p.containsKey("devicetype")) d.type = v(p, "devicetype");
                if (p.containsKey("devicenick")) d.nick = v(p, "devicenick");
                if (!v(p, "deviceclass").isEmpty()) d.deviceclass = v(p, "deviceclass");
                if (p.containsKey("timezone")) d.timezone = v(p, "timezone");
                return result("device_add_response");
            }
            case "devicedelete": {
                User u = auth(p);
                Device d = device(v(p, "deviceid"));
                if (d.owner.equals(u.userid)) store.deleteDevice(d);
                else if (d.shares.remove(u.userid) == null) throw new Fail("no access to " + d.deviceid);
                return result("device_delete_response");
            }
            case "deviceinfomodify": {
                Device d = owned(auth(p), v(p, "deviceid"));
                if (p.containsKey("devicenick")) d.nick = v(p, "devicenick");
                if (p.containsKey("deviceimage")) d.image = v(p, "deviceimage");
                if (p.containsKey("k1")) d.k1 = v(p, "k1");
                if (p.containsKey("k2")) d.k2 = v(p, "k2");
                if (p.containsKey("k3")) d.k3 = v(p, "k3");
                if (p.containsKey("k4")) d.k4 = v(p, "k4");
                if (p.containsKey("timezone")) d.timezone = v(p, "timezone");
                return result("device_infomodify_response");
            }
            case "deviceinfo": {
                auth(p);
                JsonArray a = new JsonArray();
                Device d = store.devices.get(v(p, "deviceid"));
                if (d != null) a.add(deviceJson(d));
                return list("device_info_response", "deviceinfos", a);
            }

            // ---- sharing ----
            case "deviceshare": {
                User u = auth(p), t = user(v(p, "targetid"));
                Device d = owned(u, v(p, "deviceid"));
                if (t == u) throw new Fail("cannot share with yourself");
                if (!u.friends.contains(t.userid)) throw new Fail("not a friend: " + t.userid);
                d.shares.putIfAbsent(t.userid, false);
                return result("device_share_response");
            }
            case "devicesharecancel": {
                User u = auth(p);
                Device d = device(v(p, "deviceid"));
                String target = v(p, "targetid");
                if (!d.owner.equals(u.userid) && !target.equals(u.userid)) throw new Fail("not the owner of " + d.deviceid);
                if (d.shares.remove(target) == null) throw new Fail("not shared with " + target);
                return result("device_cancelshare_response");
            }
            case "devicevisitor": {
                User u = auth(p);
                Device d = device(v(p, "deviceid"));
                if (!d.owner.equals(u.userid) && !d.shares.containsKey(u.userid)) throw new Fail("no access to " + d.deviceid);
                List<String> ids = new ArrayList<>(d.shares.keySet());
                ids.remove(u.userid);
                return list("device_visitor_response", "userinfos", users(ids));
            }
            case "deviceundecided": {
                User u = auth(p);
                JsonArray a = new JsonArray();
                for (Device d : store.devices.values()) if (Boolean.FALSE.equals(d.shares.get(u.userid))) a.add(deviceJson(d));
                return list("device_undecided_response", "deviceinfos", a);
            }
            case "deviceacceptshare": {
                User u = auth(p);
                Device d = device(v(p, "deviceid"));
                if (!Boolean.FALSE.equals(d.shares.get(u.userid))) throw new Fail("no share offered for " + d.deviceid);
                if (v(p, "accept").equals("1")) d.shares.put(u.userid, true);
                else d.shares.remove(u.userid);
                return result("device_acceptshare_response");
            }
            case "devicebeg": {
                User u = auth(p);
                Device d = device(v(p, "deviceid"));
                if (p.containsKey("targetid") && !d.owner.equals(v(p, "targetid"))) throw new Fail("targetid is not the owner");
                if (d.owner.equals(u.userid)) throw new Fail("already the owner");
                if (!store.canUse(u, d)) d.beggers.add(u.userid);
                return result("device_beg_response");
            }
            case "devicebeglist": {
                User u = auth(p);
                JsonArray a = new JsonArray();
                for (Device d : store.devices.values()) {
                    if (!d.owner.equals(u.userid)) continue;
                    for (String b : d.beggers) {
                        User bu = store.users.get(b);
                        a.add(obj("deviceid", d.deviceid, "type", d.type, "nick", d.nick, "image", d.image,
                                "begger", b, "beggernick", bu == null ? "" : bu.nick));
                    }
                }
                return list("device_beglish_response", "beginfos", a);
            }
            case "deviceacceptbeg": {
                User u = auth(p);
                Device d = owned(u, v(p, "deviceid"));
                String begger = v(p, "targetid");
                if (!d.beggers.remove(begger)) throw new Fail("no request from " + begger);
                if (v(p, "accept").equals("1") && store.users.containsKey(begger)) d.shares.put(begger, true);
                return result("device_acceptbeg_response");
            }

            // ---- rules ----
            case "mind/query": {
                User u = auth(p);
                JsonArray a = new JsonArray();
                for (Mind m : store.minds.values()) if (m.owner.equals(u.userid)) a.add(GSON.toJsonTree(m));
                return obj("code", 0, "data", obj("minds", a));
            }
            case "mind/add":
            case "mind/modify": {
                User u = auth(p);
                usable(u, v(p, "sensorDeviceId"));
                usable(u, v(p, "triggerDeviceId"));
                int type = CloudStore.parseIntOr(v(p, "sensorValueType"));
                if (type < 1 || type > 14) throw new Fail("sensorValueType is 1..14");
                if (!v(p, "triggerSwitch").matches("\\d+") || !v(p, "triggerDuration").matches("\\d+"))
                    throw new Fail("triggerSwitch and triggerDuration are numbers");
                boolean lower = p.containsKey("sensorValueLthan") && !v(p, "sensorValueLthan").isEmpty();
                String limit = lower ? v(p, "sensorValueLthan") : v(p, "sensorValueGthan");
                if (!isNumber(limit)) throw new Fail("sensor limit is not a number: " + limit);
                Mind m = name.equals("mind/add") ? store.newMind(u.userid) : mind(u, v(p, "mindId"));
                m.mindName = v(p, "mindName");
                m.sensorDeviceId = v(p, "sensorDeviceId");
                m.sensorValueType = String.valueOf(type);
                m.sensorValueGthan = lower ? "" : limit;
                m.sensorValueLthan = lower ? limit : "";
                m.triggerDeviceId = v(p, "triggerDeviceId");
                m.triggerSwitch = v(p, "triggerSwitch");
                m.triggerDuration = v(p, "triggerDuration");
                return obj("code", 0, "data", obj("mindId", m.mindId));
            }
            case "mind/delete": {
                Mind m = mind(auth(p), v(p, "mindId"));
                store.minds.remove(m.mindId);
                store.mindRecords.remove(m.mindId);
                return obj("code", 0);
            }

            // ---- records ----
            case "records/sensor": {
                Device d = usable(auth(p), v(p, "sensorDeviceId"));
                String type = v(p, "sensorValueType");
                JsonArray a = new JsonArray();
                for (String[] r : store.sensorRecords.getOrDefault(d.deviceid, List.of()))
                    if (r[0].equals(type)) a.add(obj("value", r[1], "time", r[2]));
                return obj("code", 0, "data", obj("records", a));
            }
            case "records/water": {
                Device d = usable(auth(p), v(p, "waterDeviceId"));
                JsonArray a = new JsonArray();
                List<String[]> rs = store.waterRecords.getOrDefault(d.deviceid, List.of());
                for (int i = rs.size() - 1; i >= 0; i--) a.add(obj("switchId", rs.get(i)[0], "time", rs.get(i)[1], "status", rs.get(i)[2]));
                return obj("code", 0, "data", obj("records", a));
            }
            case "records/mind": {
                Mind m = mind(auth(p), v(p, "mindId"));
                JsonArray a = new JsonArray();
                List<JsonObject> rs = store.mindRecords.getOrDefault(m.mindId, List.of());
                for (int i = rs.size() - 1; i >= 0; i--) a.add(rs.get(i).deepCopy());
                return obj("code", 0, "data", obj("records", a));
            }

            // ---- firmware ----
            case "firmwarecheck": {
                Device d = usable(auth(p), v(p, "deviceid"));
                String[] ver = (d.firmware + ".0").split("\\.");
                return obj("code", 0, "hasNewVersion", !d.firmware.equals(store.newestFirmware),
                        "verMajor_old", ver[0], "verMinor_old", ver[1]);
            }
            case "firmwareupdate": {
                Device d = usable(auth(p), v(p, "deviceid"));
                if (d.firmware.equals(store.newestFirmware))
                    return obj("code", 1, "message", "已是最新版本 (already up to date)");
                d.firmware = store.newestFirmware;
                return obj("code", 0, "message", "升级指令已下发 (update issued, version " + d.firmware + ")");
            }
            default:
                throw new Fail("unknown endpoint " + name);
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path files = null;
        String appVersion = "198", firmware = null, broker = null, provision = null;
        boolean verbose = false;
        List<String[]> users = new ArrayList<>(), devices = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--verbose")) { verbose = true; continue; }
            if (i + 1 >= args.length) usage("missing value after " + a);
            String val = args[++i];
            switch (a) {
                case "--port": port = Integer.parseInt(val); break;
                case "--files": files = Path.of(val).toAbsolutePath(); break;
                case "--app-version": appVersion = val; break;
                case "--firmware-newest": firmware = val; break;
                case "--broker": broker = val; break;
                case "--provision": provision = val; break;
                case "--user": {
                    String[] u = val.split(":", 3);
                    if (u.length < 2 || u[0].isEmpty() || u[1].isEmpty()) usage("--user MOBILE:PASSWORD[:NICK]");
                    users.add(u);
                    break;
                }
                case "--device": {
                    String[] d = val.split(":");
                    if (d.length < 3) usage("--device MOBILE:DEVICEID:TYPE[:CLASS]");
                    devices.add(d);
                    break;
                }
                default: usage("unknown option " + a);
            }
        }
        CloudServer s = new CloudServer(port, files != null ? files : Files.createTempDirectory("standin-cloud-files"), appVersion);
        s.verbose = verbose;
        if (firmware != null) s.store.setNewestFirmware(firmware);
        for (String[] u : users) {
            String id = s.addUser(u[0], u[1], u.length > 2 ? u[2] : "");
            System.out.println("cloud: user " + id + " logs in as " + u[0]);
            for (String[] d : devices)
                if (d[0].equals(u[0])) s.addDevice(id, d[1], d[2], d.length > 3 ? d[3] : "wifi");
        }
        System.out.println("Stand-in cloud listening on " + s.base() + " (files in " + s.filesDir + ")");
        if (broker != null) {
            standin.device.DeviceHub hub = s.startDevices(broker);
            System.out.println("Stand-in devices and net status on " + broker);
            if (hub.provision() != null) {
                if (provision != null) {
                    String[] t = provision.split(":", 2);
                    try { hub.provision().device(t[0], t.length > 1 ? t[1] : hub.provision().mac()); }
                    catch (IllegalArgumentException e) { usage("--provision TYPE[:MAC], e.g. 86:A0-76-4E-00-00-01"); }
                }
                System.out.println("Wi-Fi device in pairing mode: type " + hub.provision().type() + ", MAC " + hub.provision().mac());
            }
        }
    }

    private static void usage(String msg) {
        System.err.println(msg + "\nusage: CloudServer [--port N] [--files DIR] [--app-version N] "
                + "[--firmware-newest V] [--user MOBILE:PASSWORD[:NICK]]... [--device MOBILE:DEVICEID:TYPE[:CLASS]]... [--broker tcp://HOST:PORT] [--provision TYPE[:MAC]] [--verbose]");
        System.exit(2);
    }
}
