// Stand-in for the real devices (plug, light, sensor, pump), written for running and testing the app on this machine.
package standin.device;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import standin.cloud.CloudStore;

import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One device: its state and its byte protocol. handle() turns a
 * command frame into the state frames to answer; frames the device sends on its own (sensor
 * readings every 10 s, an output's auto-stop) go to the sink. Over MQTT (goOnline) the device is
 * client "dev-<id>", reads device:control:<id> and writes device:status:<id>, one frame a message.
 * A BLE stand-in can use handle() and setSink() alone.
 */
public class StandInDevice {

    static final List<String> TASK_MODE = List.of("86", "87", "88", "89", "90", "91", "92", "123", "124", "139", "140");
    static final int MAX_HISTORY = 20;
    // Simulated readings {base, swing}: index 0 water level (frame 1 only), 1..14 the reading types of mind/query
    // (1 soil moisture, 2 soil temp, 3 EC, 4 pH, 5 N, 6 P, 7 K, 8 salinity, 9 TDS, 10 air humidity,
    // 11 air temp, 12 light, 13 UV, 14 CO2), which are also the subs of frame 8.
    static final double[][] SIM = {{80, 3}, {38, 4}, {21.5, 1.5}, {45, 5}, {6.6, 0.2}, {62, 6}, {31, 3}, {84, 5},
            {12, 2}, {52, 4}, {56, 5}, {24.5, 2}, {65, 10}, {3.2, 1}, {420, 30}};
    static final Set<Integer> TENTHS = Set.of(1, 2, 4, 10, 11, 12, 13);  // sent ×10 in frame 8
    static final int[] FRAME1_SLOTS = {11, 10, 1, 12, 13, 0};           // frame 1 bytes 2..7: p8 p9 p12 p11 p14 p10

    public final String deviceid, type;
    private final CloudStore store;
    private final ScheduledExecutorService timer;
    private final double phase;
    private final ScheduledFuture<?> ticker;

    private final int[] led = {0, 0, 0, 0, 250};                  // mode r g b w: white
    private int outputs;                                          // bit n = K(n+1)
    private final ScheduledFuture<?>[] autoStop = new ScheduledFuture<?>[4];
    private final byte[] configs = {0, 1, 0, 0, 1, 4, 10, 0, 100, 100, 100, 100};  // the app's defaults
    private final TreeMap<Integer, byte[]> timers = new TreeMap<>();   // id -> 15-byte job record
    private final TreeMap<Integer, byte[]> timers2 = new TreeMap<>();  // id -> 13-byte mode-2 record
    private final Deque<byte[]> history = new ArrayDeque<>();          // frame-0x46 records of switch changes

    private volatile Consumer<byte[]> sink;                        // where unsolicited frames go; null = nobody
    Consumer<CloudStore.Mind> onRule;                              // set by the hub: a rule fired on a reading
    private MqttAsyncClient client;   // async: a synchronous QoS-0 publish from messageArrived would deadlock Paho
    private final Object mqttLock = new Object();                  // not the state lock: disconnect waits for the callback

    public StandInDevice(String deviceid, String type, CloudStore store, ScheduledExecutorService timer) {
        this.deviceid = deviceid;
        this.type = type == null ? "" : type;
        this.store = store;
        this.timer = timer;
        this.phase = (deviceid.hashCode() & 0xffff) / 1000.0;
        ticker = timer.scheduleAtFixedRate(this::report, 1, 10, TimeUnit.SECONDS);
    }

    // ---- what the type has ----

    int outMask() {
        switch (type) {
            case "1": case "88": case "89": case "90": case "91": case "92": case "123": case "124": return 0x01;
            case "7": case "8": case "86": case "87": return 0x03;
            case "33": case "80": case "65": case "81": case "66": case "82": return 0;
            default: return 0x0F;   // 2, 3, 5, 139, 140 and unknown types
        }
    }

    boolean isLight() { return type.equals("33") || type.equals("80"); }

    int[] sensorSubs() {   // the frame-8 subs; frame 1 for type 1
        switch (type) {
            case "65": case "81": return new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
            case "66": case "82": return new int[]{10, 11, 12, 13, 14};
            default: return new int[0];
        }
    }

    boolean hasTimers() { return sensorSubs().length == 0; }

    boolean mode2() { return TASK_MODE.contains(type) && configs[7] == 1; }

    // ---- the protocol ----

    /** The state frames that answer one command frame (none for unknown or BLE-provisioning codes). */
    public synchronized byte[][] handle(byte[] c) {
        List<byte[]> out = new ArrayList<>();
        if (c.length == 0) return new byte[0][];
        switch (c[0] & 0xff) {
            case 0x11: out.addAll(sensorFrames(null)); break;                       // GetSensors
            case 0x12: out.add(ledFrame()); break;                                  // GetLed
            case 0x13: out.add(outFrame()); break;                                  // GetOutOpt
            case 0x14: out.add(configFrame()); break;                               // GetConfigs
            case 0x15: out.add(timerFrame()); if (mode2()) out.add(timer2Frame()); break;  // GetTiming
            case 0x17: out.add(timer2Frame()); break;                               // GetTiming2
            case 0x16:                                                              // GetAll
                out.addAll(sensorFrames(null));
                if (isLight()) out.add(ledFrame());
                if (outMask() != 0) out.add(outFrame());
                out.add(configFrame());
                if (hasTimers()) out.add(timerFrame());
                if (mode2()) out.add(timer2Frame());
                break;
            case 0x22:                                                              // SetLed mode r g b w
                if (c.length < 6) break;
                led[0] = c[1] & 0xff;
                if (led[0] == 0) for (int i = 1; i < 5; i++) led[i] = c[i + 1] & 0xff;   // other modes keep the colour
                out.add(ledFrame());
                break;
            case 0x23:                                                              // SetOutOpt mask value secHi secLo
                if (c.length < 5) break;
                setOutputs(c[1] & 0xff, c[2] & 0xff, (c[3] & 0xff) << 8 | c[4] & 0xff);
                out.add(outFrame());
                break;
            case 0x24:                                                              // SetConfigs: bytes 1..12 are frame 4's
                if (c.length < 13) break;
                System.arraycopy(c, 1, configs, 0, 12);
                out.add(configFrame());
                break;
            case 0x25: {                                                            // SetTiming 01 <record>
                if (c.length < 15) break;
                byte[] rec = Arrays.copyOfRange(c, 2, 17);   // type 1 sends 13 bytes: zero-padded, flag at 12
                int id = rec[0] & 0xff, flag = rec[type.equals("1") ? 12 : 14];
                if (id >= 1 && id <= 32) { if (flag == 0) timers.remove(id); else timers.put(id, rec); }
                out.add(timerFrame());
                break;
            }
            case 0x27: {                                                            // SetTimingMode2 01 <record>
                if (c.length < 15) break;
                byte[] rec = Arrays.copyOfRange(c, 2, 15);
                int id = rec[0] & 0xff;
                if (id >= 1 && id <= 32) { if (rec[8] == 0) timers2.remove(id); else timers2.put(id, rec); }
                out.add(timer2Frame());
                break;
            }
            case 0x46: {                                                            // water history
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(0x46);
                for (byte[] h : history) b.writeBytes(h);
                out.add(b.toByteArray());
                break;
            }
            default: break;   // 0x19 GetDevice, 0x26 SetMusic, 0x28, and BLE's 0x40 0x41 0x4F 0xFD: no state frame
        }
        return out.toArray(new byte[0][]);
    }

    /** Switches the channels in mask to value's bits; a channel switched on stops by itself after sec (if > 0). */
    private void setOutputs(int mask, int value, int sec) {
        mask &= outMask();
        for (int k = 0; k < 4; k++) {
            int bit = 1 << k;
            if ((mask & bit) == 0) continue;
            boolean on = (value & bit) != 0;
            if (autoStop[k] != null) { autoStop[k].cancel(false); autoStop[k] = null; }
            if (on && sec > 0) autoStop[k] = timer.schedule(() -> stop(bit), sec, TimeUnit.SECONDS);
            if (on == ((outputs & bit) != 0)) continue;
            outputs ^= bit;
            store.addWaterRecord(deviceid, "K" + (k + 1), on ? "ON" : "OFF");
            LocalDateTime t = LocalDateTime.now();
            history.addLast(new byte[]{(byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                    (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) k, (byte) (on ? 1 : 0)});
            if (history.size() > MAX_HISTORY) history.removeFirst();
        }
    }

    private void stop(int bit) {
        byte[] frame;
        synchronized (this) {
            setOutputs(bit, 0, 0);
            frame = outFrame();
        }
        send(frame);
    }

    /** A rule fired: switch channels (K1=1, K2=2, K3=4, K4=8) on for sec seconds and tell the app. */
    public void switchOn(int mask, int sec) {
        for (byte[] f : handle(new byte[]{0x23, (byte) mask, (byte) mask, (byte) (sec >> 8), (byte) sec})) send(f);
    }

    // ---- state frames ----

    private byte[] ledFrame() { return new byte[]{2, (byte) led[0], (byte) led[1], (byte) led[2], (byte) led[3], (byte) led[4]}; }

    private byte[] outFrame() { return new byte[]{3, (byte) outMask(), (byte) outputs}; }

    private byte[] configFrame() {
        byte[] f = new byte[13];
        f[0] = 4;
        System.arraycopy(configs, 0, f, 1, 12);
        return f;
    }

    private byte[] timerFrame() { return listFrame(5, timers.values()); }

    private byte[] timer2Frame() { return listFrame(7, timers2.values()); }

    private static byte[] listFrame(int code, Collection<byte[]> recs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(code);
        b.write(recs.size());
        for (byte[] r : recs) b.writeBytes(r);
        return b.toByteArray();
    }

    /** Frame 1 (type 1) or the frame-8 set; each reading goes to records too when given a list. */
    private List<byte[]> sensorFrames(List<Object[]> records) {
        List<byte[]> out = new ArrayList<>();
        if (type.equals("1")) {
            byte[] f = {1, 0x3F, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < 6; i++) {
                int v = (int) Math.round(reading(FRAME1_SLOTS[i]));
                f[2 + i] = (byte) Math.max(0, Math.min(255, v));
                if (records != null && FRAME1_SLOTS[i] != 0) records.add(new Object[]{FRAME1_SLOTS[i], String.valueOf(v)});
            }
            out.add(f);
        }
        for (int sub : sensorSubs()) {
            boolean tenths = TENTHS.contains(sub);
            int raw = (int) Math.round(tenths ? reading(sub) * 10 : reading(sub));
            out.add(new byte[]{8, (byte) sub, (byte) (raw >> 24), (byte) (raw >> 16), (byte) (raw >> 8), (byte) raw});
            if (records != null) records.add(new Object[]{sub, tenths ? String.valueOf(raw / 10.0) : String.valueOf(raw)});
        }
        return out;
    }

    /** The simulated reading of a type (0 water level, 1..14 as in mind/query): base plus a slow 5-minute swing. */
    public double reading(int t) {
        double s = Math.sin(System.currentTimeMillis() / 300_000.0 * 2 * Math.PI + phase + t);
        return SIM[t][0] + SIM[t][1] * s;
    }

    /** Every 10 s while someone listens: send the readings and file them with the cloud (which checks its rules). */
    private void report() {
        try {
            if (sink == null) return;
            List<Object[]> records = new ArrayList<>();
            List<byte[]> frames;
            synchronized (this) { frames = sensorFrames(records); }
            for (byte[] f : frames) send(f);
            for (Object[] r : records)
                for (CloudStore.Mind m : store.addSensorRecord(deviceid, (Integer) r[0], (String) r[1]))
                    if (onRule != null) onRule.accept(m);
        } catch (RuntimeException e) {
            e.printStackTrace();   // keep the schedule alive
        }
    }

    // ---- transport ----

    /** Where frames the device sends by itself go (a BLE stand-in sets its own); null = nobody listens. */
    public void setSink(Consumer<byte[]> sink) { this.sink = sink; }

    void send(byte[] frame) {
        Consumer<byte[]> s = sink;
        if (s != null) s.accept(frame);
    }

    /** Connects as MQTT client "dev-<id>" and takes commands from device:control:<id>; no-op if connected. */
    void goOnline(String brokerUrl) throws MqttException {
        synchronized (mqttLock) {
            if (client == null) {
                client = new MqttAsyncClient(brokerUrl, "dev-" + deviceid, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    public void connectionLost(Throwable cause) { sink = null; }   // the hub reconnects

                    public void messageArrived(String topic, MqttMessage msg) {
                        for (byte[] f : handle(msg.getPayload())) send(f);
                    }

                    public void deliveryComplete(IMqttDeliveryToken token) { }
                });
            }
            if (client.isConnected()) return;
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            o.setConnectionTimeout(5);
            o.setKeepAliveInterval(20);
            o.setMaxInflight(1000);
            client.connect(o).waitForCompletion(6000);
            client.subscribe("device:control:" + deviceid, 0).waitForCompletion(6000);
            sink = this::publish;
        }
    }

    /** Leaves the broker (the app then sees the device offline). */
    void goOffline() {
        synchronized (mqttLock) {
            sink = null;
            try { if (client != null && client.isConnected()) client.disconnect(1000).waitForCompletion(2000); } catch (MqttException e) { /* gone anyway */ }
        }
    }

    private void publish(byte[] frame) {
        MqttAsyncClient c = client;
        try { if (c != null && c.isConnected()) c.publish("device:status:" + deviceid, frame, 0, false); }
        catch (MqttException e) { System.out.println("device " + deviceid + ": publish failed: " + e); }
    }

    /** Connected to the broker. */
    public boolean online() { MqttAsyncClient c = client; return c != null && c.isConnected(); }

    /** Ends the device: offline, no more timers. */
    void close() {
        ticker.cancel(false);
        synchronized (this) { for (ScheduledFuture<?> f : autoStop) if (f != null) f.cancel(false); }
        goOffline();
        synchronized (mqttLock) { try { if (client != null) client.close(); } catch (MqttException e) { /* ignore */ } }
    }

    // ---- state, for tests ----

    /** Output K(k), k = 1..4: true if on. */
    public synchronized boolean output(int k) { return (outputs >> (k - 1) & 1) == 1; }

    /** {mode, r, g, b, w}. */
    public synchronized int[] led() { return led.clone(); }

    /** The 12 settings in frame-4 order (p23 p29 p25 p26 p24 p27 p28 p40 p41 p42 p43 p44), signed as the app reads them. */
    public synchronized int[] configs() {
        int[] a = new int[12];
        for (int i = 0; i < 12; i++) a[i] = configs[i];
        return a;
    }

    /** The timers as 15-byte job records, by id (deleted ones are gone). */
    public synchronized List<byte[]> timers() {
        List<byte[]> l = new ArrayList<>();
        for (byte[] r : timers.values()) l.add(r.clone());
        return l;
    }

    /** The mode-2 timers as 13-byte records, by id. */
    public synchronized List<byte[]> timers2() {
        List<byte[]> l = new ArrayList<>();
        for (byte[] r : timers2.values()) l.add(r.clone());
        return l;
    }
}
