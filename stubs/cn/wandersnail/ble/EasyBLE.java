// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.ThreadMode;

/**
 * The BLE entry point. There is no radio: scanning reports the peripherals registered in
 * {@link StandInAir}, and connections talk to them in process. GATT work runs in order on one
 * background "radio" thread. Scan listeners are called on the main thread; observer methods on
 * the thread their @RunOn names, else on the builder's default mode. Bluetooth is always on.
 */
public class EasyBLE {
    private static final String TAG = "EasyBLE";
    private static volatile EasyBLE instance;

    public final ScanConfiguration scanConfiguration;
    private final boolean observeAnnotationRequired;
    private final ThreadMode methodDefaultThreadMode;
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final ScheduledExecutorService radio;
    private Handler mainHandler;
    private Application application;
    private volatile boolean initialized;
    private volatile boolean scanning;
    private volatile boolean logEnabled;
    private final Runnable scanTimeout = this::stopScan;

    private EasyBLE(EasyBLEBuilder builder) {
        scanConfiguration = builder.scanConfiguration != null ? builder.scanConfiguration : new ScanConfiguration();
        observeAnnotationRequired = builder.observeAnnotationRequired;
        methodDefaultThreadMode = builder.methodDefaultThreadMode;
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "EasyBLE-radio");
            t.setDaemon(true);
            return t;
        });
    }

    public static EasyBLEBuilder getBuilder() {
        return new EasyBLEBuilder();
    }

    public static EasyBLE getInstance() {
        if (instance == null) {
            synchronized (EasyBLE.class) {
                if (instance == null) {
                    instance = new EasyBLE(new EasyBLEBuilder());
                }
            }
        }
        return instance;
    }

    static EasyBLE install(EasyBLEBuilder builder) {
        synchronized (EasyBLE.class) {
            if (instance != null) {
                instance.release();
            }
            instance = new EasyBLE(builder);
            return instance;
        }
    }

    /** The current instance, or null; used by StandInAir. */
    static EasyBLE current() {
        return instance;
    }

    public synchronized void initialize(Application application) {
        this.application = application;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isBluetoothOn() {
        // Bluetooth reads as on in this stub whatever the adapter does, unlike EasyBLE, which
        // reports the adapter's real state.
        return true;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void registerObserver(EventObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void addScanListener(ScanListener listener) {
        if (listener != null && !scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    // ---------------------------------------------------------------- scanning

    /** Starts one scan period; reports every peripheral in the air, then stops after the period. */
    public synchronized void startScan() {
        if (!initialized || scanning) {
            return;
        }
        final int error = missingPermission();
        if (error >= 0) {
            final String msg = error == 0 ? "location permission missing"
                    : error == 3 ? "BLUETOOTH_SCAN permission missing" : "BLUETOOTH_CONNECT permission missing";
            log("scan refused: " + msg);
            postMain(() -> {
                for (ScanListener l : scanListeners) {
                    l.onScanError(error, msg);
                }
            });
            return;
        }
        scanning = true;
        postMain(() -> {
            for (ScanListener l : scanListeners) {
                l.onScanStart();
            }
        });
        // Each registered peripheral is reported once, at the start of the scan, rather than as it
        // is heard during the period.
        for (StandInAir.Entry e : StandInAir.peripherals()) {
            advertise(e.name, e.address);
        }
        main().removeCallbacks(scanTimeout);
        main().postDelayed(scanTimeout, Math.max(1, scanConfiguration.scanPeriodMillis));
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        stopScanQuietly();
        postMain(() -> {
            for (ScanListener l : scanListeners) {
                l.onScanStop();
            }
        });
    }

    /** Stops without telling the listeners. */
    public synchronized void stopScanQuietly() {
        scanning = false;
        main().removeCallbacks(scanTimeout);
    }

    /** A peripheral is heard: reported to the scan listeners if a scan is running. */
    void advertise(final String name, final String address) {
        if (!scanning) {
            return;
        }
        postMain(() -> {
            Device device = new Device(name, address);
            for (ScanListener l : scanListeners) {
                // The second argument is always false here.
                l.onScanResult(device, false);
            }
        });
    }

    private int missingPermission() {
        // The location permission checked depends on the app's target SDK, and the scan and
        // connect permissions are checked only on Android 12 and later; codes 0, 3 and 4 give the
        // messages above.
        String location = application.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (!granted(location)) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!granted(Manifest.permission.BLUETOOTH_SCAN)) {
                return 3;
            }
            if (!granted(Manifest.permission.BLUETOOTH_CONNECT)) {
                return 4;
            }
        }
        return -1;
    }

    private boolean granted(String permission) {
        return application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------- connections

    /** Connects to the device; an open connection to the same address is returned as it is. */
    public Connection connect(Device device, ConnectionConfiguration config) {
        if (!initialized || device == null) {
            return null;
        }
        Connection old = connections.get(device.getAddress());
        if (old != null && !old.isReleased()) {
            return old;
        }
        Connection c = new Connection(this, device, config != null ? config : new ConnectionConfiguration());
        connections.put(device.getAddress(), c);
        c.start();
        return c;
    }

    void removeConnection(Connection c) {
        connections.remove(c.getDevice().getAddress(), c);
    }

    Connection connectionTo(String address) {
        for (Connection c : connections.values()) {
            if (c.getDevice().getAddress().equalsIgnoreCase(address)) {
                return c;
            }
        }
        return null;
    }

    private void release() {
        stopScanQuietly();
        for (Connection c : connections.values()) {
            c.disconnect();
        }
        observers.clear();
        scanListeners.clear();
        radio.shutdown();
    }

    // ---------------------------------------------------------------- threads and events

    void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }

    private synchronized Handler main() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    void postMain(Runnable r) {
        main().post(r);
    }

    void onRadio(Runnable r) {
        schedule(r, 0);
    }

    void schedule(final Runnable r, long delayMillis) {
        try {
            radio.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    Log.e(TAG, "stand-in radio task failed", t);
                }
            }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // released instance
        }
    }

    /**
     * Calls one EventObserver method on every registered observer, on the thread chosen by the
     * method's @RunOn (else the default mode). MAIN is always posted to the main looper.
     */
    void notifyObservers(String methodName, Class<?>[] types, final Consumer<EventObserver> call) {
        for (final EventObserver o : observers) {
            Method m = null;
            try {
                m = o.getClass().getMethod(methodName, types);
            } catch (NoSuchMethodException ignored) {
            }
            if (observeAnnotationRequired && (m == null || !m.isAnnotationPresent(Observe.class))) {
                continue;
            }
            ThreadMode mode = methodDefaultThreadMode;
            RunOn runOn = m == null ? null : m.getAnnotation(RunOn.class);
            if (runOn != null) {
                mode = runOn.value();
            }
            Runnable r = () -> call.accept(o);
            if (mode == ThreadMode.MAIN) {
                postMain(r);
            } else if (mode == ThreadMode.BACKGROUND && Looper.myLooper() == Looper.getMainLooper()) {
                // Background observers called from the main thread are moved to the radio thread;
                // on any other thread they run right where the event was raised.
                onRadio(r);
            } else {
                try {
                    r.run();
                } catch (Throwable t) {
                    Log.e(TAG, "observer " + methodName + " failed", t);
                }
            }
        }
    }
}
