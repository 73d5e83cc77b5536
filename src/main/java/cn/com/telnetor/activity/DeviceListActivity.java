/*
 * Fetches from the server the devices owned by one user and lists them. onCreate reads the
 * "infitem" and "type" extras, and init binds the views and an adapter over the shared mVector
 * before it requests the list for that item's user id. The request runs asynchronously. Its
 * callback parses the JSON reply, appends matching devices to mVector, then notifies the adapter
 * so the list redraws. The back button just finishes the screen.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.DeviceListAdapter;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;
	private ListView mLv;
	/**
	 * Item passed in by the caller; only its user id is used here, as the target of the device
	 * query.
	 */
	private DbManager.InfItem mInfItem;
	/**
	 * Backing list shared with the adapter and filled in place by the request callback, so the
	 * adapter must keep this same instance.
	 */
	private Vector<DbManager.Device> mVector = new Vector<DbManager.Device>();
	private DeviceListAdapter mAdapter;
	/**
	 * Display mode from the "type" extra, handed unchanged to the adapter.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInfItem = (DbManager.InfItem) getIntent().getExtras().get("infitem");
		type = getIntent().getExtras().getInt("type");
		init();
	}

	private void init() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		mLv = (ListView) findViewById(R.id.lv_result);
		btnBack.setOnClickListener(this);

		btnBack.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.devicelist_title2);
		// The adapter exists before the request starts, so devices added later appear once
		// notifyDataSetChanged runs.
		mAdapter = new DeviceListAdapter(this, mVector,type);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		getDeviceList(mInfItem.mParams[DbManager.InfItem.mUserId]);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}

	/**
	 * The caller's credentials (user id, encoded password, token) come from the global signed-in
	 * item; the userid argument is sent only as targetid and reused as the owner filter below.
	 */
	public void getDeviceList(final String userid) {
		String api = "deviceget?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
				+ "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&targetid=" + userid;

		SendHttpUtil sh = new SendHttpUtil(this, "");
		sh.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				try {
					// Expected reply shape is device_get_response.deviceinfos.deviceinfos holding
					// an array; if any level is missing, nothing is added and the adapter is not
					// notified.
					if (new JSONObject(result).has("device_get_response")) {
						JSONObject res = new JSONObject(result)
								.getJSONObject("device_get_response");
						if (res.has("deviceinfos")) {
							if (res.getJSONObject("deviceinfos").has(
									"deviceinfos")) {
								for (int i = 0; i < res
										.getJSONObject("deviceinfos")
										.getJSONArray("deviceinfos").length(); i++) {
									JSONObject deviceinfo = res
											.getJSONObject("deviceinfos")
											.getJSONArray("deviceinfos")
											.getJSONObject(i);
									DbManager.Device d = new DbManager.Device();
									if (deviceinfo.has("deviceid")) {
										d.mParams[DbManager.Device.mDeviceId] = deviceinfo
												.getString("deviceid");
									}

									if (deviceinfo.has("type")) {
										d.mParams[DbManager.Device.mDeviceType] = deviceinfo
												.getString("type");
									}

									if (deviceinfo.has("nick")) {
										d.mParams[DbManager.Device.mDeviceName] = deviceinfo
												.getString("nick");
										// An empty or "unknown" nick falls back to the device id,
										// e.g. nick "" with deviceid "A1" is shown as "A1".
										if (d.mParams[DbManager.Device.mDeviceName].equals("unknown")
												|| d.mParams[DbManager.Device.mDeviceName].equals("")) {
											d.mParams[DbManager.Device.mDeviceName] = d.mParams[DbManager.Device.mDeviceId];
										}
									}

									if (deviceinfo.has("image")) {
										d.mParams[DbManager.Device.mDevice_url] = deviceinfo
												.getString("image");
									}
									if (deviceinfo.has("owner")) {
										d.mParams[DbManager.Device.mDeviceUserId] = deviceinfo
												.getString("owner");
									}
									if (deviceinfo.has("ownernick")) {
										d.mParams[DbManager.Device.mDeviceUserNick] = deviceinfo
												.getString("ownernick");
									}
									if (deviceinfo.has("k1")) {
										d.mParams[DbManager.Device.mDeviceVcc1name] = deviceinfo
												.getString("k1");
									}
									if (deviceinfo.has("k2")) {
										d.mParams[DbManager.Device.mDeviceVcc2name] = deviceinfo
												.getString("k2");
									}
									if (deviceinfo.has("k3")) {
										d.mParams[DbManager.Device.mDeviceVcc3name] = deviceinfo
												.getString("k3");
									}
									if (deviceinfo.has("k4")) {
										d.mParams[DbManager.Device.mDeviceVcc4name] = deviceinfo
												.getString("k4");
									}

									// Only devices whose owner equals the requested user id are
									// kept; other entries in the reply are dropped.
									if(d.mParams[DbManager.Device.mDeviceUserId].equals(userid)){
										mVector.add(d);
									}

								}
								// A single notify after the loop refreshes the list once for the
								// whole batch.
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				} catch (JSONException e) {
					// A parse error is only logged; devices added before it stay in mVector, but
					// the adapter is not notified of them.
					e.printStackTrace();
				}
			}
		});
		sh.execute(new String[] { api });
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_undecideddevice;
	}
}
