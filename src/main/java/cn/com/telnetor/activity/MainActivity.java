/*
 * Hosts the main tabbed screen, where five radio buttons each show one page fragment in a shared
 * container and a single transaction hides the others. On create it starts UDP receiving and
 * registers a receiver for the "cn.com.telnetor.android.UDPreceive" action. That receiver passes
 * link events and per-MAC byte payloads to matching devices and to the device page. It also reads
 * the installed version code and compares it with a server version on a background thread. Resume
 * starts BLE scanning when Bluetooth is on, and pause stops it. Dialog, image-pick and camera
 * results come back through onActivityResult and are routed by request code to the "me" and
 * "found" pages.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.com.telnetor.R;
import cn.com.telnetor.util.BleControlUtil;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.wandersnail.ble.EasyBLE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the checked-change listener so that every tab radio button registered in init reports
 * to onCheckedChanged.
 */
public class MainActivity extends BaseFragmentActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Registered in onCreate; finish later calls exitApp on it.
	 */
	private ActivityTack tack = ActivityTack.getInstanse();
	
	/**
	 * Each page stays null until init restores it by tag or an attachTab method creates it, so
	 * every use outside switchToPage checks or assumes that it exists.
	 */
	private FragmentDevice mFragmentDevice;
	private FragmentList mFragmentList;
	private FragmentFound mFragmentFound;
	private FragmentMe mFragmentMe;
	private Fragment mFragmentMessage;
	private FragmentManager mFm = getSupportFragmentManager();
	/**
	 * The current transaction, begun anew on each tab switch; the attachTab methods only queue add
	 * or show on it, so they must run between beginTransaction and commit in switchToPage.
	 */
	private FragmentTransaction mFt;
	private BroadcastReceiver mReceiver;
	private IntentFilter intentFilter;
	static int listsize = 0;
	private int versionCode = 0;
	private boolean bluetoothAsked = false;
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static FragmentActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tack.addActivity(this);
		activity = this;
		GlobalManager.getInstance().BeginUdpRecieve();
		init();
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast on this action must carry extras; the link check and the MAC
				// payload check are independent, so one intent can trigger both.
				if (intent.getExtras().getString("link")!=null){
					onLink();
				}
				if (intent.getExtras().getString("mac") != null
						&& intent.getExtras().get("bytes") != null) {
					byte[] data = (byte[]) intent.getExtras().get("bytes");
					String mac = intent.getExtras().getString("mac");
					onUDPReceiveMac(data, mac);
				}
			}
		};
		intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
		// From Android 13 a receiver registered at runtime must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps it to broadcasts sent from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}

		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// getLongVersionCode exists from API 28; the cast to int keeps only the low 32 bits.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				versionCode = (int) packageInfo.getLongVersionCode();
			} else {
				versionCode = packageInfo.versionCode;
			}
			// The server check starts only when the installed version code was read; otherwise
			// versionCode stays 0.
			getServerVersion();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		GlobalManager.ma.getTimeZone();
	}

	private void init() {
		int[] allIds = { R.id.radio_device, R.id.radio_me, R.id.radio_list,
				R.id.radio_found, R.id.radio_message };

		for (int id : allIds) {
			RadioButton btn = (RadioButton) findViewById(id);
			btn.setOnCheckedChangeListener(this);
		}
		// a restored screen gets its pages back from the fragment manager
		mFragmentDevice = (FragmentDevice) mFm.findFragmentByTag("device");
		mFragmentList = (FragmentList) mFm.findFragmentByTag("list");
		mFragmentFound = (FragmentFound) mFm.findFragmentByTag("found");
		mFragmentMe = (FragmentMe) mFm.findFragmentByTag("me");
		mFragmentMessage = mFm.findFragmentByTag("message");
		mFt = mFm.beginTransaction();
		// Only the device page is added up front, and it stays hidden; when checking the device
		// button below changes its state, onCheckedChanged runs switchToPage, which shows it.
		if (mFragmentDevice == null) {
			mFragmentDevice = new FragmentDevice();
			mFt.add(R.id.fragment_container, mFragmentDevice, "device");
			mFt.hide(mFragmentDevice);
		}
		mFt.commit();
		RadioButton radioDevice = (RadioButton) findViewById(R.id.radio_device);
		radioDevice.setChecked(true);
	}

	@Override
	public void finish() {
		super.finish();
		// The activity finishes first; 300 ms later the whole activity stack is closed through the
		// tracker.
		Handler dHandler = new Handler();
		dHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				tack.exitApp();
			}
		}, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Main", "onResume");
		// Scanning and the enable prompt both require EasyBLE to be initialized; otherwise resume
		// does nothing Bluetooth-related.
		if (EasyBLE.getInstance().isInitialized()){
			if (EasyBLE.getInstance().isBluetoothOn()) {
				doStartScan();
			} else if (!bluetoothAsked) {
				bluetoothAsked = true;   // asked once: a declined prompt is not shown again on every resume
				try {
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivity(intent);
				} catch (Exception ignored) {
				}
			}
		}
	}
	private void doStartScan() {
		BleControlUtil.getInstance().reScanDeviceNoClear();
		BleControlUtil.getInstance().startThread();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan that onResume started, but only when EasyBLE is initialized.
		if (EasyBLE.getInstance().isInitialized()){
			EasyBLE.getInstance().stopScan();
		}

	}

	@Override
	protected void onDestroy() {

		GlobalManager.ma.onRelease();
		try {
			// The exception is swallowed so that destruction goes on if the receiver is no longer
			// registered.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button being unchecked also fires this callback; ignoring it means only the newly
		// selected tab switches pages.
		if (!isChecked) {
			return;
		}

		switchToPage(buttonView.getId());
	}

	private void switchToPage(int id) {
		RadioButton mRadioDevice = (RadioButton) findViewById(R.id.radio_device);
		RadioButton mRadioMe = (RadioButton) findViewById(R.id.radio_me);
		RadioButton mRadioFound = (RadioButton) findViewById(R.id.radio_found);
		RadioButton mRadioList = (RadioButton) findViewById(R.id.radio_list);
		RadioButton mRadioMessage = (RadioButton) findViewById(R.id.radio_message);
		// All tabs are made clickable again, then only the selected one is made unclickable, so
		// tapping the current tab does nothing.
		mRadioDevice.setClickable(true);
		mRadioMe.setClickable(true);
		mRadioFound.setClickable(true);
		mRadioList.setClickable(true);
		mRadioMessage.setClickable(true);
		
		mFt = mFm.beginTransaction();

		// Every existing page is hidden, so after the switch below exactly one page is added or
		// shown in the same transaction.
		if (mFragmentDevice != null) {
			mFt.hide(mFragmentDevice);
		}
		if (mFragmentList != null) {
			mFt.hide(mFragmentList);
		}
		if (mFragmentFound != null) {
			mFt.hide(mFragmentFound);
		}
		if (mFragmentMe != null) {
			mFt.hide(mFragmentMe);
		}
		if (mFragmentMessage != null) {
			mFt.hide(mFragmentMessage);
		}

		switch (id) {
		case R.id.radio_device: {
			attachTabDevice();
			mRadioDevice.setClickable(false);
			break;
		}
		case R.id.radio_found: {
			attachTabFound();
			mRadioFound.setClickable(false);
			break;
		}
		case R.id.radio_list: {
			attachTabList();
			mRadioList.setClickable(false);
			break;
		}
		case R.id.radio_me: {
			attachTabMe();
			mRadioMe.setClickable(false);
			break;
		}
		case R.id.radio_message: {
			attachTabMessage();
			mRadioMessage.setClickable(false);
			break;
		}
		}

		mFt.commit();
	}

	/**
	 * On the first visit the page is added with a tag so that init can find it after the activity
	 * is recreated; later visits only show it.
	 */
	private void attachTabFound() {
		if (mFragmentFound == null) {
			mFragmentFound = new FragmentFound();
			mFt.add(R.id.fragment_container, mFragmentFound, "found");
		} else {
			mFt.show(mFragmentFound);
		}
	}

	private void attachTabDevice() {
		if (mFragmentDevice == null) {
			mFragmentDevice = new FragmentDevice();
			mFt.add(R.id.fragment_container, mFragmentDevice, "device");
		} else {
			mFt.show(mFragmentDevice);
		}
	}

	private void attachTabList() {
		if (mFragmentList == null) {
			mFragmentList = new FragmentList();
			mFt.add(R.id.fragment_container, mFragmentList, "list");
		} else {
			mFt.show(mFragmentList);
		}
	}

	private void attachTabMe() {
		if (mFragmentMe == null) {
			mFragmentMe = new FragmentMe();
			mFt.add(R.id.fragment_container, mFragmentMe, "me");
		}else {
			mFt.show(mFragmentMe);
		}
	}

	private void attachTabMessage() {
		if (mFragmentMessage == null) {
			mFragmentMessage = new FragmentMessage();
			mFt.add(R.id.fragment_container, mFragmentMessage, "message");
		} else {
			mFt.show(mFragmentMessage);
		}
	}

	@Override
	public void onBackPressed() {
		// 退出程序
		Intent intent = new Intent(MainActivity.this, DialogExitApp.class);
		intent.putExtra("type", 0);
		startActivityForResult(intent, 1030);
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_main;
	}

	public void onLink(){
		if (mFragmentDevice != null){
			mFragmentDevice.onUDPReceive();
		}
	}
	/**
	 * Every device in mDeviceVector whose id equals the MAC gets the bytes; an empty MAC skips
	 * matching, but the device page is still refreshed.
	 */
	public void onUDPReceiveMac(byte[] data, String mac) {
		if (!mac.equals("")) {
			for (int i = 0; i < GlobalManager.ma.mDeviceVector.size(); i++) {
				DbManager.Device device = GlobalManager.ma.mDeviceVector
						.get(i);
				if (device.mParams[DbManager.Device.mDeviceId].equals(mac)) {
					SendByteUtil.notifyBytes(device, data);
				}
			}
		}
		if (mFragmentDevice!=null){
			mFragmentDevice.onUDPReceive();
		}
	}

	/**
	 * The "version" string is parsed as a double and truncated, e.g. "12.7" becomes 12. The
	 * download URL is stored before any check. The dialog appears only when that number differs
	 * from the skipped version and is greater than the installed code.
	 */
	private void getVersion(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			String serverVersion = jo.getString("version");
			SendHttpUtil.download_url = jo.getString("apk");
			final int vNum = (int) Double.parseDouble(serverVersion);
			int mnum = SP_Util.getSkipVersion(this);
			if (mnum == vNum) {
				return;
			}
			if (vNum != versionCode) {
				if (versionCode < vNum) {// 检测到新版本
					// This runs on the network thread, so starting the dialog activity is posted
					// to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 启动dialog
							Intent intent = new Intent(MainActivity.this,
									DialogExitApp.class);
							intent.putExtra("type", 4);
							intent.putExtra("version", vNum);
							startActivity(intent);
						}
					});

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getServerVersion() {
		// Packages whose name contains "global" skip the server version check.
		if (this.getPackageName().toLowerCase().contains("global")){
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = SendHttpUtil.version_url;

				try {
					URL Url = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection) Url
							.openConnection();
					// Both the connect and the read timeout are 60 seconds.
					urlConnection.setConnectTimeout(1000 * 60);
					urlConnection.setReadTimeout(1000 * 60);
					InputStream in = urlConnection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
					String line = "";
					StringBuffer content = new StringBuffer();
					// readLine drops line breaks, so the lines are joined without separators
					// before JSON parsing.
					while ((line = bufferedReader.readLine()) != null) {
						content.append(line);
					}
					getVersion(content.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			mFragmentMe.cropCameraPhoto();
			break;
		case 2:
			// From Android M the cropped bitmap is read from the "data" extra; older versions use
			// changeImage instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Bundle bundle = data.getExtras();
				Bitmap bitmap = bundle.getParcelable("data");
				mFragmentMe.changeImageByBitmap(bitmap);
			} else {
				mFragmentMe.changeImage();
			}
			break;
		case 3:
			Uri uri = data.getData();
			mFragmentMe.startActionCrop(uri);
			break;
		// A type of 0 picks an image from the gallery; any other type goes to the camera. If the
		// camera permission is held but the camera cannot be opened, dialog type 15 is shown as
		// request 2002, and an OK result there starts the camera anyway.
		case 1001:
			if (data.getExtras().getInt("type") == 0) {
				mFragmentMe.startImagePick();
			}else {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && !isCameraUseable()){
					Intent typeIntent = new Intent(this, DialogExitApp.class);
					typeIntent.putExtra("type", 15);
					startActivityForResult(typeIntent, 2002);
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
					if (hasPermission != PackageManager.PERMISSION_GRANTED) {
						// The answer arrives in onRequestPermissionsResult under code 301.
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 301);
						return;
					}
					mFragmentMe.startActionCamera();
				}else {
					mFragmentMe.startActionCamera();
				}
			}
			break;
		// Request 1020 reloads the data of the found page.
		case 1020:
			mFragmentFound.findData();
			break;
		case 1030:
			finish();
			break;
		case 2002:
			mFragmentMe.startActionCamera();
			break;
		default:
			break;
		}
	}

	/**
	 * Requests all four storage and location permissions together as request 300 when any one of
	 * them is missing.
	 */
	private void mayRequestLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int storagePermissionBack = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int storagePermissionRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			int coarsePermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
			if (storagePermissionBack != PackageManager.PERMISSION_GRANTED || storagePermissionRead
					!= PackageManager.PERMISSION_GRANTED || coarsePermission != PackageManager.PERMISSION_GRANTED
					|| locationPermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
						.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION}, 300);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For request 300, neither branch takes any action.
		if (requestCode == 300) {
			if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
			} else if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
		}else if (requestCode == 301){
			// A granted camera permission from request 301 starts the camera right away.
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				  mFragmentMe.startActionCamera();
			} else if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
			}
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Opens the default camera and writes its parameters back; any exception, including a null
	 * camera, gives false. A camera that was opened is always released.
	 */
	public boolean isCameraUseable() {
		boolean canUse = true;
		Camera mCamera = null;
		try {
			mCamera = Camera.open();
			Camera.Parameters mParameters = mCamera.getParameters();
			mCamera.setParameters(mParameters);
		} catch (Exception e) {
			canUse = false;
		}
		if (mCamera != null) {
			mCamera.release();
		}
		return canUse;
	}
}
