/*
 * Manages one BLE link to devices whose advertised name contains "yg-smart", as a lazily created
 * singleton. init builds the EasyBLE instance, registers this object as its observer and attaches
 * a scan listener. Scan results fill the name-keyed device lists and last-seen times, then notify
 * the rest of the app by broadcast. After services are discovered, the code raises the MTU,
 * enables notifications and writes a time-sync frame and a query command. Incoming notifications
 * are rebroadcast with the device MAC. Two self-reposting runnables restart scanning every 10 s
 * and refresh online flags every 20 s.
 */
package cn.com.telnetor.util;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.observice.MyObserver;
import cn.wandersnail.ble.ChangeMtuBuilder;
import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.ScanConfiguration;
import cn.wandersnail.ble.ScannerType;
import cn.wandersnail.ble.SetNotificationBuilder;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.base.AppHolder;
import cn.wandersnail.commons.helper.PermissionsRequester2;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * init(Application) must run before any scan, connect or write, because ble and application stay
 * null until then.
 */
public class BleControlUtil implements MyObserver {
    private static BleControlUtil instance;
    private EasyBLE ble;
    public Device device;
    private Connection connection;

    private Application application;
    // 默认服务的UUID
    private static UUID serviceUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    // 默认写入特征的UUID
    private static UUID writeCharacteristicUUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    // 默认订阅通知特征的UUID
    private static UUID notifyCharacteristicUUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * Maps an advertised name to the devices seen with that name; each list holds at most one
     * Device per address.
     */
    public Map<String, List<Device>> scanDeviceMap = new HashMap<>();
    /**
     * Maps a MAC written with dashes instead of colons to the time in milliseconds it was last
     * seen in a scan.
     */
    public Map<String, Long> scanBle = new HashMap<>();

    public static BleControlUtil getInstance() {
        if (instance == null) {
            // Double-checked creation; the lock is the EasyBLE class object, so the second null
            // check stops two threads that both passed the first check from creating two
            // instances.
            synchronized (EasyBLE.class) {
                if (instance == null) {
                    instance = new BleControlUtil();
                }
            }
        }
        return instance;
    }

    //初始化
    public void init(Application application) {
        this.application = application;
        // AppHolder is initialized before the EasyBLE builder runs, and the scan listener is added
        // only after initialize.
        AppHolder.initialize(application);
        //扫描配置
        ScanConfiguration scanConfiguration = new ScanConfiguration()
                .setScanSettings(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build())
                .setScanPeriodMillis(15000)
                .setAcceptSysConnectedDevice(true)
                .setScannerType(ScannerType.CLASSIC)
                .setOnlyAcceptBleDevice(true);
        //ScannerType.CLASSIC表示使用传统蓝牙扫描方式
        //setOnlyAcceptBleDevice(true)表示传统的模式也不是所有的都要，不想过滤可以设为false
        ble = EasyBLE.getBuilder()
                .setScanConfiguration(scanConfiguration)
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .build();

        ble.setLogEnabled(true);

        ble.initialize(application);//初始化ble模块

        // Registering this object is what routes connection, notification, write and incoming-data
        // events to the overridden observer methods below.
        ble.registerObserver(this);

        EasyBLE.getInstance().addScanListener(scanListener);
    }

    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanResult(@NonNull Device device, boolean connectedDevice) {
            // Results whose name lacks the substring are dropped entirely, so they never reach the
            // maps, linkMap or the broadcast.
            if (device.getName().contains("yg-smart")) {
                if (!BleControlUtil.getInstance().scanDeviceMap.containsKey(device.getName())) {
                    BleControlUtil.getInstance().scanDeviceMap.put(device.getName(), new ArrayList<>());
                }
                boolean isListed = false;
                List<Device> devices = BleControlUtil.getInstance().scanDeviceMap.get(device.getName());
                // Deduplicates by address: a device seen again under the same name is not added
                // twice and does not trigger an adapter refresh.
                for (Device de : devices) {
                    if (de.getAddress().equals(device.getAddress())) {
                        isListed = true;
                    }
                }
                if (!isListed) {
                    devices.add(device);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // linkMap and scanBle are keyed by the dashed MAC form, so "AA:BB:CC:DD:EE:FF"
                // becomes "AA-BB-CC-DD-EE-FF"; clearLinkAndScanDevice relies on the same form.
                GlobalManager.ma.linkMap.put(device.getAddress().replace(":", "-"), 1);
                scanBle.put(device.getAddress().replace(":", "-"), System.currentTimeMillis());

                // Every matching result, including repeats, sends this broadcast to the app's own
                // package only, with extra "link" set to "1".
                Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
                intent.setPackage(application.getPackageName());
                intent.putExtra("link", "1");
                application.sendBroadcast(intent);//发送广播
            }
        }

        @Override
        public void onScanStop() {
        }

        @Override
        public void onScanError(int errorCode, @NonNull String errorMsg) {
            //错误码对应ScanError.java
            List<String> permissions = new ArrayList<>();
            // Each handled code asks for one permission, and only once checkPermissions has
            // created the requester and startPermission is true. With targetSdkVersion 29 or
            // higher, code 0 asks for fine location; below that, coarse location. Other codes do
            // nothing.
            switch (errorCode) {
                case 0:
                    if (application.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (permissionsRequester != null && startPermission) {
                        permissionsRequester.checkAndRequest(permissions);
                    }
                    break;
                case 4:
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                    if (permissionsRequester != null && startPermission) {
                        permissionsRequester.checkAndRequest(permissions);
                    }
                    break;
                case 3:
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                    if (permissionsRequester != null && startPermission) {
                        permissionsRequester.checkAndRequest(permissions);
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Any previous link is disconnected first. Its later DISCONNECTED event is filtered by address
     * in onConnectionStateChanged, so it does not wipe the new connection assigned below.
     */
    public void connDevice(Device device) {
        if (connection != null) {
            connection.disconnect();
        }
        this.device = device;
        //蓝牙连接配置
        ConnectionConfiguration config = new ConnectionConfiguration();
        // 10 s connect timeout, 1 s per request, and no automatic reconnect, so a dropped link
        // stays down until connDevice is called again.
        config.setConnectTimeoutMillis(10000);//设置连接超时时间
        config.setRequestTimeoutMillis(1000);//设置请求超时时间
        config.setAutoReconnect(false);//设置是否无限自动重连
        //连接并获取到连接对象
        connection = ble.connect(device, config);
        // The raw GATT callback only logs the bytes sent; library-level write results arrive in
        // onCharacteristicWrite(Request, byte[]).
        connection.setBluetoothGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // 这里获取的是发送出去的数据
                Log.d("EasyBLE", "原始写入数据：" + StringUtils.toHex(characteristic.getValue()));
            }
        });

    }

    /**
     * Clears connection and device only when a connection exists; with none, device is left as it
     * is.
     */
    public void disConnDevice() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            this.device = null;
        }
    }

