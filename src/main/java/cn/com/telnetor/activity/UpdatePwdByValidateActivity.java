/*
 * Sets a new password for the account identified by a mobile number received in the launching
 * intent, without a session token or the old password. update checks the new password against its
 * confirmation, then sends only the number and the encoded new password. A reply whose uid_succ
 * holds a userid shows success and closes the screen. Unlike the signed-in password screen,
 * nothing is written to local storage.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdByValidateActivity extends BaseActivity implements
        View.OnClickListener
{
    private Button btnBack, updatepwd;
    private TextView tvTitle;
    private EditText confirmpwd, newpwd;

    /**
     * Filled in onCreate from the intent extra and empty only until then.
     */
    private String mobile = "";

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_updatepwdbyvalidate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The extra is named userid but its value is used as the mobile number; the launching
        // intent must carry extras, since getExtras is dereferenced here.
        mobile = getIntent().getExtras().getString("userid");
        init();
    }

    private void init()
    {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        updatepwd = (Button) findViewById(R.id.updatepwd);
        confirmpwd = (EditText) findViewById(R.id.updatepwd_confirmpwd);
        newpwd = (EditText) findViewById(R.id.updatepwd_newpwd);
        tvTitle.setText(R.string.updatepwdbyvalidate_title);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        updatepwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            case R.id.btnBack:
                finish();
                break;
            case R.id.updatepwd://修改
                update();
                break;
        }
    }

    /**
     * 修改密码
     */
    private void update()
    {
        String newpwdStr = newpwd.getText().toString();
        String confirmpwdStr = confirmpwd.getText().toString();
        // Same rules as the signed-in screen: no trimming, an empty new password is rejected
        // first, then the confirmation must be non-empty and identical.
        if (newpwdStr == null || newpwdStr.equals(""))
        {
            ToastUtils.showToast(UpdatePwdByValidateActivity.this, R.string.updatepwd_nonewpwd);
        } else if (confirmpwdStr == null || confirmpwdStr.equals("") || !confirmpwdStr.equals(newpwdStr))
        {
            ToastUtils.showToast(UpdatePwdByValidateActivity.this, R.string.regist_pwdnosame);
        } else
        {
            // The number is appended as received, while the new password goes through
            // SendHttpUtil.encode.
            String[] httpurl={"imuserchangepwd?mobile="+mobile +"&newpassword="+SendHttpUtil.encode(newpwdStr)};
            SendHttpUtil sendhttputil = new SendHttpUtil(UpdatePwdByValidateActivity.this, "");
            SendHttpUtil.Callback cb = new SendHttpUtil.Callback()
            {

                @Override
                public void callback(String backstr)
                {
                    try
                    {
                        JSONObject job = new JSONObject(backstr);
                        if(job.has("openim_users_change_pwd_response")){
                            JSONObject jo = new JSONObject(backstr).getJSONObject("openim_users_change_pwd_response");
                            // Only a uid_succ containing userid counts as success; error_response
                            // shows update_failed, other replies are ignored and malformed JSON is
                            // only logged.
                            if (jo.has("uid_succ") && jo.getJSONObject("uid_succ").has("userid"))
                            {
                                ToastUtils.showToast(UpdatePwdByValidateActivity.this, R.string.update_success);
                                // Closing on success returns to the screen that launched this one.
                                finish();
                            }
                        } else if (job.has("error_response")) {
                            ToastUtils.showToast(UpdatePwdByValidateActivity.this, R.string.update_failed);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            sendhttputil.setCallback(cb);
            sendhttputil.execute(httpurl);
        }
    }
}
