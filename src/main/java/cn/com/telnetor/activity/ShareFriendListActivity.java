/*
 * Lists the users a device is shared with and lets the owner open a screen to add more. init wires
 * the views, binds FindFriendAdapter to mVector and calls getDeviceVisitor once. That method sends
 * the user's credentials and the device id to the devicevisitor endpoint, turns each returned user
 * into a DbManager.InfItem, stores it in the local database, appends it to mVector and refreshes
 * the adapter. Both header controls call addShareFriend, which hands the current list and the
 * device to NoShareFriendListActivity.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.FindFriendAdapter;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.PinYinUtil;
import cn.com.telnetor.util.SendHttpUtil;

import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看哪些关注的人可以共享显示我的设备
 */
public class ShareFriendListActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;

	private ListView mLv;
	/**
	 * Shared with the adapter, so items appended here appear after notifyDataSetChanged; it starts
	 * empty and getDeviceVisitor only appends to it.
	 */
	private Vector<DbManager.InfItem> mVector = new Vector<DbManager.InfItem>();
	private FindFriendAdapter mAdapter;

	private DbManager.Device mDevice;

	private TextView tvRight;
	private ImageView ivRightLeft;

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_sharefriendlist;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// getExtras() must be non-null and hold "device", which supplies the id for the visitor
		// request.
		mDevice = (DbManager.Device) getIntent().getExtras().get("device");

		init();
	}

	private void init() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		mLv = (ListView) findViewById(R.id.lv_friend);
		tvRight = (TextView) findViewById(R.id.tvRight);
		ivRightLeft = (ImageView) findViewById(R.id.ivRightLeft);
		
		ivRightLeft.setVisibility(View.VISIBLE);
		ivRightLeft.setImageResource(R.mipmap.friend_list_add);
		// The right text is blanked but still clickable, so both it and the icon open the same add
		// screen.
		tvRight.setText("");
		tvRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addShareFriend();
			}
		});

		ivRightLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addShareFriend();
			}
		});

		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);

		mAdapter = new FindFriendAdapter(this, mVector,mDevice);

		tvTitle.setText(R.string.sharefriendlist_title1);

		// A zero cache color hint gives a transparent hint, so the list background shows through
		// while scrolling.
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		
		getDeviceVisitor();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}

	}

	/**
	 * 添加共享好友
	 */
	private void addShareFriend() {
		Intent intent = new Intent(this, NoShareFriendListActivity.class);
		intent.putExtra("mVector", mVector);
		intent.putExtra("device", mDevice);
		startActivity(intent);
	}

	/**
	 * 设备共享列表
	 */
	private void getDeviceVisitor() {
		// Same credential query form as the other screens, with the device id sent as deviceid.
		String Cmd = "devicevisitor?" + "userid="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&" + "password="
				+ SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&" + "token="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&" + "deviceid="
				+ mDevice.mParams[DbManager.Device.mDeviceId];

		String[] Cmds = new String[1];
		Cmds[0] = Cmd;
		SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				try {
					JSONObject optJson = new JSONObject(result);
					// Success is recognised by the device_visitor_response key; a response without
					// it adds nothing.
					if (optJson.has("device_visitor_response")) {// 请求成功
						JSONObject device_visitor_response= new JSONObject(result).getJSONObject("device_visitor_response");
						// Users sit two levels deep, in userinfos.userinfos; if either level is
						// missing, the list stays unchanged and the adapter is not notified.
						if(device_visitor_response.has("userinfos")&&device_visitor_response.getJSONObject("userinfos").has("userinfos")){
							JSONArray array= device_visitor_response.getJSONObject("userinfos").getJSONArray("userinfos");
							for(int i=0;i<array.length();i++){
								JSONObject json=device_visitor_response.getJSONObject("userinfos").getJSONArray("userinfos").getJSONObject(i);
								
								DbManager.InfItem item = new DbManager.InfItem();
								// Each field is copied only when present, so absent ones keep
								// whatever a new InfItem holds.
								if(json.has("address")){
									item.mParams[DbManager.InfItem.mAddress]=json.getString("address");
								}
								if(json.has("age")){
									item.mParams[DbManager.InfItem.mAge]=json.getString("age");
								}
								if(json.has("career")){
									item.mParams[DbManager.InfItem.mCareer]=json.getString("career");
								}
								if(json.has("email")){
									item.mParams[DbManager.InfItem.mEmail]=json.getString("email");
								}
								if(json.has("extra")){
									item.mParams[DbManager.InfItem.mExtra]=json.getString("extra");
								}
								if(json.has("gender")){
									// Gender is stored uppercased.
									item.mParams[DbManager.InfItem.mGender]=json.getString("gender").toUpperCase();
								}
								if(json.has("icon_url")){
									item.mParams[DbManager.InfItem.mIcon_url]=json.getString("icon_url");
								}
								if(json.has("mobile")){
									item.mParams[DbManager.InfItem.mMobile]=json.getString("mobile");
								}
								if(json.has("name")){
									item.mParams[DbManager.InfItem.mName]=json.getString("name");
								}
								if(json.has("nick")){
									item.mParams[DbManager.InfItem.mNick]=json.getString("nick");
								}
								if(json.has("password")){
									item.mParams[DbManager.InfItem.mPassword]=json.getString("password");
								}
								if(json.has("qq")){
									item.mParams[DbManager.InfItem.mQQ]=json.getString("qq");
								}
								if(json.has("remark")){
									item.mParams[DbManager.InfItem.mRemark]=json.getString("remark");
								}
								if(json.has("status")){
									item.mParams[DbManager.InfItem.mStatus]=json.getString("status");
								}
								if(json.has("taobaoid")){
									item.mParams[DbManager.InfItem.mTaobaoid]=json.getString("taobaoid");
								}
								if(json.has("userid")){
									item.mParams[DbManager.InfItem.mUserId]=json.getString("userid");
								}
								if(json.has("vip")){
									item.mParams[DbManager.InfItem.mVip]=json.getString("vip");
								}
								if(json.has("wechat")){
									item.mParams[DbManager.InfItem.mWechat]=json.getString("wechat");
								}
								if(json.has("weibo")){
									item.mParams[DbManager.InfItem.mWeibo]=json.getString("weibo");
								}

								
								// The name used for sorting is the nick, or the user id when the
								// nick is null or empty.
								String nick=null;
								if(item.mParams[DbManager.InfItem.mNick]==null||item.mParams[DbManager.InfItem.mNick].equals("")) {
									nick=item.mParams[DbManager.InfItem.mUserId];
								} else {
									nick=item.mParams[DbManager.InfItem.mNick];
								}
								// The uppercased pinyin is stored in full, and its first character
								// becomes the index letter if it is A to Z, otherwise "#"; a
								// converted "WANG" gives "W". With no nick and no user id, neither
								// field is set.
								if (nick != null && !nick.equals("")) {
									String strPY = PinYinUtil.getPingYin(nick).toUpperCase(
											Locale.getDefault());
									if (strPY.charAt(0) >= 'A'
											&& strPY.charAt(0) <= 'Z')
										item.mParams[DbManager.InfItem.mFirstName] = strPY.substring(0, 1);
									else
										item.mParams[DbManager.InfItem.mFirstName] = "#";
									item.mParams[DbManager.InfItem.mPinYin] = strPY;
								} 
								// Every parsed user is marked with mMaster "1" before being
								// stored.
								item.mParams[DbManager.InfItem.mMaster] = "1";
								
								// The logged-in user is left out of both the database and the
								// list; every other user is inserted locally and then appended for
								// display.
								if (!item.mParams[DbManager.InfItem.mUserId].equals(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId])) {
									GlobalManager.ma.gDbManager.Insert(item);
									mVector.add(item);
								}
							}
							// A single refresh after the loop covers all appended users.
							mAdapter.notifyDataSetChanged();
						}
					} else {
						optJson.has("error_response");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		sendHttpUtil.execute(Cmds);
	}
}
