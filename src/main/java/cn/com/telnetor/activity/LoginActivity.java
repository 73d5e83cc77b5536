/*
 * Signs a user in, either with a typed or remembered user id and password or through WeChat, QQ or
 * Google, and on success saves the account and opens the main screen. Every path ends in login(),
 * which sends an "imuserlogin" request. A success reply goes through the handler, which copies ids
 * and token into GlobalManager.ma.mInfitem and calls getUserInfo. That call fetches the profile,
 * rewrites the single database row, updates the remembered-accounts string for password logins,
 * starts GlobalManager and finishes. The loading dialog mDialog is shared by all paths: each path
 * shows it before its requests, and the error branches dismiss it. initAll also restores the last
 * remembered account and starts a background version check.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.GoogleLoginCallback;
import cn.com.telnetor.util.GoogleLoginHelper;
import cn.com.telnetor.util.GoogleLoginHelperImpl;
import cn.com.telnetor.util.PinYinUtil;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.SendOtherHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Filled from the uid_succ part of a successful login reply and read by the handler 100 ms
	 * later on the main thread; these fields carry the values across that hop.
	 */
	private String userid;
	private String password;
	/**
	 * For a password login these hold what was typed; for a third-party login the user name
	 * becomes the server userid and the password is empty.
	 */
	private String mLoginUserName;
	private String mLoginPassword;
	/**
	 * Set only by third-party logins; a password login leaves it as it was, null on a fresh
	 * activity.
	 */
	private String mOpenid;
	private String token;
	private String logintype;
	private EditText etUser, etPwd;
	private Button btnLogin;
	private TextView tvRegist, tvFindpwd;
	private TextView tvTitle;
	private Button iv_wechat;//微信登录
	private Button iv_qq;//qq登录

	/**
	 * Remembered accounts, user id to password; useridlist keeps their order, and its last entry
	 * is the one shown on start and the one most recently moved to the end by getUserInfo.
	 */
	private Map<String, String> loginmap = new HashMap<>();
	private List<String> useridlist = new ArrayList<>();
	/**
	 * Created in init(); shown before every login request and dismissed by failures or by the
	 * profile reply.
	 */
	private Dialog mDialog = null;
	// a request that cannot reach its server closes the wait and says so
	private class NetError implements SendHttpUtil.CallbackError, SendOtherHttpUtil.CallbackError {
		@Override
		public void callbackError() {
			if (mDialog != null)
				mDialog.dismiss();
			ToastUtils.showToast(LoginActivity.this, R.string.net_error);
		}
	}
	
	/**
	 * True for a typed password login; the QQ and WeChat paths set it to false before calling
	 * login(), and getUserInfo saves remembered accounts only while it is true.
	 */
	private boolean isAppLogin = true;//是否本地登录
	
	/**
	 * Installed version code, filled in initAll and compared with the server's version in
	 * getVersion.
	 */
	private int versionCode = 0;// 版本号

	/**
	 * A separate wait dialog used only while the QQ SDK login screen is open; created on first use
	 * and reused.
	 */
	private Dialog mWaitForQqDlg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The code may arrive off the main thread, so the work is posted to the UI thread; it is
		// dropped if the activity is finishing or the dialog was never created.
		sWeChatCallback = new WeChatLoginCallback() {
			@Override
			public void onLoginSuccess(String code) {
				runOnUiThread(() -> {
					if (!isFinishing() && mDialog != null) {
						mDialog.show();
						getWXAccess(code);
					}
				});
			}
		};
		googleHelper = new GoogleLoginHelperImpl(this);
		init();
		initAll();
	}

	private GoogleLoginHelper googleHelper = null;

	/**
	 * Receives the authorization code from a WeChat sign-in and starts the access-token exchange.
	 */
	public interface WeChatLoginCallback {
		void onLoginSuccess(String code);
	}

	/**
	 * Reads the static field once into a local, so a concurrent onDestroy that clears it cannot
	 * null it between the check and the call; does nothing when no login screen is alive.
	 */
	public static void notifyWeChatLoginResult(String code) {
		WeChatLoginCallback callback = sWeChatCallback;
		if (callback != null) {
			callback.onLoginSuccess(code);
		}
	}

	/**
	 * Rebuilds the remembered-account list from the stored string and restores the most recent
	 * one. The listener is attached afterwards, so the initial setText calls do not trigger it.
	 */
	public void initAll() {
		loginmap.clear();
		useridlist.clear();
		String userlist = SP_Util.getLoginUser(LoginActivity.this);
		// Example: "&&&&&u1<--->p1&&&&&u2<--->p2" splits into "", "u1<--->p1" and "u2<--->p2"; the
		// empty first piece has no separator and is skipped, and u2, being last, is shown.
		String[] users = userlist.split("&&&&&");
		if (users.length > 0) {
			for (int i = 0; i < users.length; i++) {
				if(users[i].contains("<--->")){
					// String.split drops trailing empty strings, so "u3<--->" yields one element
					// and lands in the length-1 branch with an empty password. A repeated id
					// overwrites its map entry but appears twice in the list.
					String[] userinfo = users[i].split("<--->");
					if (userinfo.length > 1) {
						loginmap.put(userinfo[0], userinfo[1]);
						useridlist.add(userinfo[0]);
					} else if (userinfo.length == 1) {//兼容旧数据
						loginmap.put(userinfo[0], "");
						useridlist.add(userinfo[0]);
					}
				}
			}
			if (useridlist.size() > 0) {
				etUser.setText(useridlist.get(useridlist.size() - 1));
				etPwd.setText(loginmap.get(useridlist.get(useridlist.size() - 1)));
				Editable etable = etUser.getText();
				Selection.setSelection(etable, etable.length());
			}
		}

		// Keeps the password box in step with the user box: an exact match to a remembered id
		// fills its password, and anything else clears it.
		etUser.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String user = etUser.getText().toString();
				if(useridlist.contains(user)){
					etPwd.setText(loginmap.get(etUser.getText().toString()));
				}else{
					etPwd.setText("");
				}
			}
		});

		// getLongVersionCode is used on API 28 and above and cast to int, which keeps only its low
		// 32 bits. The server check starts only if the package lookup succeeds.
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= 28) {
				versionCode = (int) pi.getLongVersionCode();
			} else {
				versionCode = pi.versionCode;
			}
			getServerVersion();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the static callback stops a late WeChat result from reaching this destroyed
		// activity and releases the reference the static field held.
		super.onDestroy();
		sWeChatCallback = null;
	}

	/**
	 * Finds the views, wires the click handlers and creates the shared loading dialog;
	 * googleHelper must already be set here.
	 */
	private void init() {
		etUser = (EditText) findViewById(R.id.login_user);
		etPwd = (EditText) findViewById(R.id.login_pwd);
		btnLogin = (Button) findViewById(R.id.login);
		tvRegist = (TextView) findViewById(R.id.tvRegist);
		tvFindpwd = (TextView) findViewById(R.id.tvFindpwd);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		iv_wechat = (Button) findViewById(R.id.iv_wechat);
		iv_qq = (Button) findViewById(R.id.iv_qq);
		btnLogin.setOnClickListener(this);
		tvFindpwd.setOnClickListener(this);
		tvRegist.setOnClickListener(this);
		iv_wechat.setOnClickListener(this);
		iv_qq.setOnClickListener(this);
		tvTitle.setText(R.string.login);
		mDialog = DialogUtil.createLoadingDialog(this);

		Button googleBtn = (Button) findViewById(R.id.iv_google);
		if (googleHelper.isAvailable()) {
			googleBtn.setVisibility(View.VISIBLE);
			// On success the Google user id is passed as the openid with type "google" and an
			// empty unionid; on failure the error code is toasted and the dialog closed.
			googleBtn.setOnClickListener(v -> {
				if (mDialog != null) {
					mDialog.show();
				}
				googleHelper.signIn(this, new GoogleLoginCallback() {
					@Override
					public void onSuccess(String userId, String nickname,
							String idToken, String portraitUrl) {
						login("google", userId, "", nickname, portraitUrl, "");
					}

					@Override
					public void onFailure(int errCode) {
						Toast.makeText(LoginActivity.this, "Google login failure: " + errCode, Toast.LENGTH_SHORT).show();
						if (mDialog != null) {
							mDialog.dismiss();
						}
					}
				});
			});
		} else {
			googleBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			String login_user = etUser.getText().toString().trim();
			String login_pwd = etPwd.getText().toString().trim();
			if (login_user == null || login_user.equals("")) {
				ToastUtils.showToast(this, R.string.login_nouser);
			} else if (login_pwd == null || login_pwd.equals("")) {
				ToastUtils.showToast(this, R.string.login_nopwd);
			} else {
				mDialog.show();
				isAppLogin = true;
				// Type "zwb" selects the user id and password form of the request in login().
				login("zwb", login_user, login_pwd, "", "", "");
			}

			break;
		case R.id.tvFindpwd:
			startActivity(new Intent(LoginActivity.this, FindpwdActivity.class));

			break;
		case R.id.tvRegist:
			// The boxes are cleared before registration; its result comes back under request code
			// 0 and refills them in onActivityResult.
			etUser.setText("");
			etPwd.setText("");
			startActivityForResult(new Intent(LoginActivity.this, RegistActivity.class), 0);
			break;
		case R.id.iv_wechat:
			loginWechat();
			break;
		case R.id.iv_qq:
			loginQQ();
			break;
		}

	}

	// 登录， type：zwb(自己)
	private void login(final String type, final String loginId, final String pwd, final String nick,
					   final String icon_url, final String unionid) {
		// The URL is relative; SendHttpUtil is given only the path and query. Password and
		// nickname/icon are encoded, while loginId and unionid go in as given. Example for QQ:
		// "imuserlogin?openid=<id>&logintype=qq&nick=<enc>&icon_url=<enc>&unionid=".
		String url = "";
		if (type.equals("zwb"))
			url = "imuserlogin?userid=" + loginId + "&password=" + SendHttpUtil.encode(pwd);
		else
			url = "imuserlogin?openid=" + loginId + "&logintype=" + type + "&nick=" + SendHttpUtil.encode(nick) + "&icon_url="
					+ SendHttpUtil.encode(icon_url) + "&unionid=" + unionid;
		SendHttpUtil sendHttpUtil = new SendHttpUtil(LoginActivity.this, "", false);
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String str) {

				// Success needs openim_users_login_response.uid_succ.userid; password and token
				// are then read with getString, which throws if either is absent, and that
				// exception lands in the catch that closes the dialog.
				try {
					// 登录成功
					if (new JSONObject(str).has("openim_users_login_response")) {
						JSONObject json = new JSONObject(str).getJSONObject("openim_users_login_response");
						if (json.has("uid_succ")) {
							JSONObject json_uid = json.getJSONObject("uid_succ");
							if (json_uid.has("userid")) {
								userid = json.getJSONObject("uid_succ").getString("userid");
								password = json.getJSONObject("uid_succ").getString("password");
								logintype = type;
								token = json.getJSONObject("uid_succ").getString("token");
								if (type.equals("zwb")) {
									mLoginUserName = loginId;
									mLoginPassword = pwd;
								} else {
									mOpenid = loginId;
									mLoginUserName = userid;
									mLoginPassword = "";
								}
								// The result is handed to the handler as message 0 with a 100 ms
								// delay, so the shared record is written on the main thread.
								Message msg = new Message();
								msg.what = 0;
								handler.sendMessageDelayed(msg, 100);
							}
						}
					} else if (new JSONObject(str).has("error_response")) {// 登录失败
						if (mDialog != null)
							mDialog.dismiss();
						ToastUtils.showToast(LoginActivity.this, R.string.login_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (mDialog != null)
						mDialog.dismiss();
				}
			}
		});
		sendHttpUtil.setCallbackError(new NetError());
		sendHttpUtil.execute(url);
	}

	/**
	 * On message 0 the fields saved by login() go into the shared account record, with the master
	 * flag set to "0", and the profile fetch starts with the same userid, password and token.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] = userid;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword] = password;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName] = mLoginUserName;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword] = mLoginPassword;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] = token;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType] = logintype;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mOpenid] = mOpenid;
				GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMaster] = "0";
				getUserInfo(userid, password, token);
			} else if (msg.what == 1) {
				ToastUtils.showToast(LoginActivity.this, msg.obj.toString());
				if (mDialog != null)
					mDialog.dismiss();
			}
		}
	};

	// 获取个人信息
	public void getUserInfo(String userid, String password, String token) {
		// The dialog is closed as soon as any reply arrives, so a failed parse leaves the screen
		// usable without a toast.
		String url = "imuserget?userid=" + userid + "&password=" + SendHttpUtil.encode(password) + "&token=" + token;
		SendHttpUtil sendHttpUtil = new SendHttpUtil(LoginActivity.this, "", false);
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String str) {
				if (mDialog != null)
					mDialog.dismiss();
				try {
					if (new JSONObject(str).has("openim_users_get_response")) {
						JSONObject json = new JSONObject(str).getJSONObject("openim_users_get_response");
						if (json.has("userinfos")) {
							if (json.getJSONObject("userinfos").has("userinfos")) {
								JSONArray jarray = json.getJSONObject("userinfos").getJSONArray("userinfos");
								// Only the first element of userinfos is used; each field is
								// copied only when present, so absent keys keep whatever value the
								// record already held. A profile password replaces the one from
								// the login reply.
								JSONObject jinfo = jarray.getJSONObject(0);
								if (jinfo.has("address"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mAddress] = jinfo.getString("address");
								if (jinfo.has("age"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mAge] = jinfo.getString("age");
								if (jinfo.has("career"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mCareer] = jinfo.getString("career");
								if (jinfo.has("email"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mEmail] = jinfo.getString("email");
								if (jinfo.has("extra"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mExtra] = jinfo.getString("extra");
								if (jinfo.has("gender"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender] = jinfo.getString("gender").toUpperCase();
								if (jinfo.has("icon_url"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url] = jinfo.getString("icon_url");
								if (jinfo.has("mobile"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile] = jinfo.getString("mobile");
								if (jinfo.has("name"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mName] = jinfo.getString("name");
								if (jinfo.has("nick"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick] = jinfo.getString("nick");
								if (jinfo.has("password"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword] = jinfo.getString("password");
								if (jinfo.has("qq"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mQQ] = jinfo.getString("qq");
								if (jinfo.has("remark"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mRemark] = jinfo.getString("remark");
								if (jinfo.has("status"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mStatus] = jinfo.getString("status");
								if (jinfo.has("taobaoid"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mTaobaoid] = jinfo.getString("taobaoid");
								if (jinfo.has("userid"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] = jinfo.getString("userid");
								if (jinfo.has("vip"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mVip] = jinfo.getString("vip");
								if (jinfo.has("wechat"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mWechat] = jinfo.getString("wechat");
								if (jinfo.has("weibo"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mWeibo] = jinfo.getString("weibo");
								if (jinfo.has("phone_area_code"))
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea] = jinfo.getString("phone_area_code");

								// The index name is the nick, or the userid when the nick is null
								// or empty; the first-letter fields are set only when one of them
								// is non-empty.
								boolean flag = false;
								String userName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick];
								if (userName == null || userName.equals("")) {
									userName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
								}
								if (userName != null && !userName.equals("")) {
									flag = true;
								}
								// 首字母取得
								if (flag == true) {
									String pinyinName = PinYinUtil.getPingYin(userName).toUpperCase(Locale.getDefault());
									// If the converted name is "ZHANGSAN" the index letter is "Z";
									// one starting outside A–Z, such as "3D", gets "#".
									if (pinyinName.charAt(0) >= 'A' && pinyinName.charAt(0) <= 'Z') {
										GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = pinyinName.substring(0, 1);
									} else {
										GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = "#";
									}
									GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPinYin] = pinyinName;
								}

								// Deleting all rows before the insert keeps exactly one stored
								// account.
								GlobalManager.ma.gDbManager.DeleteAll();
								GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
								// A new id is appended to the stored string. A known id is moved
								// to the end of the list, its password updated, and the whole
								// string rebuilt. Example: list [u1, u2], login u1 with p9 gives
								// "&&&&&u2<--->p2&&&&&u1<--->p9".
								if(isAppLogin){
									if (!useridlist.contains(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName])) {
										String currentuser = SP_Util.getLoginUser(LoginActivity.this) + "&&&&&"
												+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName] + "<--->" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword];
										SP_Util.setLoginUser(currentuser, LoginActivity.this);
									} else {
										useridlist.remove(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName]);
										useridlist.add(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName]);
										loginmap.put(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName], GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword]);
										String currentuser = "";
										for (int i = 0; i < useridlist.size(); i++) {
											currentuser += "&&&&&" + useridlist.get(i) +"<--->"+ loginmap.get(useridlist.get(i));
										}
										SP_Util.setLoginUser(currentuser, LoginActivity.this);
									}
								}
								// Flags the main screen to reload its lists, then starts
								// GlobalManager and replaces this screen with MainActivity.
								GlobalManager.ma.isRefershList = true;
								GlobalManager.ma.isRefershDevice = true;
								ToastUtils.showToast(LoginActivity.this, R.string.login_success);
								GlobalManager.getInstance().Start();
								Intent intent = new Intent(LoginActivity.this, MainActivity.class);
								startActivityForResult(intent, 1001);
								finish();

							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		sendHttpUtil.setCallbackError(new NetError());
		sendHttpUtil.execute(url);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the whole app rather than returning to an earlier screen.
		ActivityTack.getInstanse().exitApp();
	}

	private void WaitForQQDlg_Show() {
		if (null == mWaitForQqDlg) {
			mWaitForQqDlg = DialogUtil.createLoadingDialog(this);
		}

		mWaitForQqDlg.show();

	}

	private void WaitForQQDlg_Hide() {

		if (null != mWaitForQqDlg) {
			// hide() rather than dismiss() keeps the dialog for the next QQ attempt.
			mWaitForQqDlg.hide();
		}
	}

	/**
	 * A valid QQ session skips the SDK login and goes straight to the profile request with the
	 * stored openid. Otherwise the SDK login runs and its result returns through onActivityResult
	 * under code 11101.
	 */
	public void loginQQ() {
		if (!MyApplication.getTencent().isSessionValid()) {
			WaitForQQDlg_Show();
			MyApplication.getTencent().login(this, "all", listener);
		} else {
			mDialog.show();
			getQQUserInfo(MyApplication.getTencent().getQQToken().getOpenId());
		}
	}

	/**
	 * The WeChat app must be installed. This activity learns the outcome only when
	 * notifyWeChatLoginResult is called with a code.
	 */
	public void loginWechat() {
		//判断手机上是否安装了微信客户端
		if (!MyApplication.getWxAPI().isWXAppInstalled()) {
			ToastUtils.showToast(LoginActivity.this, R.string.no_wechat);
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_zwb";
		MyApplication.getWxAPI().sendReq(req);
	}

	/**
	 * onComplete stores the openid and token in the shared Tencent instance, so the profile
	 * request and later isSessionValid checks can use them. A missing key throws before the
	 * loading dialog is shown.
	 */
	IUiListener listener = new IUiListener() {
		@Override
		public void onError(UiError e) {
			WaitForQQDlg_Hide();
		}

		@Override
		public void onComplete(Object response) {
			WaitForQQDlg_Hide();
			try {
				String openid = ((JSONObject) response).getString("openid");
				String expires_in = ((JSONObject) response).getString("expires_in");
				String access_token = ((JSONObject) response).getString("access_token");
				MyApplication.getTencent().setOpenId(openid);
				MyApplication.getTencent().setAccessToken(access_token, expires_in);
				mDialog.show();
				getQQUserInfo(openid);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			WaitForQQDlg_Hide();
		}

		@Override
		public void onWarning(int code) {

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String userid = data.getExtras().getString("userid");
			String login_pwd = data.getExtras().getString("pwd");
			if (userid != null) {
				etUser.setText(userid);
			}
			if (login_pwd != null) {
				etPwd.setText(login_pwd);
			}
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			// nothing to do for this request
		} else {
			googleHelper.handleActivityResult(requestCode, resultCode, data);
			if (requestCode == 11101) {
				Tencent.onActivityResultData(requestCode, resultCode, data, listener);
			}
		}
	}

	/**
	 * Uses the token stored in the Tencent instance. optString gives "" for a missing nickname or
	 * avatar, so login() still runs, with type "qq". An error or cancel closes the dialog.
	 */
	public void getQQUserInfo(final String openidString) {
		QQToken mQQToken = MyApplication.getTencent().getQQToken();
		UserInfo info = new UserInfo(this, mQQToken);
		info.getUserInfo(new IUiListener() {

			@Override
			public void onError(UiError e) {
				if (mDialog != null)
					mDialog.dismiss();
			}

			@Override
			public void onComplete(Object response) {
				try {
					JSONObject jObj = new JSONObject(response.toString());
					isAppLogin = false;
					login("qq", openidString, "", jObj.optString("nickname"), jObj.optString("figureurl_qq_2"), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
				if (mDialog != null)
					mDialog.dismiss();
			}

			@Override
			public void onWarning(int code) {

			}
		});
	}

	/**
	 * Runs on the version-check thread. The version is parsed as a double and truncated, so "12.0"
	 * and "12.7" both become 12. The download URL is stored statically first, then nothing happens
	 * if the user chose to skip that version.
	 */
	private void getVersion(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String version_s = jsonObj.getString("version");
			String apk_url = jsonObj.getString("apk");
			SendHttpUtil.download_url = apk_url;
			int version = (int) Double.parseDouble(version_s);
			if (SP_Util.getSkipVersion(this) == version) return;
			// The prompt appears only when the server version is higher than the installed one,
			// and it is posted to the UI thread because this runs on a worker.
			if (version != versionCode && versionCode < version) {
				runOnUiThread(() -> {
					Intent intent1;
					intent1 = new Intent(LoginActivity.this, DialogExitApp.class);
					intent1.putExtra("type", 4);
					intent1.putExtra("version", version);
					startActivity(intent1);
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped when the package name contains "global". Otherwise the version URL is fetched on a
	 * new thread with 60-second connect and read timeouts, and the lines are joined without
	 * separators before parsing.
	 */
	private void getServerVersion() {
		if (!getPackageName().toLowerCase().contains("global"))
			new Thread(new Runnable() {
				@Override
				public void run() {
					String url1 = SendHttpUtil.version_url;
					URL u;
					try {
						u = new URL(url1);
						HttpURLConnection connection = (HttpURLConnection) u.openConnection();
						connection.setConnectTimeout(60000);
						connection.setReadTimeout(60000);
						InputStream in = connection.getInputStream();
						// 下面对获取到的输入流进行读取
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						StringBuffer response = new StringBuffer();
						String line = null;
						while ((line = reader.readLine()) != null) {
							response.append(line);
						}
						getVersion(response.toString());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
	}

	/**
	 * Asks for both storage and both location permissions in a single request, code 300, if any
	 * one of the four is not granted.
	 */
	private void mayRequestLocation() {
		if (Build.VERSION.SDK_INT >= 23) {
			int checkWriteStorage = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int checkReadStorage = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
			int checkCoarseLocation = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
			int checkFineLocation = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (checkWriteStorage != PackageManager.PERMISSION_GRANTED
					|| checkReadStorage != PackageManager.PERMISSION_GRANTED
					|| checkCoarseLocation != PackageManager.PERMISSION_GRANTED
					|| checkFineLocation != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
								android.Manifest.permission.ACCESS_COARSE_LOCATION,
								android.Manifest.permission.ACCESS_FINE_LOCATION },
						300);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 300) {
			if (grantResults != null && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * Exchanges the WeChat authorization code for an openid and access token. The API base comes
	 * from the "telnetor.wechat_api" system property, with the public WeChat endpoint as the
	 * default. Missing fields become empty strings and are still passed on.
	 */
	public void getWXAccess(String code) {
		String url = System.getProperty("telnetor.wechat_api", "https://api.weixin.qq.com/") + "sns/oauth2/access_token?appid=" + MyApplication.WxAppId + "&secret="
				+ MyApplication.WxSecret + "&code=" + code + "&grant_type=authorization_code";
		SendOtherHttpUtil sendHttpUtil = new SendOtherHttpUtil(LoginActivity.this, "", false);
		sendHttpUtil.setCallback(new SendOtherHttpUtil.Callback() {

			@Override
			public void callback(String str) {
				try {
					JSONObject json = new JSONObject(str);
					String openid = "";
					String access_token = "";
					if (json.has("openid"))
						openid = json.getString("openid");
					if (json.has("access_token"))
						access_token = json.getString("access_token");
					getWXInfo(access_token, openid);
				} catch (JSONException e) {
					e.printStackTrace();
					if (mDialog != null)
						mDialog.dismiss();
				}
			}
		});
		sendHttpUtil.setCallbackError(new NetError());
		sendHttpUtil.execute(url);
	}

	/**
	 * Fetches the WeChat profile and logs in with type "wx", passing the unionid. Missing fields
	 * default to empty strings.
	 */
	public void getWXInfo(String access_token, String openid) {
		String url = System.getProperty("telnetor.wechat_api", "https://api.weixin.qq.com/") + "sns/userinfo?access_token=" + access_token + "&openid=" + openid;
		SendOtherHttpUtil sendHttpUtil = new SendOtherHttpUtil(LoginActivity.this, "", false);
		sendHttpUtil.setCallback(new SendOtherHttpUtil.Callback() {

			@Override
			public void callback(String str) {
				try {
					JSONObject json = new JSONObject(str);
					String openid = "";
					String headimgurl = "";
					String nickname = "";
					String unionid = "";
					if (json.has("openid")) {
						openid = json.getString("openid");
					}
					if (json.has("headimgurl")) {
						headimgurl = json.getString("headimgurl");
					}
					if (json.has("nickname")) {
						nickname = json.getString("nickname");
					}
					if (json.has("unionid")) {
						unionid = json.getString("unionid");
					}
					isAppLogin = false;
					login("wx", openid, "", nickname, headimgurl, unionid);
				} catch (JSONException e) {
					e.printStackTrace();
					if (mDialog != null)
						mDialog.dismiss();
				}
			}
		});
		sendHttpUtil.setCallbackError(new NetError());
		sendHttpUtil.execute(url);
	}

	/**
	 * Set in onCreate and cleared in onDestroy; as a single static slot, it always points at the
	 * most recently created login screen.
	 */
	private static WeChatLoginCallback sWeChatCallback;
}
