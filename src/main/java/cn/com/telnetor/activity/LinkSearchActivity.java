/*
 * Runs the screen that pairs a new device over Wi-Fi and registers it with the server. On creation
 * it listens for broadcast UDP JSON reports and starts one of two provisioning helpers, chosen by
 * GlobalManager.ma.linkDeviceType, and it shows a 90-second countdown. A Timer sends what=1
 * messages each second to timeHandler, which updates the clock on the UI thread and, at zero,
 * stops the helper and opens a dialog. what=2 messages switch the three step icons through
 * changeIndex. A "oneshot" report either jumps to device settings for a device being relinked, or
 * is recorded once in listMac and sent to addDevice, whose success returns to MainActivity.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.EsptouchSDK;
import cn.com.telnetor.util.OneShotSDK;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.view.AnimImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkSearchActivity extends BaseActivity implements View.OnClickListener {
	
	private Button btnBack;
	private TextView tvTitle;
	private TextView tv_text;
	private AnimImageView iv_image;
	private AnimImageView iv_search;
	private ImageView iv_search_w;
	private ImageView iv_add_g;
	private ImageView iv_add_w;
	private ImageView iv_cloud_w;
	private ImageView iv_cloud_g;
	private TextView tv_time;
	
	private BroadcastReceiver mReceiver;
	private IntentFilter intentFilter;
	
	/**
	 * Entries are semicolon-joined strings "mac;ip;devtype;name;flag;", where onUDPReceive writes
	 * flag 1. getDeviceInfo may rewrite an entry with flag 0 followed by the owner's nick.
	 */
	private List<String> listMac = new ArrayList<String>();
	private Handler handler = new Handler();
	private int macCount = 0;
	private int addcount = 0;
	/**
	 * Entries are "mac;type;name". onClick splits them back into the three addDevice arguments.
	 */
	private List<String> mCheckList = new ArrayList<String>();
	
	/**
	 * Step shown by changeIndex: 0 searching, 1 adding, 2 cloud.
	 */
	private int index = 0;
	/**
	 * Remaining seconds, lowered by one on each timer tick, so 90 is shown as 01:30.
	 */
	private int time = 90;
	private Timer timer = null;
	
	private OneShotSDK oneShotSDK;
	private EsptouchSDK esptouchSDK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Only intents carrying a "json" string extra are passed to onUDPReceive.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getExtras().getString("json") != null) {
					onUDPReceive(intent.getExtras().getString("json"));
				}

			}

		};
		// The action must match the one the UDP broadcaster sends. On API 33 and later the
		// receiver is registered as not exported, so only broadcasts from this app reach it.
		intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
		

		
		// Type 0 starts OneShotSDK with only the password, and type 2 starts EsptouchSDK with
		// SSID, password and BSSID. For any other type no helper is created here.
		switch (GlobalManager.ma.linkDeviceType) {
			case 0:
				oneShotSDK = new OneShotSDK(this);
				oneShotSDK.startLink(GlobalManager.ma.wifiPwd);
				break;
			case 2:
				esptouchSDK = new EsptouchSDK(this);
				esptouchSDK.executeEsptouch(GlobalManager.ma.wifiStr, GlobalManager.ma.wifiPwd,GlobalManager.ma.bssidStr);
				break;
			default:
				break;
		}

		// Views are bound and the countdown starts only after the receiver and helper are set up.
		init();
	}
	
	private void init() {
		// ===== Title =====
		tvTitle =  findViewById(R.id.tvTitle);
		btnBack =  findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		tvTitle.setText(R.string.adddevice);
		tv_text = findViewById(R.id.tv_text);
		tv_time = findViewById(R.id.tv_time);
		iv_image = findViewById(R.id.iv_image);
		iv_search = findViewById(R.id.iv_search);
		iv_search_w = findViewById(R.id.iv_search_w);
		iv_add_g = findViewById(R.id.iv_add_g);
		iv_add_w = findViewById(R.id.iv_add_w);
		iv_cloud_w = findViewById(R.id.iv_cloud_w);
		iv_cloud_g = findViewById(R.id.iv_cloud_g);
		// Eighteen frames at 100 ms each give a 1.8 s loop.
		iv_image.setImages(new int[] { R.mipmap.search_device1,R.mipmap.search_device2, R.mipmap.search_device3,
				R.mipmap.search_device4,R.mipmap.search_device5, R.mipmap.search_device6,R.mipmap.search_device7,
				R.mipmap.search_device8, R.mipmap.search_device9,R.mipmap.search_device10, R.mipmap.search_device11,
				R.mipmap.search_device12, R.mipmap.search_device13,R.mipmap.search_device14, R.mipmap.search_device15,
				R.mipmap.search_device16,R.mipmap.search_device17, R.mipmap.search_device18 });
		iv_image.setIntervalTime(100);		
		iv_image.startAnim();
		
				
		// Twenty-one frames at 100 ms make the searching spinner, which changeIndex stops once the
		// search step is left.
		iv_search.setImages(new int[] { R.drawable.loading1, R.drawable.loading2,R.drawable.loading3,R.drawable.loading4, R.drawable.loading5, 
				R.drawable.loading6,R.drawable.loading7, R.drawable.loading8, R.drawable.loading9,R.drawable.loading10, R.drawable.loading11,
				R.drawable.loading12,R.drawable.loading13, R.drawable.loading14, R.drawable.loading15,	R.drawable.loading16,
				R.drawable.loading17, R.drawable.loading18,	R.drawable.loading19, R.drawable.loading20, R.drawable.loading21 });
		iv_search.setIntervalTime(100);
		iv_search.startAnim();
		
		// An existing timer is reused instead of being replaced.
		if (timer == null) {
			timer = new Timer();
		}
		// The TimerTask runs on the Timer's own thread, so it only posts to timeHandler and never
		// touches views. The first tick comes after 1 s, and later ticks follow every second.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				timeHandler.sendMessage(message);
			}

		}, 1000, 1000);
		
		// Shows the start value before the first tick: 90 gives m=1 and s=30, so "01:30".
		int m = time / 60;
		int s = time % 60;
		tv_time.setText(String.format("%02d", m) + ":" + String.format("%02d", s));
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {// 返回
			finish();
		} else if (id == R.id.btn_finish) {// 完成
			if(mCheckList.size() == 0)
				finish();
			for (int i = 0; i < mCheckList.size(); i++) {
				addDevice(mCheckList.get(i).split(";")[0], mCheckList.get(i).split(";")[1], mCheckList.get(i).split(";")[2]);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Only a RESULT_OK from the timeout dialog (request 1001) is passed back to the caller,
		// and then this screen closes.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1001:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds one relative query with user id, encoded password, token, time zone, device id,
	 * encoded nick and type. SendHttpUtil then executes it, and its callback handles the response.
	 */
	public void addDevice(String mac, String type, String nick) {
		String[] params = {
				"deviceadd?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
						+ "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
						+ "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]
						+ "&timezone=" + GlobalManager.ma.nowTimeZone
						+ "&deviceid=" + mac + "&devicenick=" + SendHttpUtil.encode(nick)
						+ "&devicetype=" + type };

		SendHttpUtil httpUtil = new SendHttpUtil(this, "", false);
		httpUtil.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String response) {
				try {
					// Success requires device_add_response.result to hold a "string" field. An
					// error_response only shows a failure toast, while any other shape, or JSON
					// that cannot be parsed, changes nothing.
					if(new JSONObject(response).has("device_add_response")){
					JSONObject jsonResult = new JSONObject(response).getJSONObject("device_add_response");
					if (jsonResult.has("result")) {
						JSONObject res = jsonResult.getJSONObject("result");
						if (res.has("string")) {
							Message message = new Message();
							message.what = 2;
							message.arg1 = 2;
							// arg1=2 switches the step icons to the cloud stage before the screen
							// moves on to MainActivity.
							timeHandler.sendMessage(message);
							ToastUtils.showToast(LinkSearchActivity.this, R.string.linkwifi_addsuccess);
							// Flags the device list for reloading and calls Start before
							// MainActivity opens.
							GlobalManager.ma.isRefershDevice = true;
							GlobalManager.getInstance().Start();
							Intent intent = new Intent(LinkSearchActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}
					}else if(new JSONObject(response).has("error_response")){
						ToastUtils.showToast(LinkSearchActivity.this, R.string.add_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		httpUtil.execute(params);
	}
	
	

	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper and
	 * may update views directly.
	 */
	private Handler timeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// For example, time 61 becomes 60 and shows "01:00". After 90 ticks it reaches 0.
				time--;
				int m = time / 60;
				int s = time % 60;
				tv_time.setText(String.format("%02d", m) + ":" + String.format("%02d", s));
				// At zero the timer is cancelled so no more ticks arrive, and the helper is
				// stopped. A dialog of type 11 then opens with request code 1001, which
				// onActivityResult handles.
				if (time == 0) {
					timer.cancel();
					switch (GlobalManager.ma.linkDeviceType) {
					case 0:
						oneShotSDK.stopConfig();
						break;
					case 1:
						break;
					case 2:
						esptouchSDK.stopConfig();
						break;
					default:
						break;
					}
					Intent intent = new Intent(LinkSearchActivity.this,DialogExitApp.class);
					intent.putExtra("type", 11);
					startActivityForResult(intent, 1001);
				}
			} else if (msg.what == 2) {
				changeIndex(msg.arg1);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// and that case is ignored here.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {

		}
		iv_image.stopAnim();
		iv_search.stopAnim();
		// Cancelling the timer stops ticks from reaching a destroyed activity, even if the
		// countdown already cancelled it.
		timer.cancel();
		// The helper is stopped here as well, even if the countdown already stopped it at zero.
		switch (GlobalManager.ma.linkDeviceType) {
			case 0:
				oneShotSDK.stopConfig();
				break;
			case 1:
				break;
			case 2:
				esptouchSDK.stopConfig();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only reports whose "type" is "oneshot" are handled. A missing mac, ip, devtype or name
	 * becomes an empty string.
	 */
	public void onUDPReceive(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("type")) {
				String type = jsonObject.getString("type");
				if (type.equals("oneshot")) {
					String macmsg = "";
					if (jsonObject.has("mac")) {
						macmsg = String.valueOf(jsonObject.getString("mac"));
					}
					// In update mode (linkDeviceAddOrUpdate == 1) a report from the device being
					// relinked opens DeviceSettingActivity. The screen passes the Device from
					// mDeviceVector whose id matches; if several match the last one wins, and if
					// none match no extra is added.
					if(macmsg.equals(GlobalManager.ma.linkDeviceMac)&&GlobalManager.ma.linkDeviceAddOrUpdate==1){
						ToastUtils.showToast(this, R.string.link_success);
						Intent pageCur = new Intent(this, DeviceSettingActivity.class);
						for (DbManager.Device device : GlobalManager.ma.mDeviceVector)
							if (device.mParams[DbManager.Device.mDeviceId].equals(macmsg))
								pageCur.putExtra("device", device);
						startActivity(pageCur);
						finish();
						return;
					}
					String ipmsg = "";
					if (jsonObject.has("ip")) {
						ipmsg = String.valueOf(jsonObject.getString("ip"));
					}
					String typemsg = "";
					if (jsonObject.has("devtype")) {
						typemsg = String.valueOf(jsonObject.getString("devtype"));
					}
					String namemsg = "";
					if (jsonObject.has("name")) {
						// The name is trimmed and passed through replaceBlank before it is stored
						// or sent.
						namemsg = SendByteUtil.replaceBlank(jsonObject.getString("name").trim());
					}
					String info = macmsg + ";" + ipmsg + ";" + typemsg + ";" + namemsg + ";1;";
					boolean flag = false;
					// A device counts as already seen when an existing entry starts with the same
					// four fields, whatever flag follows. This keeps repeated reports from causing
					// a second add.
					for (String temp : listMac) {
						if (temp.indexOf(macmsg + ";" + ipmsg + ";" + typemsg
								+ ";" + namemsg) == 0) {
							flag = true;
						}
					}
					if (!flag) {
						listMac.add(info);
						// arg1=1 switches the icons to the adding step, and then the device is
						// sent to the server.
						Message message = new Message();
						message.what = 2;
						message.arg1 = 1;
						timeHandler.sendMessage(message);
						addDevice(macmsg,typemsg,namemsg);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows exactly one image from each pair (search, add, cloud), and only index 0 keeps the
	 * search animation running. Other values are stored but change no view.
	 */
	private void changeIndex(int arg1) {
		index = arg1;
		if (index == 0) {
			iv_search.startAnim();
			iv_search_w.setVisibility(View.GONE);
			iv_search.setVisibility(View.VISIBLE);
			iv_add_w.setVisibility(View.VISIBLE);
			iv_add_g.setVisibility(View.GONE);
			iv_cloud_w.setVisibility(View.VISIBLE);
			iv_cloud_g.setVisibility(View.GONE);
		} else if (index == 1) {
			iv_search.stopAnim();
			iv_search_w.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.GONE);
			iv_add_w.setVisibility(View.GONE);
			iv_add_g.setVisibility(View.VISIBLE);
			iv_cloud_w.setVisibility(View.VISIBLE);
			iv_cloud_g.setVisibility(View.GONE);
		} else if (index == 2) {
			iv_search.stopAnim();
			iv_search_w.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.GONE);
			iv_add_w.setVisibility(View.VISIBLE);
			iv_add_g.setVisibility(View.GONE);
			iv_cloud_w.setVisibility(View.GONE);
			iv_cloud_g.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取设备信息
	 */
	private void getDeviceInfo(final String deviceEntry) {
		String[] params = { "deviceinfo?userid="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password="
				+ SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&deviceid="
				+ deviceEntry.split(";")[0] };

		SendHttpUtil httpUtil = new SendHttpUtil(this, "", false);
		httpUtil.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String response) {

				try {
					if(new JSONObject(response).has("device_info_response")){
					JSONObject jsonResult = new JSONObject(response).getJSONObject("device_info_response");
					if (jsonResult.has("deviceinfos")) {
						JSONObject deviceinfos = jsonResult.getJSONObject("deviceinfos");
						if (deviceinfos.has("deviceinfos")) {
							for (int i = 0; i < deviceinfos.getJSONArray("deviceinfos").length(); i++) {
								JSONObject infoJo = deviceinfos.getJSONArray("deviceinfos").getJSONObject(i);
								
								DbManager.Device device = new DbManager.Device();
								if (infoJo.has("deviceid"))
									device.mParams[DbManager.Device.mDeviceId] = infoJo.getString("deviceid");
								if (infoJo.has("type"))
									device.mParams[DbManager.Device.mDeviceType] = infoJo.getString("type");
								if (infoJo.has("nick")) {
									device.mParams[DbManager.Device.mDeviceName] = infoJo.getString("nick");
									// A nick of "unknown" or an empty nick is replaced by the
									// device id.
									if (device.mParams[DbManager.Device.mDeviceName].equals("unknown") || device.mParams[DbManager.Device.mDeviceName].equals("")) {
										device.mParams[DbManager.Device.mDeviceName] = device.mParams[DbManager.Device.mDeviceId];
									}
								}
								if (infoJo.has("image"))
									device.mParams[DbManager.Device.mDevice_url] = infoJo.getString("image");
								if (infoJo.has("owner"))
									device.mParams[DbManager.Device.mDeviceUserId] = infoJo.getString("owner");
								if (infoJo.has("ownernick"))
									device.mParams[DbManager.Device.mDeviceUserNick] = infoJo.getString("ownernick");
								if (infoJo.has("k1"))
									device.mParams[DbManager.Device.mDeviceVcc1name] = infoJo.getString("k1");
								if (infoJo.has("k2"))
									device.mParams[DbManager.Device.mDeviceVcc2name] = infoJo.getString("k2");
								if (infoJo.has("k3"))
									device.mParams[DbManager.Device.mDeviceVcc3name] = infoJo.getString("k3");
								if (infoJo.has("k4"))
									device.mParams[DbManager.Device.mDeviceVcc4name] = infoJo.getString("k4");
								if (device.mParams[DbManager.Device.mDeviceUserId] != null && !device.mParams[DbManager.Device.mDeviceUserId].equals("")) {
									for (int j = 0; j < listMac.size(); j++) {
										if (deviceEntry.equals(listMac.get(j))) {
											listMac.remove(j);
											String temp = deviceEntry.substring(0,
													deviceEntry.length() - 2)+ "0;" + device.mParams[DbManager.Device.mDeviceUserNick];
											if (!listMac.contains(temp)) {
												listMac.add(j, temp);
											}
										}
									}
									String str = "\"" + device.mParams[DbManager.Device.mDeviceId] + "\"" + getString(R.string.searchdevice_hasuser);
									ToastUtils.showToast(1, LinkSearchActivity.this, str);
								} else {
									// An unowned device is queued in mCheckList as mac, type and
									// name (fields 0, 2 and 3) and is also added at once.
									String[] temp = deviceEntry.split(";");
									mCheckList.add(temp[0] + ";" + temp[2] + ";" + temp[3]);
									addDevice(temp[0], temp[2], temp[3]);
								}
							}
						}
					}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

		});
		
		httpUtil.execute(params);
	}
	
	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_linksearch;
	}
}
