/*
 * Sends the phone's Wi-Fi password to a device through the smart-config library's UDP mode, then
 * waits for that device to report back. onStart scans the visible networks, records each one's
 * security type and shows the current SSID, refilling a password typed there earlier. The start
 * button launches UDPReqThread, which keeps calling startConfig while isStart holds; confPost then
 * resets state on the main thread. A broadcast receiver passes UDP replies to onUDPReceive, which
 * closes the screen when a reply's mac equals the "devicemac" extra.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.ToastUtils;

import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSetLinkActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Security codes that onStart picks from scan capabilities and that createWifiConfig takes as
	 * its Type.
	 */
	public static final int TYPE_NO_PASSWD = 0x11;
	public static final int TYPE_WEP = 0x12;
	public static final int TYPE_WPA = 0x13;

	private Button btnStartLink;

	private TextView tv_ssid;
	private EditText etPassword;
	private ImageView iv_visibility;

	private Button btnBack;
	private TextView tvTitle;

	private SmartConfigFactory factory = null;
	private ISmartConfig smartConfig = null;
	private List<String> listMac = new ArrayList<String>();
	private List<String> listSsid = new ArrayList<String>();
	/**
	 * SSID to the last password sent for it; written when a send ends and read in onStart to
	 * prefill the field. It lives only as long as this activity instance.
	 */
	private HashMap<String, String> hashmap = new HashMap<String, String>();

	/**
	 * SSID to one of the TYPE_ codes, rebuilt on each onStart; a repeated SSID keeps the last scan
	 * result's type.
	 */
	private HashMap<String, Integer> hashmapSecurity = new HashMap<String, Integer>();

	/**
	 * Written on the UI thread and read by the worker loop; volatile so that clearing it ends that
	 * loop.
	 */
	private volatile boolean isStart = false;

	/**
	 * Set in onCreate; its application context is used for the Wi-Fi service in onStart and on the
	 * worker thread.
	 */
	private static DeviceSetLinkActivity owner;

	private Handler handler = new Handler();
	/**
	 * Set by the worker from a OneShotException and read by confPost after the post hands control
	 * to the main thread.
	 */
	private int errorId = 0;

	private String psw = null;

	private BroadcastReceiver mReceiver;
	private IntentFilter intentFilter;

	private String devicemac = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		owner = this;

		// MAC to wait for, compared exactly (case-sensitive) with the "mac" of each reply.
		devicemac = getIntent().getExtras().getString("devicemac");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without a "json" extra are ignored.
				if (intent.getExtras().getString("json") != null) {
					onUDPReceive(intent.getExtras().getString("json"));
				}
			}
		};

		intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
		// From Android 13 a runtime receiver must declare an export flag; RECEIVER_EXPORTED lets
		// the action also arrive from outside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter,Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}

		init();
	}

	private void init() {
		btnStartLink = (Button) findViewById(R.id.startlink);
		etPassword = (EditText) findViewById(R.id.wifi_password);

		btnBack = (Button) findViewById(R.id.btnBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tv_ssid = (TextView) findViewById(R.id.tv_ssid);
		iv_visibility = (ImageView) findViewById(R.id.iv_visibility);

		btnBack.setVisibility(View.VISIBLE);
		btnStartLink.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		iv_visibility.setOnClickListener(this);

		tvTitle.setText(getText(R.string.devicesetlink_title));
		factory = new SmartConfigFactory();
		// The sender must exist before any click, since onClick, confPost and stopConfig all call
		// it.
		smartConfig = factory.createSmartConfig(ConfigType.UDP, this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.startlink) {
			// The button toggles. On start the password is captured once, so edits during sending
			// have no effect, and the field is locked.
			if (!isStart) {
				btnStartLink.setText(R.string.wifi_end);
				psw = etPassword.getText().toString();
				listMac.clear();
				isStart = true;
				setEditable(false);
				new Thread(new UDPReqThread()).start();
			} else {
				// Stopping only clears the flag and the sender; the worker then leaves its loop
				// and posts confPost.
				btnStartLink.setText(R.string.wifi_start);
				stopConfig();
			}
		} else if (id == R.id.iv_visibility) {
			// Switches between the two input types set here; the caret is then put back at the end
			// of the text.
			if (etPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			Editable etable = etPassword.getText();
			Selection.setSelection(etable, etable.length());
		} else if (id == R.id.btnBack) {
			stopConfig();
			finish();
		}
	}

	@Override
	protected void onStart() {
		// 在OnStart中获取网络列表，保持其时刻更新
		super.onStart();
		try {
			WifiManager wm = (WifiManager) owner.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// With Wi-Fi off only a toast is shown; the SSID label and both maps keep their old
			// contents.
			if (!wm.isWifiEnabled()) {
				ToastUtils.showToast(this, R.string.net_error);
			} else {
				listSsid.clear();
				hashmapSecurity.clear();
				List<ScanResult> scanList = wm.getScanResults();
				for (ScanResult result : scanList) {
					listSsid.add(result.SSID);
					int type;
					// WPA is tested before WEP, so capabilities naming both count as WPA; e.g.
					// "[WPA2-PSK-CCMP][ESS]" gives TYPE_WPA, and a string with neither gives
					// TYPE_NO_PASSWD.
					if (result.capabilities.contains("WPA")
							|| result.capabilities.contains("wpa")) {
						type = TYPE_WPA;
					} else if (result.capabilities.contains("WEP")
							|| result.capabilities.contains("wep")) {
						type = TYPE_WEP;
					} else {
						type = TYPE_NO_PASSWD;
					}
					hashmapSecurity.put(result.SSID, type);
				}

				WifiInfo wi = wm.getConnectionInfo();
				String name = null;
				if (wi != null) {
					name = wi.getSSID();
					int androidVersion = getAndroidSDKVersion();
					// Newer platforms return the SSID wrapped in double quotes; stripping them
					// turns "\"Home\"" into Home, matching the scan SSIDs and hashmap keys.
					if (androidVersion > Build.VERSION_CODES.JELLY_BEAN
							&& name.startsWith("\"")
							&& name.endsWith("\"")) {
						name = name.substring(1, name.length() - 1);
					}

					for (int i = 0; i < listSsid.size(); ++i) {
						if (name == null || name.endsWith(listSsid.get(i))) {
							break;
						}
					}
				}
				// name stays null when there is no connection info; the label is then empty and no
				// password is prefilled.
				tv_ssid.setText(name);
				if (hashmap.containsKey(name)) {
					etPassword.setText(hashmap.get(name));
					Editable etable = etPassword.getText();
					Selection.setSelection(etable, etable.length());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a configuration for the SSID and password with the given TYPE_ code, wrapping the
	 * SSID and key in quotes as literal strings. An unknown Type yields only the SSID, with every
	 * allowed set cleared.
	 */
	public WifiConfiguration createWifiConfig(String SSID, String Password,
			int Type) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedProtocols.clear();
		wifiConfig.SSID = "\"" + SSID + "\"";

		if (Type == TYPE_NO_PASSWD) {
			wifiConfig.wepKeys[0] = "";
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
		} else if (Type == TYPE_WEP) {
			wifiConfig.hiddenSSID = true;
			wifiConfig.wepKeys[0] = "\"" + Password + "\"";
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepTxKeyIndex = 0;
		} else if (Type == TYPE_WPA) {
			wifiConfig.preSharedKey = "\"" + Password + "\"";
			wifiConfig.hiddenSSID = true;
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			wifiConfig.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			wifiConfig.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
		}

		return wifiConfig;
	}

	class UDPReqThread implements Runnable {

		@Override
		public void run() {
			errorId = 0;
			try {
				WifiManager wm = (WifiManager) owner.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (wm.isWifiEnabled()) {
					// Repeats sends about every 10 ms until the flag is cleared, startConfig
					// returns false, or it throws.
					while (isStart && smartConfig.startConfig(psw)) {
						Thread.sleep(10);
					}
				}
			} catch (OneShotException e) {
				e.printStackTrace();
				errorId = e.getErrorID();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure alike: remembers the password under the displayed
				// SSID and hands cleanup to the main thread.
				hashmap.put(tv_ssid.getText().toString(),etPassword.getText().toString());
				handler.post(confPost);
			}
		}
	}

	/**
	 * Runs on the main thread after the worker ends: clears the flag, unlocks the field, stops the
	 * sender, and shows the not_supported_net toast only when errorId is 103.
	 */
	private Runnable confPost = new Runnable() {
		@Override
		public void run() {
			isStart = false;
			setEditable(true);
			smartConfig.stopConfig();
			if (errorId == 103) {
				ToastUtils.showToast(DeviceSetLinkActivity.this,R.string.not_supported_net);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops an active send first, then lets default handling close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && isStart) {
			stopConfig();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is swallowed.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException ex) {
		}

		stopConfig();
		// Drops any confPost still queued so it cannot run after the screen is gone.
		handler.removeCallbacks(confPost);
	}

	private void stopConfig() {
		// The worker sees the cleared flag at its next loop check.
		isStart = false;
		smartConfig.stopConfig();
	}

	/**
	 * Locks the password field while sending and gives it focus back afterwards.
	 */
	private void setEditable(boolean editable) {
		if (editable) {
			etPassword.setCursorVisible(true);
			etPassword.setFocusable(true);
			etPassword.setFocusableInTouchMode(true);
			etPassword.requestFocus();
		} else {
			etPassword.setCursorVisible(false);
			etPassword.setFocusable(false);
			etPassword.setFocusableInTouchMode(false);
			etPassword.clearFocus();
		}
	}

	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK_INT)
					.intValue();
		} catch (NumberFormatException e) {
			Log.e(e.toString(), e.getMessage());
		}
		return version;
	}

	/**
	 * Expects a reply such as {"type":"oneshot","mac":"..."}; other types, a non-matching mac or
	 * malformed JSON are ignored. A match shows the success toast and finishes, and onDestroy then
	 * stops the sender.
	 */
	public void onUDPReceive(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);

			if (jsonObject.has("type")) {
				if (jsonObject.getString("type").equals("oneshot")) {

					String macstr = "";
					if (jsonObject.has("mac")) {
						macstr = jsonObject.getString("mac");
					}

					if (macstr.equals(devicemac)) {
						ToastUtils.showToast(DeviceSetLinkActivity.this,R.string.link_success);
						finish();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_setlink;
	}
}
