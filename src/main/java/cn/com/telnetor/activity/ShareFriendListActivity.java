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
		String Cmd = "devicevisitor?" + "userid="
				+ GlobalManager.ma.mInfitem.mParams[0] + "&" + "password="
				+ SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[1]) + "&" + "token="
				+ GlobalManager.ma.mInfitem.mParams[27] + "&" + "deviceid="
				+ mDevice.mParams[1];

		String[] Cmds = new String[1];
		Cmds[0] = Cmd;
		SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				try {
					JSONObject optJson = new JSONObject(result);
					if (optJson.has("device_visitor_response")) {// 请求成功
						JSONObject device_visitor_response= new JSONObject(result).getJSONObject("device_visitor_response");
						if(device_visitor_response.has("userinfos")&&device_visitor_response.getJSONObject("userinfos").has("userinfos")){
							JSONArray array= device_visitor_response.getJSONObject("userinfos").getJSONArray("userinfos");
							for(int i=0;i<array.length();i++){
								JSONObject json=device_visitor_response.getJSONObject("userinfos").getJSONArray("userinfos").getJSONObject(i);
								
								DbManager.InfItem item = new DbManager.InfItem();
								if(json.has("address")){
									item.mParams[11]=json.getString("address");
								}
								if(json.has("age")){
									item.mParams[13]=json.getString("age");
								}
								if(json.has("career")){
									item.mParams[9]=json.getString("career");
								}
								if(json.has("email")){
									item.mParams[4]=json.getString("email");
								}
								if(json.has("extra")){
									item.mParams[8]=json.getString("extra");
								}
								if(json.has("gender")){
									item.mParams[14]=json.getString("gender").toUpperCase();
								}
								if(json.has("icon_url")){
									item.mParams[3]=json.getString("icon_url");
								}
								if(json.has("mobile")){
									item.mParams[5]=json.getString("mobile");
								}
								if(json.has("name")){
									item.mParams[12]=json.getString("name");
								}
								if(json.has("nick")){
									item.mParams[2]=json.getString("nick");
								}
								if(json.has("password")){
									item.mParams[1]=json.getString("password");
								}
								if(json.has("qq")){
									item.mParams[16]=json.getString("qq");
								}
								if(json.has("remark")){
									item.mParams[7]=json.getString("remark");
								}
								if(json.has("status")){
									item.mParams[20]=json.getString("status");
								}
								if(json.has("taobaoid")){
									item.mParams[6]=json.getString("taobaoid");
								}
								if(json.has("userid")){
									item.mParams[0]=json.getString("userid");
								}
								if(json.has("vip")){
									item.mParams[10]=json.getString("vip");
								}
								if(json.has("wechat")){
									item.mParams[15]=json.getString("wechat");
								}
								if(json.has("weibo")){
									item.mParams[17]=json.getString("weibo");
								}

								
								String nick=null;
								if(item.mParams[2]==null||item.mParams[2].equals("")) {
									nick=item.mParams[0];
								} else {
									nick=item.mParams[2];
								}
								if (nick != null && !nick.equals("")) {
									String strPY = PinYinUtil.getPingYin(nick).toUpperCase(
											Locale.getDefault());
									if (strPY.charAt(0) >= 'A'
											&& strPY.charAt(0) <= 'Z')
										item.mParams[18] = strPY.substring(0, 1);
									else
										item.mParams[18] = "#";
									item.mParams[19] = strPY;
								} 
								item.mParams[22] = "1";
								
								if (!item.mParams[0].equals(GlobalManager.ma.mInfitem.mParams[0])) {
									GlobalManager.ma.gDbManager.Insert(item);
									mVector.add(item);
								}
							}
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
