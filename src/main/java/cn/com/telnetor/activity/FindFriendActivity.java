/*
 * Searches the server for users who match a typed key and hands the matches to a result screen. A
 * click on the find button calls findFriend, which builds one imusersearch request and runs it
 * through SendHttpUtil. The request carries the logged-in user's id, password and token, read from
 * GlobalManager.ma.mInfitem, plus the encoded key. The callback parses the JSON reply into
 * DbManager.InfItem records in mFindVector, then either shows a not-found toast or starts
 * FindResultActivity with the vector as an extra. mFindVector is reused across searches and is
 * cleared only when a reply carries a userinfos object.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.PinYinUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;
	private EditText find_user;
	private Button find;
	/**
	 * Holds the results of the most recent search. It is cleared at the start of each parsed
	 * userinfos reply, so a new search replaces the earlier matches instead of adding to them.
	 */
	private Vector <DbManager.InfItem>mFindVector=new Vector<>();
	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_findfriend;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		find_user=(EditText)findViewById(R.id.find_user);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		find=(Button)this.findViewById(R.id.find);
		tvTitle.setText(R.string.findfriend_title);
		btnBack.setVisibility(View.VISIBLE);

		find.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnBack:
			finish();
			break;
			case R.id.find:
				String key=find_user.getText().toString();
				// An empty field sends no request, but text made only of spaces is still sent.
				if (key !=null&&!key.equals(""))
				findFriend(key);
				break;
		}
	}
	public void findFriend(String key){
		// The whole query is a single string passed to SendHttpUtil. Password and key go through
		// encodeParam, while userid and token are appended as they are.
		String[] params = {"imusersearch?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&" +
				"password=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])+"&token="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]+
				"&key="+encodeParam(key)};
		SendHttpUtil sendHttpUtil=new SendHttpUtil(this,"");
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				try {
					// A reply without the openim_users_get_response wrapper, or without its
					// userinfos object, is ignored silently: no toast appears and no new screen
					// opens.
					if(new JSONObject(result).has("openim_users_get_response")){
						JSONObject response=new JSONObject(result).getJSONObject("openim_users_get_response");
						if(response.has("userinfos")){
							mFindVector.clear();
							if (response.getJSONObject("userinfos").has("userinfos")){
							for(int i=0;i<response.getJSONObject("userinfos").getJSONArray("userinfos").length();i++){
								JSONObject friend = response.getJSONObject("userinfos").getJSONArray("userinfos").getJSONObject(i);
								DbManager.InfItem infitem = new DbManager.InfItem();

								// Entries with no userid are skipped entirely and never reach the
								// result list. Every other field is optional and stays unset when
								// absent.
								if (friend.has("userid")) {
									infitem.mParams[DbManager.InfItem.mUserId] = friend.getString("userid");
									if (friend.has("address"))
										infitem.mParams[DbManager.InfItem.mAddress] = friend.getString("address");
									if (friend.has("age"))
										infitem.mParams[DbManager.InfItem.mAge] = friend.getString("age");
									if (friend.has("career"))
										infitem.mParams[DbManager.InfItem.mCareer] = friend.getString("career");
									if (friend.has("email"))
										infitem.mParams[DbManager.InfItem.mEmail] = friend.getString("email");
									if (friend.has("extra"))
										infitem.mParams[DbManager.InfItem.mExtra] = friend.getString("extra");
									if (friend.has("gender"))
										infitem.mParams[DbManager.InfItem.mGender] = friend.getString("gender").toUpperCase();
									if (friend.has("icon_url")) {
										infitem.mParams[DbManager.InfItem.mIcon_url] = friend.getString("icon_url");
									} if (friend.has("mobile")) {
										infitem.mParams[DbManager.InfItem.mMobile] = friend.getString("mobile");
									}
									if (friend.has("name")){
										infitem.mParams[DbManager.InfItem.mName] = friend.getString("name");}
									if (friend.has("nick")) {
										infitem.mParams[DbManager.InfItem.mNick] = friend.getString("nick");// 设置昵称

										// 求出首字母
										String nick = infitem.mParams[DbManager.InfItem.mNick];
										// If the nick is empty, the user id is converted instead
										// to build the sort key. This runs only when the reply has
										// a nick field at all.
										if (nick == null || nick.equals(""))
											nick = infitem.mParams[DbManager.InfItem.mUserId];
										if (nick != null && !(nick.equals(""))) {
											String tmp = PinYinUtil
													.getPingYin(nick).toUpperCase(Locale.getDefault());
											// Only a result that begins with A to Z gives a letter
											// index. For example, a result of "ZHANGSAN" stores
											// "Z" as mFirstName, while one starting with a digit
											// or symbol stores "#". The full uppercased string is
											// kept in mPinYin.
											if (tmp.charAt(0) >= 'A' && tmp.charAt(0) <= 'Z') {
												infitem.mParams[DbManager.InfItem.mFirstName] = tmp.substring(0, 1);
											} else {
												infitem.mParams[DbManager.InfItem.mFirstName] = "#";
											}
											infitem.mParams[DbManager.InfItem.mPinYin] = tmp;
										}
									}
									if (friend.has("password"))
										infitem.mParams[DbManager.InfItem.mPassword] = friend.getString("password");
									if (friend.has("qq"))
										infitem.mParams[DbManager.InfItem.mQQ] = friend.getString("qq");
									if (friend.has("remark")){
										infitem.mParams[DbManager.InfItem.mRemark] = friend.getString("remark");}

										if (friend.has("status"))
											infitem.mParams[DbManager.InfItem.mStatus] = friend.getString("status");
										if (friend.has("taobaoid"))
											infitem.mParams[DbManager.InfItem.mTaobaoid] = friend.getString("taobaoid");
										if (friend.has("vip"))
											infitem.mParams[DbManager.InfItem.mVip] = friend.getString("vip");
										if (friend.has("wechat"))
											infitem.mParams[DbManager.InfItem.mWechat] = friend.getString("wechat");
									if (friend.has("weibo"))
										infitem.mParams[DbManager.InfItem.mWeibo] = friend.getString("weibo");

									// Marks the searcher's own entry with mMaster "0".
									// FindResultActivity reads this flag to choose how the details
									// screen opens.
									if(infitem.mParams[DbManager.InfItem.mUserId].equals(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]))
										infitem.mParams[DbManager.InfItem.mMaster] = "0";

									mFindVector.add(infitem);
								}
							}}
							// This check runs after the loop, so a userinfos object with no inner
							// array still produces the not-found toast.
							if (mFindVector.size()==0){
								ToastUtils.showToast(FindFriendActivity.this,R.string.findfriend_nofind);
							}else{
								Intent intent=new Intent(FindFriendActivity.this,FindResultActivity.class);
								// The vector travels as a serializable extra under "mVector", the
								// key that FindResultActivity reads back.
								intent.putExtra("mVector",mFindVector);
								startActivity(intent);

							}
						}
					}
				} catch (JSONException e) {
					// A malformed reply, or a field of the wrong type, ends parsing here. Entries
					// added before the error stay in mFindVector, but no screen or toast follows.
					e.printStackTrace();
				}
			}
		});
		sendHttpUtil.execute(params);
	}

	private static String encodeParam(String value) {
		try {
			// 空格编码为%20：SendHttpUtil会把"+"转成%2B，服务器就收到"+"而不是空格
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