    /**
     * Silently ignores the command when nothing is connected; the bytes go to the fixed write
     * characteristic.
     */
    public void writeCmd(byte[] datas) {
        if (connection == null) {
            return;
        }
        Log.d("EasyBLE", "开始写入");
        //设置写入特征   一般指令作用的通道
        WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(serviceUUID, writeCharacteristicUUID, datas);
        builder.setTag("keep ble link");
        //设置写入选项
        builder.setWriteOptions(new WriteOptions.Builder()
                .setPackageSize(connection.getMtu() - 3)//设置包大小
                .setPackageWriteDelayMillis(5)//设置写入每个包的延迟毫秒时间
                .setRequestWriteDelayMillis(10)//设置写入每个请求的延迟毫秒时间
                .setWaitWriteResult(true)//设置等待写入结果
                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .build());
        builder.build().execute(connection);//开始写入
    }
    /**
     * Has no null check, so it must only run while connection is set; it is called after service
     * discovery.
     */
    public void setNotification() {
        //前两参数指定指令作用的通道
        //设置通知特征   接收返回数据的通道
        RequestBuilderFactory requestBuilderFactory = new RequestBuilderFactory();
        SetNotificationBuilder setNotificationBuilder = requestBuilderFactory.getSetNotificationBuilder(serviceUUID, notifyCharacteristicUUID, true);
        Request request = setNotificationBuilder.build();
        request.execute(connection);
    }

