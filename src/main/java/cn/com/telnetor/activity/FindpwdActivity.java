/*
 * Runs the forgot-password flow using an SMS code. init wires the buttons, starts a one-second
 * ticker thread and loads the list of phone area codes. The user picks an area through
 * DialogPhoneArea, asks for a code with getValidate, then submits it with validate. On success,
 * validate closes this screen and opens UpdatePwdByValidateActivity with the mobile number. The
 * ticker and its Handler share the volatile fields con and time to count down the resend button
 * after a code is sent, and each request goes through SendHttpUtil with a callback that parses the
 * JSON reply.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class FindpwdActivity extends BaseActivity implements android.view.View.OnClickListener {
	private TextView tvTitle;
	private Button btnBack;
	private Button btnFindpwd;
	private EditText etFindpwdPhones;
	private EditText etValidate;
	private Button btngetv;
	private LinearLayout ll_area;
	private TextView tv_area;
	/**
	 * Holds the area codes loaded by getAreaList. Each entry is a map with "name" (Chinese or
	 * English depending on locale) and "phone_code", and the whole list is passed to the picker
	 * dialog.
	 */
	private List<Map<String, String>>mList = new ArrayList<>();
	private boolean isSend = false;
	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_findpwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnFindpwd = (Button) this.findViewById(R.id.btnFindpwd);
		etFindpwdPhones = (EditText) this.findViewById(R.id.etFindpwdPhones);
		btngetv=(Button)this.findViewById(R.id.btngetv);
		etValidate=(EditText)this.findViewById(R.id.regist_validate);
		ll_area = (LinearLayout)findViewById(R.id.ll_area);
		tv_area = (TextView)findViewById(R.id.tv_area);
		ll_area.setOnClickListener(this);
		tvTitle.setText(R.string.findpwd_title);
		btnBack.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(this);
		btngetv.setOnClickListener(this);
		btnFindpwd.setOnClickListener(this);
		// con must be true before the thread starts, or its loop would exit at once. A Thread can
		// be started only once, which holds here because init runs only from onCreate.
		con = true;
		mThread.start();
		getAreaList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btngetv:
				getValidate();
				break;
			case R.id.btnFindpwd:
				validate();
				break;
			case R.id.ll_area:
				if(!isSend){
					Intent intentArea = new Intent(this,DialogPhoneArea.class);
					// Sends the list as a Serializable extra along with the current selection. The
					// dialog's reply comes back in onActivityResult under request code 1001.
					intentArea.putExtra("areaList", (Serializable)mList);
					intentArea.putExtra("nowArea", tv_area.getText());
					startActivityForResult(intentArea, 1001);
				}
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the shown area unchanged.
		if(resultCode != RESULT_OK){
			return;
		}
		if(requestCode == 1001){
			tv_area.setText(data.getExtras().getString("nowArea"));
		}
	}

	private void getValidate() {
		final String mobile=etFindpwdPhones.getText().toString().trim();
		if (mobile != null && !mobile.equals("")) {
				// The selected area code text is appended as shown, next to the encoded mobile
				// number. The same domain=forget value is sent again by the check in validate.
				String[] params = {"vercodeask?mobile=" + encodeParam(mobile) + "&phone_area_code=" + tv_area.getText().toString() + "&domain=forget"};
				SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
				sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
					@Override
					public void callback(String result) {
						try {
							if (new JSONObject(result).has("alibaba_aliqin_fc_sms_num_send_response")) {
								JSONObject response = new JSONObject(result).getJSONObject("alibaba_aliqin_fc_sms_num_send_response");
								if (response.has("result")) {
									JSONObject response1 = response.getJSONObject("result");
									if (response1.has("success")) {
										// Setting time to 60 starts the countdown. The ticker sees
										// a positive value and posts one message a second, so the
										// button stays disabled for about 60 seconds.
										time = 60;
										ToastUtils.showToast(FindpwdActivity.this,R.string.message_send_success);
									}
								}
							}else if (new JSONObject(result).has("error_response")) {
								ToastUtils.showToast(FindpwdActivity.this,R.string.message_send_failed);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				sendHttpUtil.execute(params);
		}else {
			ToastUtils.showToast(this, R.string.regist_nophone);
		}
	}
	private void validate() {
		final String mobile=etFindpwdPhones.getText().toString().trim();
		String code=etValidate.getText().toString().trim();
		if (mobile != null && !(mobile.equals(""))) {
				if (code != null && !code.equals("")) {
					String[] params = {"vercodecheck?mobile=" + encodeParam(mobile) + "&domain=forget" + "&vercode=" + encodeParam(code)};
					SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
					sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
						@Override
						public void callback(String result) {
							try {
								if (new JSONObject(result).has("open_sms_checkvercode_response")) {
									JSONObject response = new JSONObject(result).getJSONObject("open_sms_checkvercode_response");
									if (response.has("result")) {
										JSONObject response1 = response.getJSONObject("result");
										// Calling finish() before startActivity still lets the new
										// screen open. It also removes this screen from the back
										// stack, so Back does not return to code entry.
										if (response1.has("successful")) {
											finish();
											Intent intent = new Intent(FindpwdActivity.this, UpdatePwdByValidateActivity.class);
											// The mobile number is passed as the user id for the
											// password update screen.
											intent.putExtra("userid", mobile);
											startActivity(intent);
										}
									}
								}else if (new JSONObject(result).has("error_response")){
									ToastUtils.showToast(FindpwdActivity.this, R.string.code_error);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					sendHttpUtil.execute(params);
				} else {
					ToastUtils.showToast(this, R.string.regist_novalidate);
				}
		}else {
			ToastUtils.showToast(this, R.string.regist_nophone);
		}
	}

	/**
	 * These fields are written on the main thread and read by mThread, which is why they are
	 * volatile. con keeps the loop alive, and time holds the seconds left on the resend button.
	 */
	volatile boolean con =false;
	volatile int time = 0;
	@Override
	protected void onDestroy() {
		// Clearing con lets mThread leave its loop within about one second after the screen is
		// destroyed.
		con = false;
		super.onDestroy();
	}
	public Thread mThread = new Thread(){
		public void run() {
			while (con) {
				// The thread only posts ticks. All changes to time and to the button happen in
				// handler on the main thread, so the thread never touches views.
				if(time > 0){
					Message message = new Message();
					message.what = 0;
					handler.sendMessage(message);
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
	};
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 0){
				// Each tick subtracts one. For example, starting from 60, the first tick shows
				// "59" followed by the get_vcode text. The tick that reaches 0 restores the label
				// and re-enables the button, and after that the thread stops posting.
				time--;
				if(time == 0){
					btngetv.setText(R.string.regist_getvalidate);
					btngetv.setEnabled(true);
				}else{
					btngetv.setText(time + getString(R.string.get_vcode));
					btngetv.setEnabled(false);
				}
			}
		};
	};
	private void getAreaList() {
		String[] params = {"phoneareacode?userid=&password="};
		SendHttpUtil sendHttpUtil=new SendHttpUtil(this,"");
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				try {
					// Each entry must have cn, en and phone_code strings. A missing one throws and
					// stops the loop, leaving the entries already added in mList.
					if (new JSONObject(result).has("phone_area_code")) {
						mList.clear();
						JSONObject obj =new JSONObject(result);
						JSONArray array = obj.getJSONArray("phone_area_code");
						for(int i = 0; i < array.length(); i++){
							Map<String, String> map = new HashMap<>();
							JSONObject item = array.getJSONObject(i);
							String name = item.getString("cn");
							String name_en = item.getString("en");
							String area = item.getString("phone_code");
							if(isChineseLocale()){
								map.put("name", name);
								map.put("phone_code", area);
							}else{
								map.put("name", name_en);
								map.put("phone_code", area);
							}
							mList.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		sendHttpUtil.execute(params);
	}
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public boolean isChineseLocale() {
		String lang = getLanguageEnv();
		// Only the hyphenated tags count as Chinese, so zh with country CN or TW qualifies. zh
		// with any other country returns a plain "zh" and gets English names.
		if (lang != null && lang.trim().contains("zh-")) {
			return true;
		}
		return false;
	}
	/**
	 * Builds a tag from the default locale. For example, language zh with country CN gives
	 * "zh-CN", and pt with BR gives "pt-BR". Any other combination returns the bare language, such
	 * as "en".
	 */
	private String getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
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
