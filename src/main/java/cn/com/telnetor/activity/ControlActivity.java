/*
 * Remote on/off control over MQTT for one device, identified by the "mac" extra. init creates the
 * Paho client and its options. initView wires the buttons, starts a scheduler that tries to
 * connect every 10 seconds while disconnected, and starts a sender thread. Button taps only queue
 * 4-byte payloads in sendlist, and the sender thread publishes them in order to the control topic
 * plus mac while connected. Status messages and connection results reach the UI through the
 * Handler, created on the main thread.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.telnetor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ControlActivity extends BaseActivity implements View.OnClickListener {

	private Button btnBack;
	private TextView tvTitle;
    private TextView tvOpen;
    private TextView tvClose;
    private TextView tvStatus;
    
    private String mac = "";
	
	private ScheduledExecutorService scheduler;
	private Handler handler;
	private MqttConnectOptions options;
	/**
	 * A system property can override the broker URI; otherwise the built-in default is used.
	 */
	private String host = System.getProperty("telnetor.control_broker", "tcp://203.0.113.25:9999");
	/**
	 * Topic prefixes: the device mac is appended to each when publishing or subscribing.
	 */
	private String control = "device:control:";
	private String status = "device:status:";
	private String userName = "admin";
	private String passWord = "password";

	private MqttClient client;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before initView, because the reconnect task and the sender thread both use
		// client.
		init();
		initView();
	}
	
	private void initView() {
        tvOpen = (TextView) findViewById(R.id.tvOpen);
        tvClose = (TextView) findViewById(R.id.tvClose);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        
        btnBack.setVisibility(View.VISIBLE);
        
        btnBack.setOnClickListener(this);
        
        tvOpen.setOnClickListener(this);
        tvClose.setOnClickListener(this);
        
        // mac is read before startReconnect so the subscribed status topic includes it.
        mac = getIntent().getExtras().getString("mac");
        
        tvTitle.setText(mac);
        
        handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					Toast.makeText(ControlActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
					tvStatus.setText((String)msg.obj);
				}else if(msg.what==2){
					Toast.makeText(ControlActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
				}else if(msg.what==3){
					Toast.makeText(ControlActivity.this, "连接失败，系统正在重连", Toast.LENGTH_SHORT).show();
				}
			}
        	
        };
        
        startReconnect();
        
        sendisrun = true;
        
        sendthread.start();
	}
	
    private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every 10 s; a run starts a new connect thread only when the client
        // reports it is disconnected.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    connect();
                }
            }
        }, 0 * 1000, 10 * 1000, TimeUnit.MILLISECONDS);
    }

	
	@Override
	public void onClick(View v) {
			switch (v.getId()) {
			//返回
			case R.id.btnBack:
				if(client!=null){
					try {
						client.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				finish();
				break;
			case R.id.tvOpen:
				// Taps append to the queue instead of publishing, so the UI thread never waits on
				// the network and presses made while offline go out after reconnecting; open
				// queues four 0x01 bytes and close queues four 0x00 bytes.
				sendlist.add(new byte[]{0x01, 0x01, 0x01, 0x01});
				break;
			case R.id.tvClose:
				sendlist.add(new byte[]{0x00, 0x00, 0x00, 0x00});
				break;
			default:
				break;
			}
	}
	
	private void init() {
		try {
			client = new MqttClient(host, MqttClient.generateClientId(), new MemoryPersistence());
			options = new MqttConnectOptions();
			// With a clean session the broker keeps no subscription between connects, which is why
			// connect() subscribes again every time.
			options.setCleanSession(true);
			options.setUserName(userName);
			options.setPassword(passWord.toCharArray());
			// Timeout and keepalive are in seconds: 10 to connect, 20 between pings.
			options.setConnectionTimeout(10);
			options.setKeepAliveInterval(20);
			client.setCallback(new MqttCallback() {
				@Override
				public void connectionLost(Throwable cause) {
				}

				@Override
				public void messageArrived(String topic, MqttMessage msg) throws Exception {
					Message msg2 = new Message();
					msg2.what = 1;
					// The payload is shown as array text, for example four 0x01 bytes appear as
					// [1, 1, 1, 1].
					msg2.obj = Arrays.toString(msg.getPayload());
					handler.sendMessage(msg2);
				}

				@Override
				public void deliveryComplete(IMqttDeliveryToken token) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					client.connect(options);
					// Status is subscribed at QoS 1, while commands are published at QoS 0 without
					// retain.
					client.subscribe(status+mac,1);
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (client != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				try {
					client.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A synchronized list, because the UI thread adds to it while the sender thread reads and
	 * removes.
	 */
	private List<byte[]> sendlist = Collections.synchronizedList(new ArrayList<byte[]>());
	private boolean sendisrun = false;
	
	Thread sendthread = new Thread() {
		@Override
		public void run() {
			while (sendisrun) {
				// The head is removed only after publish returns, so a failed publish leaves it at
				// the front to be tried again.
				if (sendlist.size() > 0 && client.isConnected()) {
					try {
						byte[] msg = sendlist.get(0);
						client.publish(control+mac, msg, 0, false);
						sendlist.remove(0);
						// 100 ms between sends, and a 300 ms poll when the queue is empty or the
						// client is disconnected.
						sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Clearing the flag lets the sender loop end after its current pass.
		sendisrun = false;
		
		super.onDestroy();
		try {
			scheduler.shutdown();
			client.disconnect();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_control;
	}

}
