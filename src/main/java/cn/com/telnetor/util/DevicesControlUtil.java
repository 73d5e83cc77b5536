/*
 * Connects the app to an MQTT broker, receives device status over it, and sends commands to
 * devices either over MQTT or through BleControlUtil. The constructor builds the client from the
 * profile held in GlobalManager.ma.mInfitem, and a scheduler then keeps reconnecting every 10
 * seconds. Each connect subscribes again to "device:netstatus" and to "device:status:<mac>" for
 * every MAC in mMaclist. Incoming messages arrive on the MQTT thread and are passed to a Handler,
 * which sends them out as "cn.com.telnetor.android.UDPreceive" broadcasts. close stops the
 * scheduler, the connection and any pending broadcasts.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.util.DbManager.Device;
import cn.com.telnetor.util.DbManager.InfItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesControlUtil {
	/**
	 * The broker URI comes from the system property "telnetor.broker" when it is set, and from the
	 * built-in default otherwise.
	 */
	private String host = System.getProperty("telnetor.broker", "tcp://broker.example:7989");
	private MqttClient client;
	private MqttConnectOptions options;
	private ScheduledExecutorService scheduler;
	/**
	 * Prefix for command topics; sendByte publishes to "device:control:<mac>".
	 */
	private String control = "device:control:";
	private Context mContext;

	private String userid = "";
	/**
	 * MACs whose status topics connect() subscribes to after every reconnect. Entries are only
	 * ever added, and duplicates are kept.
	 */
	public List<String> mMaclist = new ArrayList<String>();

	/**
	 * The Handler is made inside init, so construction must happen on a thread that has a Looper,
	 * and broadcasts are then sent from that thread.
	 */
	public DevicesControlUtil(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Records the MAC even while disconnected, so the next connect subscribes to it; the immediate
	 * subscription happens only when a connection is already up.
	 */
	public void subscribe(String mac) {

		mMaclist.add(mac);
		try {
			if (client.isConnected()) {
				client.subscribe("device:status:" + mac, 1);
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	private Handler handler;

	private void init() {

		// The no-argument constructor binds this Handler to the Looper of the thread running init,
		// which moves message handling off the MQTT callback thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// what 1 carries the device's status bytes and its MAC; what 2 only signals that a
				// network-status message has been handled.
				if (msg.what == 1) {
					Map<String, Object> map = (Map<String, Object>) msg.obj;
					String mac = (String) map.get("mac");
					byte[] bytes = (byte[]) map.get("bytes");
					Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
					intent.putExtra("mac", mac);
					intent.putExtra("bytes", bytes);
					mContext.sendBroadcast(intent);

				} else if (msg.what == 2) {

					Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
					intent.putExtra("link", "1");

					mContext.sendBroadcast(intent);

				}
			}
		};

		try {
			// The user id serves as both the MQTT client id and the user name. If the profile is
			// not loaded, the exception is caught below and client stays null.
			client = new MqttClient(host,
					GlobalManager.ma.mInfitem.mParams[InfItem.mUserId],
					new MemoryPersistence());
			options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setUserName(
					GlobalManager.ma.mInfitem.mParams[InfItem.mUserId]);
			options.setPassword(GlobalManager.ma.mInfitem.mParams[InfItem.mPassword]
					.toCharArray());

			// Times are in seconds: a connect attempt gives up after 10 s, and a keep-alive ping
			// goes out every 20 s.
			options.setConnectionTimeout(10);

			options.setKeepAliveInterval(20);
			client.setCallback(new MqttCallback() {
				// Tries to reconnect at once instead of waiting for the next scheduler tick.
				@Override
				public void connectionLost(Throwable cause) {
					if (!client.isConnected()) {
						connect();
					}

				}

				@Override
				public void messageArrived(String topic, MqttMessage message)
						throws Exception {
					byte[] bytes = message.getPayload();
					String info = new String(bytes);

					// The payload is JSON such as {"devices_net_status":[{"<mac>":1}]}. Every pair
					// goes into linkMap. A value of 1 sends the SendByteUtil.getGetAll() request
					// to each device in mDeviceVector whose id matches the key.
					if (topic.equals("device:netstatus")) {

						JSONObject obj = new JSONObject(info);
						if (obj.has("devices_net_status")) {
							JSONArray array = obj
									.getJSONArray("devices_net_status");
							for (int i = 0; i < array.length(); i++) {
								JSONObject info2obj = array.getJSONObject(i);
								Iterator<String> it = info2obj.keys();
								while (it.hasNext()) {
									String key = it.next();
									GlobalManager.ma.linkMap.put(key,
											info2obj.getInt(key));

									for (int b = 0; b < GlobalManager.ma.mDeviceVector
											.size(); b++) {
										if (info2obj.getInt(key) == 1) {
											if (GlobalManager.ma.mDeviceVector
													.get(b).mParams[Device.mDeviceId]
													.equals(key)) {
												GlobalManager.ma.mControlUtil.sendByte(
														SendByteUtil.getGetAll(),
														GlobalManager.ma.mDeviceVector
																.get(b).mParams[Device.mDeviceId],
														GlobalManager.ma.mDeviceVector
																.get(b).mParams[Device.mDeviceClass]);
											}
										}
									}

								}

								// Runs once for each array element, after that element's keys have
								// been processed.
								BleControlUtil.getInstance()
										.clearLinkAndScanDevice();
							}
						}

						// The link broadcast goes out even when the JSON has no devices_net_status
						// array.
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);

					} else {
						Message msg = new Message();
						msg.what = 1;

						// The MAC is whatever follows the last colon; for example
						// "device:status:AB12" gives "AB12".
						String mac = topic.substring(
								topic.lastIndexOf(":") + 1, topic.length());

						Map<String, Object> map = new HashMap<>();
						map.put("bytes", bytes);
						map.put("mac", mac);

						msg.obj = map;

						// Logs the payload as signed byte values, each followed by a comma; for
						// example {1, -2} logs as "1,-2,".
						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < bytes.length; i++) {
							buffer.append(bytes[i] + ",");
						}

						Log.e("最外层 " + mac, buffer.toString());

						handler.sendMessage(msg);
					}

				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {

				}
			});

			// Reached only when building the client and options succeeded, so a failure there
			// leaves no scheduler running.
			startReconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void startReconnect() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The first run happens without delay, so connecting starts as soon as the object is
		// built, and the check then repeats every 10 s.
		scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

				if (!client.isConnected()) {

					connect();
				}
			}
		}, 0, 10 * 1000, TimeUnit.MILLISECONDS);

	}

	/**
	 * Each call starts its own thread, so a slow connect does not block the scheduler or the MQTT
	 * callback. Any failure is printed and left to the next scheduler tick.
	 */
	private void connect() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					client.connect(options);
					// cleanSession drops the subscriptions, so they are made again on every connect
					client.subscribe("device:netstatus", 1);
					// Iterates over a copy of the list, so subscribe() can add MACs while this
					// loop runs.
					for (String mac : new ArrayList<String>(mMaclist)) {
						client.subscribe("device:status:" + mac, 1);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * The scheduler is shut down first so it cannot reconnect after the disconnect. Removing the
	 * Handler's messages drops status broadcasts still in the queue.
	 */
	public void close() {
		try {
			if (scheduler != null) {
				scheduler.shutdown();
			}
			if (client != null) {
				// disconnect() can wait forever when a reconnect is under way; logging out must not hang
				client.disconnectForcibly(1000, 1000);
			}
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}

		} catch (MqttException e) {
			e.printStackTrace();
		}

	}

	/**
	 * device_class must not be null because equals is called on it. With "ble" the bytes go to
	 * BleControlUtil and mac is not used; any other value publishes them over MQTT.
	 */
	public void sendByte(final byte[] bytes, final String mac,
			final String device_class) {

		if (device_class.equals("ble")) {
			BleControlUtil.getInstance().writeCmd(bytes);
		} else {
			new Thread() {
				@Override
				public void run() {
					try {

						StringBuffer buffer = new StringBuffer();
						for (int i = 0; i < bytes.length; i++) {
							buffer.append(bytes[i] + ",");
						}

						// Published at QoS 0 and not retained, so nothing is resent if the client
						// is offline and the MqttException is only printed.
						client.publish(control + mac, bytes, 0, false);
					} catch (MqttPersistenceException e) {
						e.printStackTrace();
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Publishes the text "get" to "device:netstatus:<userid>" at QoS 0. Unlike sendByte, it
	 * publishes on the calling thread.
	 */
	public void getStatus() {
		byte[] bytes = "get".getBytes();

		try {

			client.publish("device:netstatus:"
					+ GlobalManager.ma.mInfitem.mParams[InfItem.mUserId],
					bytes, 0, false);
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

}