    @Observe
    @Tag("onConnectionStateChanged")
    @RunOn(ThreadMode.MAIN)
    @Override
    public void onConnectionStateChanged(@NonNull Device device) {
        //OnConnectStateChanged，连接状态触发
        Log.d("EasyBLE", "连接状态：" + device.getConnectionState());
        switch (device.getConnectionState()) {
            case DISCONNECTED:
                // A DISCONNECTED event for an address other than the current connection's is
                // ignored, so the active link survives.
                if (connection != null && !connection.getDevice().getAddress().equals(device.getAddress())) {
                    break;//之前连接的设备断开，不影响当前连接
                }
                if (connection != null) {
                    connection = null;
                }
                this.device = null;
                break;
            case SERVICE_DISCOVERED:
                // This broadcast carries the colon form of the MAC, unlike the dashed keys used
                // elsewhere.
                Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
                intent.setPackage(application.getPackageName());
                intent.putExtra("linkBle", "1");
                intent.putExtra("mac", device.getAddress());
                application.sendBroadcast(intent);//发送广播
                //执行蓝牙逻辑操作
                //比如修改最大传输单元MTU为503，特征操作由于具有异步性，请求与分包发送时需要给每一次操作添加合适的延时，防止发生错误
                //EasyBLE提供了callback机制，可以很方便的解决该问题
                RequestBuilderFactory requestBuilderFactory = new RequestBuilderFactory();
                // 修改MTU为503
                ChangeMtuBuilder builder = requestBuilderFactory.getChangeMtuBuilder(503);
                builder.setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(@NonNull Request request, int mtu) {
                        // MTU修改成功时回调，mtu为协商后的实际MTU
                        Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                    }

                    @Override
                    public void onRequestFailed(@NonNull Request request, int failType, int gattStatus, Object value) {
                        // 请求失败回调
                    }
                });

                Request mRequest = builder.build();

                // The MTU request, the notification request and the two writes are queued on the
                // same connection in this order; the write packet size is read when each write is
                // built.
                connection.execute(mRequest);
                getInstance().setNotification();
                long timestamp = System.currentTimeMillis() / 1000; // 转换为秒
                // 计算本地时间与UTC的偏移量
                long localOffset = TimeZone.getDefault().getOffset(timestamp * 1000) / 1000; // 转换为秒
                // Frame layout: byte 0 = 0xfd, bytes 1–4 = Unix time in seconds, bytes 5–8 = local
                // offset from UTC in seconds, both big-endian over their low 32 bits, for 9 bytes
                // in total.
                int titleLength = 1;
                int frameLength = titleLength + 4/*时间戳*/ + 4 /*时区*/;
                byte[] datas = new byte[frameLength];
                datas[0] = (byte) 0xfd;
                //手机时间
                datas[1] = (byte) ((timestamp & 0xFF000000) >> 24);
                datas[2] = (byte) ((timestamp & 0x00FF0000) >> 16);
                datas[3] = (byte) ((timestamp & 0x0000FF00) >> 8);
                datas[4] = (byte) (timestamp & 0x000000FF);
                //时区
                datas[5] = (byte) ((localOffset & 0xFF000000) >> 24);
                datas[6] = (byte) ((localOffset & 0x00FF0000) >> 16);
                datas[7] = (byte) ((localOffset & 0x0000FF00) >> 8);
                datas[8] = (byte) (localOffset & 0x000000FF);

                BleControlUtil.getInstance().writeCmd(datas);
                //加载这个蓝牙设备下发了多少个定时

                byte[] getAll = SendByteUtil.getGetAll();
                BleControlUtil.getInstance().writeCmd(getAll);

