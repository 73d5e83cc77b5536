// Stand-in for the real devices and for the cloud's broker side (net status), written for running and testing the app on this machine.
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import standin.cloud.CloudStore;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * Keeps one StandInDevice online per non-BLE device in the CloudStore (checked every second, so
 * devices added or deleted through the cloud come and go), and answers net status on the broker
 * as the cloud does:
 * - "get" on device:netstatus:<userid> (subscribed for every user who can use a device) is answered
 *   on device:netstatus with that user's devices;
 * - every 5 s, and whenever a device goes on- or offline, device:netstatus carries every device.
 * device:netstatus is one topic that every app client subscribes to, so a per-user message would
 * reach all users anyway; the push is therefore one message with all devices. BLE devices are
 * listed as 0 (the app must find them in linkMap; its own BLE scan then marks the ones it sees).
 * It also runs the Wi-Fi device in pairing mode (ProvisionListener), which the app's OneShot and
 * EspTouch reach.
 */
public class DeviceHub {

    private final String brokerUrl;
    private final CloudStore store;
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "standin-devices");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, StandInDevice> devices = new ConcurrentHashMap<>();
    private final Set<String> keptOffline = ConcurrentHashMap.newKeySet();
    private final MqttClient client;
    private final Set<String> listening = new HashSet<>();   // users whose device:netstatus:<userid> is subscribed
    private Map<String, Boolean> lastOnline = new HashMap<>();
    private boolean brokerDown;                                // said once, not every second
    private final ProvisionListener provision;                 // the Wi-Fi device in pairing mode; null if its port is taken

    public DeviceHub(String brokerUrl, CloudStore store) {
        this.brokerUrl = brokerUrl;
        this.store = store;
        try {
            client = new MqttClient(brokerUrl, "standin-cloud-netstatus-" + Long.toHexString(System.nanoTime()), new MemoryPersistence());
        } catch (MqttException e) { throw new IllegalArgumentException("bad broker url " + brokerUrl, e); }
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }   // sync() reconnects

            public void messageArrived(String topic, MqttMessage msg) {
                String user = topic.substring(topic.lastIndexOf(':') + 1);
                if (new String(msg.getPayload(), StandardCharsets.UTF_8).trim().equals("get"))
                    timer.execute(() -> pushNetStatus(user));
            }

            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        ProvisionListener p = null;
        try { p = new ProvisionListener(); }
        catch (java.net.SocketException e) { System.out.println("provision: cannot listen: " + e); }
        provision = p;
        sync();
        timer.scheduleWithFixedDelay(this::sync, 1, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(() -> pushNetStatus(null), 5, 5, TimeUnit.SECONDS);
    }

    /** The stand-in of a device the store holds (checking the store first if it is new); null if none or BLE. */
    public StandInDevice device(String deviceid) {
        if (!devices.containsKey(deviceid)) sync();
        return devices.get(deviceid);
    }

    /** Takes a device off the broker (false) or lets it back on (true); the app is told at once. */
    public void setOnline(String deviceid, boolean online) {
        if (online) keptOffline.remove(deviceid);
        else keptOffline.add(deviceid);
        sync();
    }

    /** The Wi-Fi device in pairing mode, which announces itself after OneShot or EspTouch (null if its port was taken). */
    public ProvisionListener provision() { return provision; }

    /** Ends every client and timer. */
    public synchronized void stop() {
        timer.shutdownNow();
        if (provision != null) provision.stop();
        for (StandInDevice d : devices.values()) d.close();
        devices.clear();
        try { if (client.isConnected()) client.disconnect(1000); client.close(); } catch (MqttException e) { /* ignore */ }
    }

    /**
     * Matches the stand-ins to the store, (re)connects what should be online, disconnects what is
     * kept offline, and pushes net status when any device's online state changed.
     */
    synchronized void sync() {
        if (timer.isShutdown()) return;
        try {
            boolean broker = client.isConnected() || connectHub();   // if not, try again next second
            Map<String, String> wanted = new LinkedHashMap<>();   // deviceid -> type
            Set<String> users = new HashSet<>();
            for (CloudStore.Device d : store.devices()) {
                if (!"ble".equals(d.deviceclass)) wanted.put(d.deviceid, d.type == null ? "" : d.type);
                users.addAll(store.usersWithAccess(d.deviceid));
            }
            listen(users);
            for (Iterator<StandInDevice> it = devices.values().iterator(); it.hasNext(); ) {
                StandInDevice d = it.next();
                if (!d.type.equals(wanted.get(d.deviceid))) { d.close(); it.remove(); }   // deleted, or its type changed
            }
            wanted.forEach((id, type) -> devices.computeIfAbsent(id, k -> newDevice(k, type)));
            for (StandInDevice d : devices.values()) {
                if (keptOffline.contains(d.deviceid)) { if (d.online()) d.goOffline(); }
                else if (broker && !d.online()) {
                    try { d.goOnline(brokerUrl); }
                    catch (MqttException e) { System.out.println("device " + d.deviceid + ": cannot connect: " + e); }
                }
            }
            Map<String, Boolean> now = new HashMap<>();
            for (StandInDevice d : devices.values()) now.put(d.deviceid, d.online());
            if (!now.equals(lastOnline)) {
                lastOnline = now;
                pushNetStatus(null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();   // keep the schedule alive
        }
    }

    private StandInDevice newDevice(String id, String type) {
        StandInDevice d = new StandInDevice(id, type, store, timer);
        d.onRule = m -> {   // the cloud's rule: switch the trigger device on for a while
            StandInDevice t = devices.get(m.triggerDeviceId);
            try { if (t != null) t.switchOn(Integer.parseInt(m.triggerSwitch), Integer.parseInt(m.triggerDuration)); }
            catch (NumberFormatException e) { /* a malformed rule does nothing */ }
        };
        return d;
    }

    private boolean connectHub() {
        try {
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            o.setConnectionTimeout(5);
            client.connect(o);
            listening.clear();
            if (brokerDown) System.out.println("netstatus: connected to " + brokerUrl);
            brokerDown = false;
            return true;
        } catch (MqttException e) {
            if (!brokerDown) System.out.println("netstatus: cannot connect to " + brokerUrl + " (retrying every second): " + e);
            brokerDown = true;
            return false;
        }
    }

    /**
     * Subscribes device:netstatus:<userid> for each user who can use a device. (MQTT levels are
     * split by '/', so "device:netstatus:+" is no valid filter, and '#' would take every frame.)
     */
    private void listen(Set<String> users) {
        if (!client.isConnected()) return;
        for (String u : users) {
            if (listening.contains(u)) continue;
            try { client.subscribe("device:netstatus:" + u, 0); listening.add(u); }
            catch (MqttException e) { System.out.println("netstatus: cannot subscribe for " + u + ": " + e); }
        }
    }

    /** Publishes device:netstatus for the user's devices, or for every device when user is null. */
    public void pushNetStatus(String user) {
        JsonArray list = new JsonArray();
        for (CloudStore.Device d : store.devices()) {
            if (user != null && !store.usersWithAccess(d.deviceid).contains(user)) continue;
            StandInDevice s = devices.get(d.deviceid);
            JsonObject o = new JsonObject();
            o.addProperty(d.deviceid, s != null && s.online() ? 1 : 0);
            list.add(o);
        }
        JsonObject msg = new JsonObject();
        msg.add("devices_net_status", list);
        try {
            if (client.isConnected()) client.publish("device:netstatus", msg.toString().getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            System.out.println("netstatus: publish failed: " + e);
        }
    }
}
