/*
 * Changes the signed-in user's password. update checks the new password against its confirmation
 * locally, then sends the user id, token, encoded stored password and encoded new password while a
 * loading dialog is shown. A successful reply supplies a new stored password; the code then
 * rewrites the saved login string kept by SP_Util, updates GlobalManager.ma.mInfitem and saves it.
 * A handler is also declared that, on a what=0 message, tears down the session state and opens
 * LoginActivity.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends BaseActivity implements
        View.OnClickListener
{
    private Button btnBack, updatepwd;
    private TextView tvTitle;
    private EditText confirmpwd, newpwd, userid;

    /**
     * Built in init; shown just before the request and dismissed first thing in the reply
     * callback, whatever the reply holds.
     */
    private Dialog mDialog = null;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_updatepwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init()
    {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        updatepwd = (Button) findViewById(R.id.updatepwd);
        confirmpwd = (EditText) findViewById(R.id.updatepwd_confirmpwd);
        newpwd = (EditText) findViewById(R.id.updatepwd_newpwd);
        userid = (EditText) findViewById(R.id.updatepwd_userid);
        // The user id field is filled from the current account record.
        userid.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);
        tvTitle.setText(R.string.medetails_updatepwd);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        updatepwd.setOnClickListener(this);
        mDialog = DialogUtil.createLoadingDialog(UpdatePwdActivity.this);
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
        // An empty new password is rejected before the confirmation is checked; neither field is
        // trimmed, so "abc" against "abc " fails with regist_pwdnosame.
        if (newpwdStr == null || newpwdStr.equals(""))
        {
            ToastUtils.showToast(UpdatePwdActivity.this, R.string.updatepwd_nonewpwd);
        } else if (confirmpwdStr == null || confirmpwdStr.equals("") || !confirmpwdStr.equals(newpwdStr))
        {
            ToastUtils.showToast(UpdatePwdActivity.this, R.string.regist_pwdnosame);
        } else
        {
            String[] httpurl = {"imuserchangepwd?"
                    + "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
                    + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]
                    + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
                    + "&newpassword=" + SendHttpUtil.encode(newpwdStr)
                    + "&version=global"};
            SendHttpUtil sendhttputil = new SendHttpUtil(UpdatePwdActivity.this, "", false);
            SendHttpUtil.Callback cb = new SendHttpUtil.Callback()
            {

                @Override
                public void callback(String backstr)
                {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    try
                    {
                        JSONObject job = new JSONObject(backstr);
                        if(job.has("openim_users_change_pwd_response")){
                            JSONObject jo = new JSONObject(backstr).getJSONObject("openim_users_change_pwd_response");
                            // Success needs uid_succ with both userid and password; any other
                            // reply changes nothing locally.
                            if (jo.has("uid_succ") && jo.getJSONObject("uid_succ").has("userid") && jo.getJSONObject("uid_succ").has("password"))
                            {
                                // The server-returned password replaces the stored one that later
                                // requests send as the password parameter.
                                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword] = jo.getJSONObject("uid_succ").getString("password");//修改密码成功回来的密码
                                // Must run before the next line overwrites mLoginPassword, since
                                // the old login password is needed to find the saved entry. The
                                // entry has the form &&&&& + login name + <---> + password, so
                                // &&&&&user1<--->old becomes &&&&&user1<--->new; if nothing
                                // matches, replace leaves the string unchanged.
                                SP_Util.setLoginUser(SP_Util.getLoginUser(UpdatePwdActivity.this).replace("&&&&&" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName] + "<--->" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword], "&&&&&" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName] + "<--->" + newpwdStr), UpdatePwdActivity.this);
                                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword] = newpwdStr;
                                GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
                                ToastUtils.showToast(UpdatePwdActivity.this, R.string.update_success);
                            }
                        } else if (job.has("error_response")) {
                            ToastUtils.showToast(UpdatePwdActivity.this, R.string.update_failed);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            sendhttputil.setCallback(cb);
            // Shown after the callback is set and before the request starts, so the dialog covers
            // the whole request.
            mDialog.show();
            sendhttputil.execute(httpurl);
        }
    }

    Handler handler = new Handler() {

        // 清空登录数据并返回登录界面
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The control connection is closed before its reference is dropped.
                if ((GlobalManager.ma.mControlUtil != null))
                {
                    GlobalManager.ma.mControlUtil.close();
                }
                GlobalManager.ma.mControlUtil = null;
                GlobalManager.ma.mFriendVector.clear();
                GlobalManager.ma.mUndecidedVector.clear();
                GlobalManager.ma.mDeviceVector.clear();
                GlobalManager.ma.mUndecidedDeviceVector.clear();
                GlobalManager.ma.mBegDeviceVector.clear();

                // Both database tables are emptied and a blank record replaces the info item, so
                // no account data carries over to the login screen.
                GlobalManager.ma.gDbManager.DeleteAllDevice();
                GlobalManager.ma.gDbManager.DeleteAll();
                GlobalManager.ma.mInfitem = new DbManager.InfItem();

                GlobalManager.ma.linkMap.clear();
                GlobalManager.ma.undecidedDeviceCount = 0;
                GlobalManager.ma.undecidedFriendCount = 0;
                GlobalManager.ma.begDeviceCount = 0;
                String name=SP_Util.getLoginUser(UpdatePwdActivity.this);

                // Keeps everything up to and including the last <---> marker and drops what
                // follows; for example ...&&&&&user1<--->pw becomes ...&&&&&user1<--->, so the
                // last login name stays but its password is removed.
                SP_Util.setLoginUser(""+name.substring(0,name.lastIndexOf("<--->")+5),UpdatePwdActivity.this);
                Intent intent = new Intent(UpdatePwdActivity.this, LoginActivity.class);
                startActivity(intent);

                // Finishing after startActivity removes this screen from the back stack.
                finish();

            }
        }
    };
}
