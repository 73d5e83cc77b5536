// Stand-in for the app's cloud server, written for running and testing the app on this machine: its in-memory data.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

/**
 * Everything the stand-in cloud knows, kept in memory. Every public method locks this object;
 * CloudServer holds the same lock while it answers a request. Other stand-ins (the devices, the
 * broker side) may read devices and add records through the public methods.
 */
public class CloudStore {

    public static class User {
        public String userid, mobile = "", password = "", nick = "", iconUrl = "", email = "",
                phoneAreaCode = "", gender = "", remark = "", wechat = "", qq = "", openid = "";
        final Set<String> tokens = new HashSet<>();
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> friendRequestsFrom = new LinkedHashSet<>();   // who asked to be my friend
    }

    public static class Device implements Cloneable {
        public String deviceid, type = "", deviceclass = "wifi", nick = "", image = "", owner = "",
                k1 = "", k2 = "", k3 = "", k4 = "", timezone = "", firmware = "1.1";
        final Map<String, Boolean> shares = new LinkedHashMap<>();     // userid -> accepted
        final Set<String> beggers = new LinkedHashSet<>();

        Device copy() {   // the strings are what other classes read
            try { return (Device) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }

    /** A server-side rule: when the sensor value passes the limit, switch the trigger device on for a while.
     *  The field names are the JSON keys of mind/query. */
    public static class Mind implements Cloneable {
        public String mindId, owner, mindName = "", sensorDeviceId = "", sensorValueType = "",
                sensorValueGthan = "", sensorValueLthan = "", triggerDeviceId = "", triggerSwitch = "", triggerDuration = "";

        Mind copy() {
            try { return (Mind) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }

    static final int MAX_RECORDS = 500;
    static final SecureRandom RANDOM = new SecureRandom();
    static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Mind> minds = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();        // domain:mobile -> code
    final Map<String, String> lastSms = new HashMap<>();         // mobile -> last code sent
    final Set<String> smsVerified = new HashSet<>();             // domain:mobile, checked and not yet used
    final Map<String, String> wxTokens = new HashMap<>();        // access_token -> openid
    final Map<String, List<String[]>> sensorRecords = new HashMap<>(); // deviceid -> {type, value, time}
    final Map<String, List<String[]>> waterRecords = new HashMap<>();  // deviceid -> {switchId, time, status}
    final Map<String, List<JsonObject>> mindRecords = new HashMap<>(); // mindId -> record
    String newestFirmware = "1.1";
    // user ids are also MQTT client ids: unique across the clouds one process starts (tests start many)
    private static int nextUser = 10001;
    private int nextMind = 1;

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String now(DateTimeFormatter f) { return LocalDateTime.now().format(f); }

    // ---- users ----

    /** The user with this id, or else with this mobile number; null if none. */
    synchronized User find(String idOrMobile) {
        if (idOrMobile == null || idOrMobile.isEmpty()) return null;
        User u = users.get(idOrMobile);
        if (u != null) return u;
        for (User x : users.values()) if (x.mobile.equals(idOrMobile)) return x;
        return null;
    }

    synchronized User byMobile(String mobile) {
        for (User x : users.values()) if (!mobile.isEmpty() && x.mobile.equals(mobile)) return x;
        return null;
    }

    /** Third-party users, by "qq:<openid>" or "wx:<openid>". */
    synchronized User byOpenid(String key) {
        for (User x : users.values()) if (x.openid.equals(key)) return x;
        return null;
    }

    synchronized User newUser(String mobile, String password, String nick) {
        User u = new User();
        u.userid = "u" + nextUser++;
        u.mobile = mobile;
        u.password = password;
        u.nick = nick;
        users.put(u.userid, u);
        return u;
    }

    /** True if the userid (or mobile) and password belong together; the broker side may use this. */
    public synchronized boolean checkPassword(String userid, String password) {
        User u = find(userid);
        return u != null && u.password.equals(password);
    }

    synchronized void deleteUser(User u) {
        for (Device d : new ArrayList<>(devices.values())) {
            if (d.owner.equals(u.userid)) deleteDevice(d);
            else { d.shares.remove(u.userid); d.beggers.remove(u.userid); }
        }
        for (User x : users.values()) { x.friends.remove(u.userid); x.friendRequestsFrom.remove(u.userid); }
        minds.values().removeIf(m -> m.owner.equals(u.userid));
        users.remove(u.userid);
    }

    // ---- devices ----

    /** A copy of every device. */
    public synchronized List<Device> devices() {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) list.add(d.copy());
        return list;
    }

    /** The owner and every user who accepted a share of the device. */
    public synchronized List<String> usersWithAccess(String deviceid) {
        List<String> list = new ArrayList<>();
        Device d = devices.get(deviceid);
        if (d == null) return list;
        list.add(d.owner);
        d.shares.forEach((uid, accepted) -> { if (accepted) list.add(uid); });
        return list;
    }

    synchronized boolean canUse(User u, Device d) {
        return d != null && (d.owner.equals(u.userid) || Boolean.TRUE.equals(d.shares.get(u.userid)));
    }

    synchronized Device newDevice(String deviceid, String owner) {
        Device d = new Device();
        d.deviceid = deviceid;
        d.owner = owner;
        devices.put(deviceid, d);
        return d;
    }

    synchronized void deleteDevice(Device d) {
        devices.remove(d.deviceid);
        sensorRecords.remove(d.deviceid);
        waterRecords.remove(d.deviceid);
        for (Iterator<Mind> it = minds.values().iterator(); it.hasNext(); ) {
            Mind m = it.next();
            if (m.sensorDeviceId.equals(d.deviceid) || m.triggerDeviceId.equals(d.deviceid)) {
                it.remove();
                mindRecords.remove(m.mindId);
            }
        }
    }

    // ---- rules ----

    synchronized Mind newMind(String owner) {
        Mind m = new Mind();
        m.mindId = String.valueOf(nextMind++);
        m.owner = owner;
        minds.put(m.mindId, m);
        return m;
    }

    // ---- records ----

    private static <T> void append(Map<String, List<T>> map, String key, T item) {
        List<T> list = map.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(item);
        if (list.size() > MAX_RECORDS) list.remove(0);
    }

    /**
     * Records a sensor reading (type 1..14 as in mind/query) and checks the rules that watch it.
     * Returns copies of the rules that fired; each firing is also kept as a mind record.
     */
    public synchronized List<Mind> addSensorRecord(String deviceid, int type, String value) {
        String t = String.valueOf(type);
        append(sensorRecords, deviceid, new String[]{t, value, now(SHORT)});
        List<Mind> fired = new ArrayList<>();
        double v;
        try { v = Double.parseDouble(value); } catch (NumberFormatException e) { return fired; }
        for (Mind m : minds.values()) {
            if (!m.sensorDeviceId.equals(deviceid) || !m.sensorValueType.equals(t)) continue;
            boolean hit;
            try {
                hit = !m.sensorValueLthan.isEmpty() ? v < Double.parseDouble(m.sensorValueLthan)
                        : !m.sensorValueGthan.isEmpty() && v > Double.parseDouble(m.sensorValueGthan);
            } catch (NumberFormatException e) { hit = false; }
            if (!hit) continue;
            fired.add(m.copy());
            JsonObject r = new Gson().toJsonTree(m).getAsJsonObject();   // the rule's fields, as in mind/query
            r.addProperty("sensorValue", value);
            r.addProperty("time", now(FULL));
            append(mindRecords, m.mindId, r);
        }
        return fired;
    }

    /** Records a switch change of a water pump or plug: switchId like "K1", status "ON" or "OFF". */
    public synchronized void addWaterRecord(String deviceid, String switchId, String status) {
        append(waterRecords, deviceid, new String[]{switchId, now(FULL), status});
    }

    /** Sets the firmware version the server offers; a device whose version differs has an update. */
    public synchronized void setNewestFirmware(String version) {
        newestFirmware = version;
    }

    static int parseIntOr(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
