/*
 * Registers a new account by phone number in three server steps. The user picks a country calling
 * code from a list loaded at start, requests an SMS code, then submits phone, password, nickname
 * and code. validate() checks the code with vercodecheck and calls regist() only on success;
 * regist() creates the account and hands the phone number and password back to the caller. After a
 * code is sent, a background thread and a Handler share the time and con fields to run a 60-second
 * countdown on the get-code button, and onDestroy clears con to end the thread.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private EditText etUser, etPwd, etNick, etValidate;
	private Button btnRegist, btnBack, btngetv;
	private TextView tvTitle;
	private ImageView iv_visibility;
	private LinearLayout ll_area;
	private TextView tv_area;

	/**
	 * Area codes from getAreaList, each a map with "name" and "phone_code". It is passed to
	 * DialogPhoneArea and stays empty until the request returns.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	/**
	 * Set true after the first code is sent and never cleared here, so from then on the area can
	 * no longer be changed.
	 */
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		etUser = (EditText) this.findViewById(R.id.regist_user);
		etPwd = (EditText) this.findViewById(R.id.regist_pwd);
		etNick = (EditText) this.findViewById(R.id.regist_nick);
		etValidate = (EditText) this.findViewById(R.id.regist_validate);
		btnRegist = (Button) this.findViewById(R.id.regist);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btngetv = (Button) this.findViewById(R.id.btngetv);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		iv_visibility=(ImageView) this.findViewById(R.id.iv_visibility);
		ll_area=(LinearLayout) this.findViewById(R.id.ll_area);
		tv_area=(TextView) this.findViewById(R.id.tv_area);
		ll_area.setOnClickListener(this);
		iv_visibility.setOnClickListener(this);
		btnRegist.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btngetv.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		tvTitle.setText(R.string.regist_title);
		// con must be true before start(), or run() would exit at once.
		con = true;
		mThread.start();
		getAreaList();
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.regist:
			validate();
			break;
		case R.id.btngetv:
			getValidate();
			break;
		case R.id.iv_visibility:
			// Switches between a visible and a masked password field and swaps the eye icon to
			// match.
			if (etPwd.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
				etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				iv_visibility.setImageResource(R.drawable.yincang);
			}else{
				etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				iv_visibility.setImageResource(R.drawable.xianshi);
			}
			// Puts the cursor back at the end of the text after the input type changes.
			Editable etext = etPwd.getText();  
			Selection.setSelection(etext, etext.length());  
			break;
		case R.id.ll_area:
			if (!isSend) {
				Intent intent=new Intent(this,DialogPhoneArea.class);
				// ArrayList is Serializable, so the list can travel as an extra; the current area
				// text goes along as nowArea.
				intent.putExtra("areaList", (Serializable)mList);
				intent.putExtra("nowArea", tv_area.getText());
				startActivityForResult(intent, 1001);
			}
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the area picker. Its nowArea result replaces the shown code, and a
		// cancelled pick changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001) {
				tv_area.setText(data.getExtras().getString("nowArea"));
			}
		}
	}
	/**
	 * 注册
	 */
	private void regist() {
		String[] params = new String[1];
		final String mobile=etUser.getText().toString().trim();
		final String password=etPwd.getText().toString().trim();
		final String nick=etNick.getText().toString().trim();
		// Called only after the code check succeeds. The area code is sent as the text shown in
		// tv_area and is not passed through encode.
		params[0] = "imuseradd?password="+encode(password)+"&mobile="+encode(mobile)+"&phone_area_code="+tv_area.getText().toString()+"&nick="+encode(nick);
		SendHttpUtil task = new SendHttpUtil(this, "");
		task.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String result) {
				try {
					if (new JSONObject(result).has("openim_users_add_response")) {
						JSONObject json = new JSONObject(result).getJSONObject("openim_users_add_response");
						// A fail_msg with a string is taken as an existing account and returns
						// before uid_succ is checked.
						if(json.has("fail_msg")&&json.getJSONObject("fail_msg").has("string")){
							ToastUtils.showToast(RegistActivity.this, R.string.regist_dataexist);
							return;
						}
						if(json.has("uid_succ")&&json.getJSONObject("uid_succ").has("string")){
							ToastUtils.showToast(RegistActivity.this, R.string.regist_success);
							// Returns the trimmed phone number as userid and the password as pwd
							// on the launching intent.
							Intent i = getIntent();
							i.putExtra("userid", mobile);
							i.putExtra("pwd", password);
							setResult(RESULT_OK, i);
							finish();
						}
					} else if (new JSONObject(result).has("error_response")) {
						ToastUtils.showToast(RegistActivity.this, R.string.regist_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(params);
	}

	/**
	 * 获取验证码
	 */
	private void getValidate() {
		final String user=etUser.getText().toString().trim();
		// An empty phone number stops here and no request is sent.
		if (null == user || user.equals("")) {
			ToastUtils.showToast(this, R.string.regist_nophone);
			return;
		}

		String[] params = new String[1];
		// validate() checks the code using the same domain=registe value.
		params[0] = "vercodeask?mobile="+encode(user)+"&phone_area_code="+tv_area.getText().toString()+"&domain=registe";
		SendHttpUtil task = new SendHttpUtil(this, "");
		task.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String result) {
				try {
					if (new JSONObject(result).has("alibaba_aliqin_fc_sms_num_send_response")) {
						JSONObject json = new JSONObject(result).getJSONObject("alibaba_aliqin_fc_sms_num_send_response");
						// Only a result.success reply starts the countdown, because mThread picks
						// up time=60 within a second. Other replies without error_response show
						// nothing.
						if(json.has("result")&&json.getJSONObject("result").has("success")){
							isSend=true;
							time=60;
							ToastUtils.showToast(RegistActivity.this, R.string.message_send_success);
						}
					} else if (new JSONObject(result).has("error_response")) {
						ToastUtils.showToast(RegistActivity.this, R.string.message_send_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(params);
	}

	/**
	 * 验证验证码
	 */
	private void validate() {
		// Fields are checked in the order phone, password, nickname, code, and the first empty one
		// shows its message. Nothing is sent until all four are filled.
		final String user = etUser.getText().toString().trim();
		final String pwd = etPwd.getText().toString().trim();
		final String nick=etNick.getText().toString().trim();
		final String validate=etValidate.getText().toString().trim();
		if (null == user || user.equals("")) {
			ToastUtils.showToast(this, R.string.regist_nophone);
			return;
		}
		if (null == pwd || pwd.equals("")) {
			ToastUtils.showToast(this, R.string.login_nopwd);
			return;
		}
		if (null == nick || nick.equals("")) {
			ToastUtils.showToast(this, R.string.regist_nonick);
			return;
		}
		if (null == validate || validate.equals("")) {
			ToastUtils.showToast(this, R.string.regist_novalidate);
			return;
		}
		
		String[] params = new String[1];
		params[0] = "vercodecheck?mobile="+encode(user)+"&domain=registe&vercode="+encode(validate);
		SendHttpUtil task = new SendHttpUtil(this, "");
		task.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String result) {
				try {
					if (new JSONObject(result).has("open_sms_checkvercode_response")) {
						JSONObject json = new JSONObject(result).getJSONObject("open_sms_checkvercode_response");
						// Account creation runs only from here, so regist() never sends without a
						// code the server accepted.
						if(json.has("result")&&json.getJSONObject("result").has("successful")){
							regist();
						}
					} else if (new JSONObject(result).has("error_response")) {
						ToastUtils.showToast(RegistActivity.this, R.string.code_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(params);
	}

	/**
	 * Seconds left on the countdown. The SMS callback and the handler write it on the UI thread
	 * and mThread reads it, hence volatile.
	 */
	volatile int time = 0;
	/**
	 * Polls once a second while con is true. On each second that time is above zero it posts
	 * what=0 to handler, which does the decrement, so the worker thread never touches the views.
	 */
	public Thread mThread = new Thread() {
		public void run() {
			while (con) {
				if (time > 0) {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created when the activity is built on the main thread, so it handles messages there. Trace:
	 * with time=60, the first tick makes it 59 and shows 59 plus get_vcode on a disabled button;
	 * the tick that reaches 0 restores the label and re-enables the button.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				time--;
				
				if (time == 0) {
					btngetv.setText(R.string.regist_getvalidate);
					btngetv.setEnabled(true);
				} else {
					btngetv.setText(time+getString(R.string.get_vcode));
					btngetv.setEnabled(false);
				}
			}
		}
	};

	/**
	 * Loop flag for mThread; onDestroy clears it, so the thread exits after its current sleep.
	 */
	volatile boolean con = false;

	@Override
	protected void onDestroy() {
		con = false;
		super.onDestroy();
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_regist;
	}

	/**
	 * Spaces become %20 rather than the "+" that URLEncoder gives, and a null value is encoded as
	 * the text "null".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	/**
	 * 获取国家区号
	 */
	private void getAreaList() {
		SendHttpUtil task = new SendHttpUtil(this, "");
		task.setCallback(new SendHttpUtil.Callback() {

			@Override
			public void callback(String result) {
				try {
					// mList is cleared first so a repeated load does not duplicate entries. Each
					// entry keeps cn or en as name, chosen by locale, plus phone_code. A missing
					// key throws and ends the loop, leaving the entries added so far in mList.
					if (new JSONObject(result).has("phone_area_code")) {
						mList.clear();
						JSONArray areaList=new JSONObject(result).getJSONArray("phone_area_code");
						for (int i = 0; i < areaList.length(); i++) {
							Map<String,String> map = new HashMap<String,String>();
							JSONObject jsonObj = areaList.getJSONObject(i);
							String cn = jsonObj.getString("cn");
							String en = jsonObj.getString("en");
							String phone_code=jsonObj.getString("phone_code");
							if (isChineseLocale()) {
								map.put("name", cn);
								map.put("phone_code", phone_code);
							}else{
								map.put("name", en);
								map.put("phone_code", phone_code);
							}
							mList.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Sent with empty userid and password values.
		task.execute("phoneareacode?userid=&password=");
	}
	/**
	 * True only for zh with country CN or TW, the only cases where getLanguageEnv returns text
	 * containing "zh-". For example, zh_HK stays "zh" and gets English names.
	 */
	public boolean isChineseLocale() {
		String language = getLanguageEnv();

		if (language == null || !language.trim().contains("zh-")) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Returns the bare language code except for four pairs: zh with cn or tw gives zh-CN or zh-TW,
	 * and pt with br or pt gives pt-BR or pt-PT. en_US returns "en".
	 */
	private String getLanguageEnv() {
		String language;
		Locale l = Locale.getDefault();
		language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}

		}
		return language;
	}
}
