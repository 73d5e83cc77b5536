/*
 * Shows the signed-in user's friends who do not yet have a given device shared with them, and
 * shares the device with the one tapped. onCreate copies the global friend list, initVector strips
 * out the friends listed in the intent's "mVector" extra and the user's own entry, and init binds
 * what is left to the list. A tap sends a deviceshare request through SendHttpUtil. A reply with
 * device_share_response.result.string closes the screen, and an error_response only shows a toast.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.ShareFriendAdapter;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class NoShareFriendListActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;
	private ListView mLv;

	private DbManager.Device mDevice;
	private Vector<DbManager.InfItem> mVector;
	private ShareFriendAdapter mAdapter;
	private long lasttime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice=(DbManager.Device) getIntent().getExtras().get("device");
		// Copy so the removals below leave GlobalManager.ma.mFriendVector itself unchanged; the
		// copy holds the same item objects, which lets remove() find them.
		mVector=new Vector<DbManager.InfItem>(GlobalManager.ma.mFriendVector);
		initVector();
		init();
	}

	private void initVector() {
		// The extra holds the users who already have the device. A friend is dropped when its user
		// id equals any of theirs, and the inner break stops after the first match because one
		// removal is enough.
		Vector<DbManager.InfItem> vector=new Vector<DbManager.InfItem>((List<DbManager.InfItem>) getIntent().getExtras().get("mVector"));
		for(int i=0;i<GlobalManager.ma.mFriendVector.size();i++){
			for(int j=0;j<vector.size();j++){
				if(GlobalManager.ma.mFriendVector.get(i).mParams[DbManager.InfItem.mUserId].equals(vector.get(j).mParams[DbManager.InfItem.mUserId])){
					mVector.remove(GlobalManager.ma.mFriendVector.get(i));
					break;
				}
			}
		}
		// Removes the current user's own item if it is present; remove() does nothing otherwise.
		mVector.remove(GlobalManager.ma.mInfitem);
	}

	private void init() {
		tvTitle= (TextView) this.findViewById(R.id.tvTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		mLv = (ListView) this.findViewById(R.id.lv_friend);
		mAdapter = new ShareFriendAdapter(this, mVector, 0);

		tvTitle.setText(R.string.sharefriendlist_title2);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		btnBack.setOnClickListener(this);

		btnBack.setVisibility(View.VISIBLE);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mVector, the list handed to the adapter.
				shareDevice(mVector.get(position));
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	private void shareDevice(DbManager.InfItem item) {
		String[] params = new String[1];
		// Sends the current user's id, password and token, the chosen friend's id as targetid, and
		// this device's id; each value is URL-encoded.
		params[0] = "deviceshare?userid="+encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId])+"&password="+encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])+"&targetid="+encode(item.mParams[DbManager.InfItem.mUserId])+"&token="+encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken])+"&deviceid="+encode(mDevice.mParams[DbManager.Device.mDeviceId]);
		SendHttpUtil task = new SendHttpUtil(this, "");
		task.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String result) {
				try {
					// A reply that is not JSON lands in the catch and is only logged. A
					// device_share_response without result.string leaves the screen open with no
					// message.
					if (new JSONObject(result).has("device_share_response")) {
						JSONObject json = new JSONObject(result).getJSONObject("device_share_response");
						if(json.has("result")&&json.getJSONObject("result").has("string")){
							ToastUtils.showToast(NoShareFriendListActivity.this, R.string.nosharefriendlist_sharesuccess);
							finish();
						}
					} else if (new JSONObject(result).has("error_response")) {
						ToastUtils.showToast(NoShareFriendListActivity.this, R.string.nosharefriendlist_sharefailed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(params);
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_sharefriendlist;
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding, and spaces come out
	 * as "+". The catch returns the raw text only if UTF-8 were unsupported.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
}
