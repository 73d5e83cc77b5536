/*
 * Lets the signed-in user replace the account's mobile number after proving ownership with an SMS
 * code. Opening the screen starts a one-second ticker thread and loads the area-code list that the
 * picker dialog receives. getValidate asks the server to send a code and, on success, arms a
 * 60-second countdown on the request button. The confirm button runs validate, whose server check
 * must pass before update sends the new number and area code, then copies both into
 * GlobalManager.ma.mInfitem and saves it. The fields time and con are shared by the ticker thread,
 * the main-thread handler and the network callbacks.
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
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMobileActivity extends BaseActivity implements View.OnClickListener {
    private Button btnRegist, btnBack;

    private EditText etUser, etValidate;

    private TextView tvTitle, tv_area;

    private LinearLayout ll_area;

    /**
     * Area entries as maps with the keys "name" and "phone_code", filled by getAreaList and handed
     * to the picker as a Serializable extra, which works because it is an ArrayList of HashMap.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();

    private Button btngetv;

    /**
     * Once a code has been sent this stays true for the rest of the activity's life and locks the
     * area picker, so the area code cannot be changed after the code request.
     */
    private boolean isSend = false;// 验证码是否已发送成功
    /**
     * Keeps the ticker thread looping; it is set true in init and false in onDestroy.
     */
    boolean con = false;
    /**
     * Seconds left before another code can be requested; only the handler decrements it, the
     * thread only reads it, and 0 means no countdown is running.
     */
    int time = 0;

    /**
     * Wakes once a second while con is true and posts a what=0 message only while a countdown is
     * running, so nothing is posted when time is 0.
     */
    public Thread mThread = new Thread() {
        public void run() {
            while (con) {
                if (time > 0) {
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
        }
    };
    /**
     * Created during field initialization on the main thread, so the no-argument Handler delivers
     * on the main looper and may change the button.
     */
    Handler handler = new Handler() {

        // 验证码倒计时
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Example: after a successful request time is 60; the first tick makes it 59 and
                // the button shows 59 followed by the get_vcode text, and the sixtieth tick brings
                // it to 0, restoring the label and enabling the button.
                time--;
                if (time == 0) {
                    btngetv.setText(R.string.regist_getvalidate);
                    btngetv.setEnabled(true);
                } else {
                    btngetv.setText(time + getString(R.string.get_vcode));
                    btngetv.setEnabled(false);
                }
            }
        }
    };


    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_updatemobile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        etUser = (EditText) findViewById(R.id.regist_user);
        etValidate = (EditText) findViewById(R.id.regist_validate);
        btnRegist = (Button) findViewById(R.id.regist);
        btnBack = (Button) findViewById(R.id.btnBack);
        btngetv = (Button) findViewById(R.id.btngetv);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ll_area = (LinearLayout) findViewById(R.id.ll_area);
        tv_area = (TextView) findViewById(R.id.tv_area);
        ll_area.setOnClickListener(this);
        btnRegist.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btngetv.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.update_mobile);
        // con must be true before the thread starts, otherwise run sees false and returns at once;
        // a Thread can be started only once, so mThread cannot be restarted.
        con = true;
        mThread.start();
        // The list arrives asynchronously; if the picker is opened before the reply, it receives
        // an empty list.
        getAreaList();
        // Pre-fills the area with the code stored on the current account.
        tv_area.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea]);
        etUser.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ll_area:
                // Clicks are ignored once a code has been sent, see isSend.
                if (!isSend) {
                    Intent intent = new Intent(UpdateMobileActivity.this, DialogPhoneArea.class);
                    intent.putExtra("areaList", (Serializable) mList);
                    intent.putExtra("nowArea", tv_area.getText());
                    // Request code 1001 is matched in onActivityResult.
                    startActivityForResult(intent, 1001);
                }
                break;
            case R.id.btngetv:// 获取验证码
                getValidate();
                break;
            case R.id.regist:
                validate();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick keeps the current area code; data is read only on RESULT_OK, where it
        // must carry extras.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1001:// 从国家地区列表回来
                tv_area.setText(data.getExtras().getString("nowArea"));
                break;
        }
    }

    private void update() {
        String mobile = etUser.getText().toString().trim();
        // Reached only from validate after the server confirms the code. The query carries the
        // stored user id, token and encoded stored password with the trimmed number and the
        // displayed area code; the number and area code are appended unencoded.
        String[] httpurl = {"imuserupdate?"
                + "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
                + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]
                + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
                + "&mobile=" + mobile
                + "&phone_area_code=" + tv_area.getText().toString()};
        SendHttpUtil sendhttputil = new SendHttpUtil(UpdateMobileActivity.this, "");
        SendHttpUtil.Callback cb = new SendHttpUtil.Callback() {

            @Override
            public void callback(String backstr) {
                try {
                    JSONObject job = new JSONObject(backstr);
                    if (job.has("openim_users_update_response")) {
                        JSONObject jo = new JSONObject(backstr).getJSONObject("openim_users_update_response");
                        // Local state changes only when uid_succ is present; an error_response
                        // gives a failure toast, any other reply is ignored and malformed JSON is
                        // only logged.
                        if (jo.has("uid_succ")) {
                            GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea] = tv_area.getText().toString();// 手机区号
                            GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile] = mobile;
                            // Persists the whole updated info record, not just the two changed
                            // fields.
                            GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
                            ToastUtils.showToast(UpdateMobileActivity.this, R.string.update_success);
                            finish();
                        }
                    } else if (job.has("error_response")) {//修改失败
                        ToastUtils.showToast(UpdateMobileActivity.this, R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        sendhttputil.setCallback(cb);
        sendhttputil.execute(httpurl);
    }

    /**
     * 获取验证码
     */
    private void getValidate() {
        String mobile = etUser.getText().toString().trim();
        // The number is trimmed, so one of only spaces counts as empty and gets the regist_nophone
        // toast without any request.
        if (mobile != null && !mobile.equals("")) {
            String[] httpurl = {"vercodeask?"
                    + "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
                    + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
                    + "&mobile=" + mobile
                    + "&phone_area_code=" + tv_area.getText().toString()
                    + "&domain=normal"};
            SendHttpUtil sendhttputil = new SendHttpUtil(UpdateMobileActivity.this, "");
            SendHttpUtil.Callback cb = new SendHttpUtil.Callback() {

                @Override
                public void callback(String backstr) {
                    try {
                        JSONObject job = new JSONObject(backstr);
                        JSONObject jo;
                        if (job.has("alibaba_aliqin_fc_sms_num_send_response")) {
                            jo = new JSONObject(backstr).getJSONObject("alibaba_aliqin_fc_sms_num_send_response");
                            // Both result and its success key are required; only then is the
                            // countdown armed by setting time to 60, which the ticker thread picks
                            // up within about a second.
                            if (jo.has("result") && jo.getJSONObject("result").has("success")) {
                                isSend = true;
                                time = 60;
                                ToastUtils.showToast(UpdateMobileActivity.this, R.string.message_send_success);
                            }
                        } else if (job.has("error_response")) {
                            ToastUtils.showToast(UpdateMobileActivity.this, R.string.message_send_failed);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            sendhttputil.setCallback(cb);
            sendhttputil.execute(httpurl);
        } else {
            ToastUtils.showToast(UpdateMobileActivity.this, R.string.regist_nophone);
        }
    }

    /**
     * 验证
     */
    private void validate() {
        String mobile = etUser.getText().toString().trim();
        String validate = etValidate.getText().toString().trim();
        if (mobile != null && !mobile.equals("")) {
            if (validate != null && !validate.equals("")) {
                // The check sends only the number, domain and code; the area code is not part of
                // it.
                String[] httpurl = {"vercodecheck?mobile=" + mobile + "&domain=normal&vercode=" + validate};
                SendHttpUtil sendhttputil = new SendHttpUtil(UpdateMobileActivity.this, "");
                SendHttpUtil.Callback cb = new SendHttpUtil.Callback() {

                    @Override
                    public void callback(String backstr) {
                        try {
                            JSONObject job = new JSONObject(backstr);
                            JSONObject jo;
                            if (job.has("open_sms_checkvercode_response")) {
                                jo = new JSONObject(backstr).getJSONObject("open_sms_checkvercode_response");
                                // A confirmed code leads straight into update, which reads the
                                // number field again.
                                if (jo.has("result") && jo.getJSONObject("result").has("successful")) {
                                    update();
                                }
                            } else if (job.has("error_response")) {
                                ToastUtils.showToast(UpdateMobileActivity.this, R.string.code_error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                sendhttputil.setCallback(cb);
                sendhttputil.execute(httpurl);
            } else {
                ToastUtils.showToast(UpdateMobileActivity.this, R.string.regist_novalidate);
            }
        } else {
            ToastUtils.showToast(UpdateMobileActivity.this, R.string.regist_nophone);
        }
    }

    /**
     * 获取国家地区列表
     */
    private void getAreaList() {
        // Sent with empty userid and password values, so the request does not depend on the
        // signed-in account.
        String[] httpurl = {"phoneareacode?userid=&password="};
        SendHttpUtil sendhttputil = new SendHttpUtil(UpdateMobileActivity.this, "");
        SendHttpUtil.Callback cb = new SendHttpUtil.Callback() {

            @Override
            public void callback(String backstr) {
                try {
                    JSONObject job = new JSONObject(backstr);
                    if (job.has("phone_area_code")) {
                        // Cleared only when the reply carries phone_area_code, so an error or
                        // unexpected reply keeps any earlier list.
                        mList.clear();
                        JSONArray array = new JSONObject(backstr).getJSONArray("phone_area_code");
                        // Each entry needs cn, en and phone_code; a missing key throws
                        // JSONException, which ends the loop and leaves the entries added so far
                        // in mList.
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, String> map = new HashMap<String, String>();
                            JSONObject jobj = array.getJSONObject(i);
                            String cn = jobj.getString("cn");
                            String en = jobj.getString("en");
                            String phone_code = jobj.getString("phone_code");
                            // Only the display name depends on the locale; phone_code is stored
                            // the same way in both branches.
                            if (isChineseLocale()) {
                                map.put("name", cn);
                                map.put("phone_code", phone_code);
                            } else {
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
        };
        sendhttputil.setCallback(cb);
        sendhttputil.execute(httpurl);
    }

    @Override
    protected void onDestroy() {
        // Ends the ticker loop; the thread notices on its next pass, after its current sleep.
        con = false;
        super.onDestroy();
    }


    public boolean isChineseLocale() {
        String lang = getLanguageEnv();
        // Example: a default locale of zh with country CN gives zh-CN, so Chinese names are used;
        // zh with a country other than CN or TW, such as HK, stays plain zh, which lacks "zh-", so
        // English names are used.
        return null != lang && lang.trim().contains("zh-");
    }

    /**
     * Builds a language tag from the default locale: zh with cn or tw becomes zh-CN or zh-TW, pt
     * with br or pt becomes pt-BR or pt-PT, and every other case returns the bare language code.
     * The country is lowercased first, so its case does not matter.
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
