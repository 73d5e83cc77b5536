/*
 * Lets the user pick one device from the global device list and returns it to the caller. The type
 * extra decides the filter: 0 lists devices whose type is in deviceShowType6 or 7, and any other
 * value lists types in deviceShowType2, 3 or 4. With type 1, a device of show type 2 or 3 first
 * opens DialogTriggerK to choose a trigger switch, and the answer arrives in onActivityResult. A
 * device of show type 4 returns triggerSwitch 1 at once.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.SelectDeviceAdapter;
import cn.com.telnetor.util.DbManager;

import java.util.Vector;

public class SelectDeviceActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;
	private ListView mLv;

	private int type;
	private Vector<DbManager.Device> mVector = new Vector<DbManager.Device>();
	private SelectDeviceAdapter mAdapter;
	/**
	 * Kept in a field because the dialog's answer arrives later in onActivityResult, which needs
	 * the device chosen here.
	 */
	private DbManager.Device selectDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getExtras().getInt("type");
		init();
	}

	private void init() {
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		mLv = (ListView) this.findViewById(R.id.lv_result);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		// Only 0 selects sensors; every other type value, not just 1, takes the device branch.
		if (type == 0) {
			tvTitle.setText(R.string.mind_sensor);
			mVector.clear();
			for (int i = 0; i < GlobalManager.ma.mDeviceVector.size(); i++) {
				DbManager.Device d = GlobalManager.ma.mDeviceVector.get(i);
				if (GlobalManager.deviceShowType6.contains(d.mParams[DbManager.Device.mDeviceType])
						|| GlobalManager.deviceShowType7.contains(d.mParams[DbManager.Device.mDeviceType])) {
					mVector.add(d);
				}
			}
		} else {
			tvTitle.setText(R.string.mind_device);
			mVector.clear();
			for (int i = 0; i < GlobalManager.ma.mDeviceVector.size(); i++) {
				DbManager.Device d = GlobalManager.ma.mDeviceVector.get(i);
				if (GlobalManager.deviceShowType2.contains(d.mParams[DbManager.Device.mDeviceType])
						|| GlobalManager.deviceShowType3.contains(d.mParams[DbManager.Device.mDeviceType])
						|| GlobalManager.deviceShowType4.contains(d.mParams[DbManager.Device.mDeviceType])) {
					mVector.add(d);
				}
			}
		}
		mAdapter = new SelectDeviceAdapter(this, mVector);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectDevice = mVector.get(position);
				// For type values other than 1, the device is returned without a triggerSwitch
				// extra.
				if(type==1){
					if (GlobalManager.deviceShowType2.contains(selectDevice.mParams[DbManager.Device.mDeviceType])) {
						Intent i = new Intent(SelectDeviceActivity.this, DialogTriggerK.class);
						i.putExtra("type", 2);
						startActivityForResult(i, 0);
					}else if (GlobalManager.deviceShowType3.contains(selectDevice.mParams[DbManager.Device.mDeviceType])) {
						Intent i = new Intent(SelectDeviceActivity.this, DialogTriggerK.class);
						i.putExtra("type", 3);
						startActivityForResult(i, 0);
					}else{
						// By the list filter this device is in deviceShowType4, so it gets
						// triggerSwitch 1 without a dialog.
						Intent i = getIntent();
						i.putExtra("triggerSwitch", 1);
						i.putExtra("device", selectDevice);
						setResult(RESULT_OK, i);
						finish();
					}
				}else{
					Intent i = getIntent();
					i.putExtra("device", selectDevice);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled trigger dialog leaves this screen open so another device can be picked.
		if(resultCode!=RESULT_OK)return;
		switch (requestCode) {
		case 0:
			// Request code 0 is the only one used; the dialog's triggerSwitch is forwarded
			// together with the stored device.
			Intent i = getIntent();
			i.putExtra("triggerSwitch", data.getExtras().getInt("triggerSwitch"));
			i.putExtra("device", selectDevice);
			setResult(RESULT_OK, i);
			finish();
			break;
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_undecideddevice;
	}
}