                break;
        }
    }
     public void sendGetWifiMac() {
         // A 19-byte command: 0x40 followed by eighteen zero bytes.
         byte[] datas = new byte[]{0x40, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
         BleControlUtil.getInstance().writeCmd(datas);
     }

    public void sendSetOwner() {
        byte[] datas = new byte[]{0x4F,0x1};
        BleControlUtil.getInstance().writeCmd(datas);
    }
     public void sendWifiConfig() {
         // Runs 1 s later on the main looper and reads the SSID and password at that moment, not
         // at call time.
         new Handler(Looper.getMainLooper()).postDelayed(() -> {
             String wifiStr = GlobalManager.ma.wifiStr;
             String wifiPwd = GlobalManager.ma.wifiPwd;
             // 97 bytes: opcode at 0, SSID in bytes 1–32, password in bytes 33–96, zero-padded. An
             // SSID longer than 32 bytes overlaps the password area, and a password longer than 64
             // bytes makes arraycopy throw IndexOutOfBoundsException.
             byte[] datas = new byte[97];  // 数组长度为97
             Arrays.fill(datas, (byte) 0x00);
             datas[0] = (byte) 0x41;  // datas[0] 的值为 0x41
             byte[] ssidBytes = wifiStr.getBytes();
             byte[] passwordBytes = wifiPwd.getBytes();
             System.arraycopy(ssidBytes, 0, datas, 1, ssidBytes.length);
             System.arraycopy(passwordBytes, 0, datas, 33, passwordBytes.length);
             writeCmd(datas);
         }, 1000);
     }

    // 是否成功开启通知
    @Observe
    @Override
    public void onNotificationChanged(@NonNull Request request, boolean success) {
        // 是否成功开启通知
        Log.d("EasyBLE", "onNotificationChanged:" + (success ? "开启" : "关闭"));
    }

    //成功写入后回调
    @Override
    public void onCharacteristicWrite(@NonNull Request request, byte[] value) {
        // 写入成功时回调
        // request为写入时请求的实例对象
        // value为写入的数据
        Log.d("EasyBLE", "成功写入：" + StringUtils.toHex(value, " "));
    }

    //接收设备主动发送来的数据
    @Override
    public void onCharacteristicChanged(@NonNull Device device, @NonNull UUID service, @NonNull UUID characteristic, byte[] value) {
        // 收到设备主动发送来的数据时回调
        // service和characteristic为特征的UUID，方便识别区分数据来源
        Log.d("EasyBLE", "收到设备主动发送来的数据：" + StringUtils.toHex(value, " "));
        // Every notification is forwarded whole, with no parsing here.
        broadcastData(value);
    }
    private void broadcastData(byte[] value) {
        // Uses the device field, not the device argument of the callback, so the MAC sent is that
        // of the device chosen in connDevice.
        String mac = device.getAddress().replace(":", "-");
        Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
        intent.setPackage(application.getPackageName());
        intent.putExtra("mac", mac);
        intent.putExtra("bytes", value);
        application.sendBroadcast(intent);//发送广播
    }

    /**
     * Creates the requester that onScanError uses; until this runs, scan errors request no
     * permissions.
     */
    public void checkPermissions(@NonNull ComponentActivity activity) {
        //权限申请

        permissionsRequester = new PermissionsRequester2(activity);
        permissionsRequester.setCallback(permissionGroup -> {
            //申请结果回调
        });
    }

    private PermissionsRequester2 permissionsRequester;

    /**
     * Must be set to true for onScanError to request permissions.
     */
    public boolean startPermission = false;
    /**
     * Refreshed whenever a new device is added to scanDeviceMap.
     */
    private BaseAdapter adapter;

    /**
     * A MAC counts as online (1) if seen within the last 60 000 ms, or if it is the connected
     * device. For example, one last seen 61 s ago and not connected is set to 0. Iterating scanBle
     * without copying it is safe only while no scan result modifies the map at the same time.
     */
    public void clearLinkAndScanDevice() {
        Set<String> set = scanBle.keySet();
        for (String mac : set) {
            if (System.currentTimeMillis() - scanBle.get(mac) > 60000) {
                if (device == null || !mac.equals(device.getAddress().replace(":", "-"))) {
                    GlobalManager.ma.linkMap.put(mac, 0);
                } else {
                    GlobalManager.ma.linkMap.put(mac, 1);
                }
            } else {
                GlobalManager.ma.linkMap.put(mac, 1);
            }
        }
    }

    boolean isStartThread = false;

    /**
     * The flag prevents a second start, which would throw IllegalThreadStateException, since a
     * Thread can only be started once.
     */
    public void startThread() {
        if (!isStartThread) {
            mThread.start();
            mThreadCheck.start();
            isStartThread = true;
        }
    }

    /**
     * start() runs this body once on a new thread. After that, postDelayed makes the handler run
     * the same run() every 10 s on the handler's own looper thread, not on a new thread.
     */
    public Thread mThread = new Thread() {//定时重新扫描设备
        @Override
        public void run() {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * Same pattern as mThread with a 20 s period, sending message 1 to refresh online flags.
     */
    public Thread mThreadCheck = new Thread() {//定时检查设备在线状态
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
            handler.postDelayed(this, 20000);
        }
    };

    /**
     * Built with the looper of the thread that first creates the singleton, so both messages and
     * reposted runnables run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                reScanDeviceNoClear();
            } else if (msg.what == 1) {
                clearLinkAndScanDevice();
            }
        }
    };

    /**
     * Empties each device list but keeps the name keys. The scan is stopped before it is restarted
     * so that a scan already running does not block the new one.
     */
    public void reScanDevice() {
        for (String deviceName : scanDeviceMap.keySet()) {
            scanDeviceMap.get(deviceName).clear();
        }
        ble.scanConfiguration.setScannerType(ScannerType.CLASSIC);
        ble.stopScanQuietly();
        ble.startScan();
    }

    /**
     * Keeps the collected devices; used by the periodic 10 s rescan.
     */
    public void reScanDeviceNoClear() {
        ble.scanConfiguration.setScannerType(ScannerType.CLASSIC);
        ble.stopScanQuietly();
        ble.startScan();
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }
}
