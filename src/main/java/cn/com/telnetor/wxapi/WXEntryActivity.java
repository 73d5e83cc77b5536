/*
 * Drives the login screen and also receives callbacks from the WeChat SDK. A typed account and
 * password, or a QQ or WeChat identity, goes to the server's imuserlogin call. A success stores
 * the returned userid, password and token in fields and posts message 0 to the handler. The
 * handler copies those values into the shared GlobalManager.ma.mInfitem params and calls
 * getUserInfo, which fills in the profile, replaces the local database row and opens MainActivity.
 * isAppLogin records which kind of login is running, so that only account logins update the
 * saved-login string that onCreate parses back into loginmap and useridlist. Intents from WeChat
 * are passed to IWXAPI.handleIntent, and onReq and onResp close the activity.
 */
package cn.com.telnetor.wxapi;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.activity.ActivityTack;
import cn.com.telnetor.activity.BaseActivity;
import cn.com.telnetor.activity.FindpwdActivity;
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.activity.LoginActivity;
import cn.com.telnetor.activity.MainActivity;
import cn.com.telnetor.activity.MyApplication;
import cn.com.telnetor.activity.RegistActivity;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.PinYinUtil;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.SendOtherHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and as the IWXAPIEventHandler that WeChat intents
 * are dispatched to.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener{
    private EditText etUser;
    private EditText etPwd;
    private Button btnLogin;
    private TextView tvRegist;
    private TextView tvFindpwd;
    private TextView tvTitle;
    private Button iv_wechat;
    private Button iv_qq;

    /**
     * These fields are written by the login response callback and read by the handler when it
     * receives message 0; they carry the server's answer to the next step.
     */
    private String userid;
    private String password;
    /**
     * Set only for account ("zwb") logins, from what the user typed; getUserInfo later saves them
     * into the remembered-login string.
     */
    private String mLoginUserName;
    private String mLoginPassword;
    private String token;
    private String logintype;
    /**
     * Set only for QQ or WeChat logins, to the third-party openid that was sent as the login id.
     */
    private String mOpenid;

    /**
     * Maps each remembered username to its saved password, as parsed from SP_Util in onCreate.
     */
    private Map<String, String> loginmap = new HashMap<String, String>();
    /**
     * Keeps the remembered usernames in stored order, so the last element is the one saved most
     * recently.
     */
    private List<String> useridlist = new ArrayList<String>();

    /**
     * Created in onCreate after the views are bound; the null checks in callbacks cover a response
     * arriving before that point.
     */
    private Dialog mDialog = null;
    // a request that cannot reach its server closes the wait and says so
    private class NetError implements SendHttpUtil.CallbackError {
        @Override
        public void callbackError() {
            if (mDialog != null)
                mDialog.dismiss();
            ToastUtils.showToast(WXEntryActivity.this, R.string.net_error);
        }
    }

    /**
     * True for account logins and false for QQ and WeChat logins; getUserInfo writes the
     * saved-login string only when it is true.
     */
    private boolean isAppLogin = true;

    /**
     * Created while the activity is being constructed on the UI thread, so handleMessage runs on
     * that thread's looper.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Publishes the login result into the global params before the profile request;
            // mMaster is always reset to "0" here.
            if (msg.what == 0){
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] = userid;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword] = password;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName] = mLoginUserName;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword] = mLoginPassword;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] = token;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType] = logintype;
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mOpenid] = mOpenid;//登录账号openid
                GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMaster] = "0";
                // Uses the server-issued userid, password and token, not the text typed into the
                // fields.
                getUserInfo(userid, password, token);
            } else if (msg.what == 1) {
                // For message 1, msg.obj must hold the text to show, since toString is called on
                // it directly.
                ToastUtils.showToast(WXEntryActivity.this, msg.obj.toString());
                if (mDialog != null)
                    mDialog.dismiss();
            }
        }
    };

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("WXEntry", "Global WXEntryActivity launched! ===1");

        init();

        // Starts from empty collections before parsing the saved logins.
        loginmap.clear();
        useridlist.clear();
        String tmplogin = SP_Util.getLoginUser(WXEntryActivity.this);
        // Entries are joined by "&&&&&" and each entry is "user<--->password". For example,
        // "&&&&&u1<--->p1&&&&&u2<--->p2" splits into "", "u1<--->p1" and "u2<--->p2". The empty
        // piece is skipped because it lacks the separator, which gives the map {u1:p1, u2:p2} and
        // the list [u1, u2].
        String[] ss = tmplogin.split("&&&&&");
        if (ss.length > 0) {
            for (int i = 0; i < ss.length; i++) {
                if (ss[i].contains("<--->")) {
                    String[] subs = ss[i].split("<--->");
                    if (subs.length > 1){
                        loginmap.put(subs[0], subs[1]);
                        useridlist.add(subs[0]);
                    } else if (subs.length == 1) {
                        loginmap.put(subs[0], "");
                        useridlist.add(subs[0]);
                    }
                }
            }
            // Pre-fills the fields with the last entry, which is the most recently saved login.
            if (useridlist.size() > 0) {
                etUser.setText(useridlist.get(useridlist.size()-1));
                etPwd.setText(loginmap.get(useridlist.get(useridlist.size()-1)));

                //将光标移动到文本后面
                Editable etable = etUser.getText();
                // Puts the cursor after the pre-filled username.
                Selection.setSelection(etable, etable.length());
            }
        }

        mDialog = DialogUtil.createLoadingDialog(this);
        // Typing a remembered username fills in its saved password; any other text clears the
        // password field.
        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (useridlist.contains(etUser.getText().toString())) {
                    etPwd.setText(loginmap.get(etUser.getText().toString()));
                } else {
                    etPwd.setText("");
                }
            }
        });

        // Every launch hands its intent to the WeChat API, so that an intent coming from WeChat
        // reaches onReq or onResp. A missing API or a failure while handling closes the activity.
        try {
            IWXAPI api = MyApplication.getWxAPI();
            if (api != null) {
                api.handleIntent(getIntent(), this);
            } else {
                Log.e("WXEntry", "WxAPI is null! Finishing...");
                finish();
            }
        } catch (Exception e) {
            Log.e("WXEntry", "Handle intent failed", e);
            finish();
        }
    }

    /**
     * Binds the layout's views and registers this activity as the click listener for all five
     * clickable controls.
     */
    private void init(){
        etUser = (EditText)findViewById(R.id.login_user);
        etPwd = (EditText) findViewById(R.id.login_pwd);
        btnLogin = (Button)findViewById(R.id.login);
        tvRegist = (TextView)findViewById(R.id.tvRegist);
        tvFindpwd = (TextView)findViewById(R.id.tvFindpwd);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        iv_wechat = (Button)findViewById(R.id.iv_wechat);
        iv_qq = (Button)findViewById(R.id.iv_qq);

        btnLogin.setOnClickListener(this);
        tvFindpwd.setOnClickListener(this);
        tvRegist.setOnClickListener(this);
        iv_wechat.setOnClickListener(this);
        iv_qq.setOnClickListener(this);

        tvTitle.setText(R.string.login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login:
                // Both inputs are trimmed, so a value made only of spaces counts as empty and
                // triggers the matching toast.
                String susername = etUser.getText().toString().trim();
                String spassword = etPwd.getText().toString().trim();
                if (susername == null || susername.equals("")){
                    ToastUtils.showToast(WXEntryActivity.this, R.string.login_nouser);
                    return;
                }
                if (spassword == null || spassword.equals("")){
                    ToastUtils.showToast(WXEntryActivity.this, R.string.login_nopwd);
                    return;
                }
                // The dialog stays open until NetError, an error_response, or the profile callback
                // in getUserInfo dismisses it.
                mDialog.show();
                isAppLogin = true;
                // The "zwb" type selects the userid-and-password form of the login request; nick
                // and icon are unused on that path.
                login("zwb", susername, spassword,"", "");
                break;

            case R.id.tvRegist:
                // Request code 0 ties this to onActivityResult, which reads the "userid" extra on
                // RESULT_OK.
                Intent intent = new Intent(WXEntryActivity.this, RegistActivity.class);
                startActivityForResult(intent, 0);
                break;

            case R.id.tvFindpwd:
                Intent intent1 = new Intent(WXEntryActivity.this, FindpwdActivity.class);
                startActivity(intent1);
                break;

            case R.id.iv_wechat:
                loginWechat(); // 微信登录核心方法
                break;

            case R.id.iv_qq:
                loginQQ();
                break;

            default:
                break;
        }
    }

    /**
     * Sends one login request, with type "zwb" for an account or "qq"/"wx" for a third-party
     * openid. It reports success only when the response has openim_users_login_response, then
     * uid_succ, then userid.
     */
    private void login(final String type, final String loginId, final String spassword,
                       final String nick, final String iconUrl){
        String urlString;
        if (type.equals("zwb")){
            // The password is URL-encoded; the user id is put into the query as typed.
            urlString = "imuserlogin?userid="+loginId+"&password="+SendHttpUtil.encode(spassword);
        } else {
            // Third-party logins send the openid, the type as logintype, and the URL-encoded
            // nickname and icon URL.
            urlString = "imuserlogin?openid="+loginId+"&logintype="+type+"&nick="+SendHttpUtil.encode(nick)+"&icon_url="+SendHttpUtil.encode(iconUrl);
        }
        String[] urlStrings = {urlString};
        SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "", false);
        sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try{
                    if (new JSONObject(result).has("openim_users_login_response")){
                        JSONObject jsobJsonObject = new JSONObject(result).
                                getJSONObject("openim_users_login_response");
                        if (jsobJsonObject.has("uid_succ")){
                            if (jsobJsonObject.getJSONObject("uid_succ").has("userid")){
                                // Account logins keep the typed credentials for the saved-login
                                // list; third-party logins keep the openid instead.
                                if (type.equals("zwb")){
                                    mLoginUserName = loginId;
                                    mLoginPassword = spassword;
                                } else {
                                    mOpenid = loginId;
                                }
                                userid = jsobJsonObject.getJSONObject("uid_succ").getString("userid");
                                password = jsobJsonObject.getJSONObject("uid_succ").getString("password");
                                logintype = type;
                                token = jsobJsonObject.getJSONObject("uid_succ").getString("token");

                                Message msg = new Message();
                                msg.what = 0;
                                // Posting with a 100 ms delay moves the next step onto the
                                // handler's thread instead of running it inside the HTTP callback.
                                handler.sendMessageDelayed(msg, 100);
                            }
                        }
                    } else if (new JSONObject(result).has("error_response")){
                        // An error_response shows the failure toast and closes the dialog, leaving
                        // the user on this screen.
                        ToastUtils.showToast(WXEntryActivity.this, R.string.login_failed);
                        if (mDialog != null)
                            mDialog.dismiss();
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        sendHttpUtil.setCallbackError(new NetError());
        sendHttpUtil.execute(urlStrings);
    }

    /**
     * Fetches the full profile for the server-issued credentials and copies each present field
     * into the global params. It then derives the sort letter and pinyin, replaces the local
     * database row, updates the saved-login list for account logins, and opens MainActivity.
     */
    public void getUserInfo(String sid, String spwd, String stoken){
        String urlString = "imuserget?userid="+sid+"&password="+SendHttpUtil.encode(spwd)
                +"&token="+stoken;
        String[] urlStrings = {urlString};
        SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "", false);
        sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                // Any response closes the dialog first, whether or not the parsing below succeeds.
                if (mDialog != null)
                    mDialog.dismiss();
                try{
                    if (new JSONObject(result).has("openim_users_get_response")){
                        JSONObject infJsonObject = new JSONObject(result)
                                .getJSONObject("openim_users_get_response");
                        if (infJsonObject.has("userinfos")){
                            if (infJsonObject.getJSONObject("userinfos").has("userinfos")){
                                JSONArray Jary = infJsonObject.getJSONObject("userinfos").getJSONArray("userinfos");
                                // Only the first element of the userinfos array is read; an empty
                                // array throws a JSONException, which is caught below.
                                JSONObject childJObj = Jary.getJSONObject(0);
                                if (childJObj.has("address")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mAddress] = childJObj.getString("address");
                                }
                                if (childJObj.has("age")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mAge] = childJObj.getString("age");
                                }
                                if (childJObj.has("career")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mCareer] = childJObj.getString("career");
                                }
                                if (childJObj.has("email")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mEmail] = childJObj.getString("email");
                                }
                                if (childJObj.has("extra")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mExtra] = childJObj.getString("extra");
                                }
                                if (childJObj.has("gender")){
                                    // Gender is stored upper-cased.
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender] = childJObj.getString("gender").
                                            toUpperCase();
                                }
                                if (childJObj.has("icon_url")) {
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url] = childJObj.getString("icon_url");
                                }
                                if (childJObj.has("mobile")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile] = childJObj.getString("mobile");
                                }
                                if (childJObj.has("name")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mName] = childJObj.getString("name");
                                }
                                if (childJObj.has("nick")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick] = childJObj.getString("nick");
                                }
                                // A password in the profile overwrites the one the handler stored
                                // from the login response.
                                if (childJObj.has("password")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword] = childJObj.getString("password");
                                }
                                if (childJObj.has("qq")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mQQ] = childJObj.getString("qq");
                                }
                                if (childJObj.has("remark")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mRemark] = childJObj.getString("remark");
                                }
                                if (childJObj.has("status")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mStatus] = childJObj.getString("status");
                                }
                                if (childJObj.has("taobaoid")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mTaobaoid] = childJObj.getString("taobaoid");
                                }
                                if (childJObj.has("userid")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] = childJObj.getString("userid");
                                }
                                if (childJObj.has("vip")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mVip] = childJObj.getString("vip");
                                }
                                if (childJObj.has("wechat")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mWechat] = childJObj.getString("wechat");
                                }
                                if (childJObj.has("weibo")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mWeibo] = childJObj.getString("weibo");
                                }
                                if (childJObj.has("phone_area_code")){
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea] = childJObj.getString("phone_area_code");
                                }
                                // The nick is used as the display name, with the userid as the
                                // fallback when the nick is null or empty.
                                String displayName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick];
                                if (displayName == null || displayName.equals("")){
                                    displayName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
                                }
                                if (displayName != null && !displayName.equals("")) {
                                    String pinYingString = PinYinUtil.getPingYin(displayName);
                                    String upperPinYin = pinYingString.toUpperCase(Locale.getDefault());
                                    // Files the contact under the first letter of its upper-cased
                                    // pinyin. For example, pinyin "zhang" becomes "ZHANG" and
                                    // gives "Z", while a result starting with a digit, such as
                                    // "9x", gives "#".
                                    if (upperPinYin.charAt(0) >= 'A' && upperPinYin.charAt(0) <= 'Z'){
                                        GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = upperPinYin.substring(0, 1);
                                    } else {
                                        GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mFirstName] = "#";
                                    }
                                    GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPinYin] = upperPinYin;
                                }
                                // Deleting everything before inserting leaves the local table
                                // holding only the user who just logged in.
                                GlobalManager.ma.gDbManager.DeleteAll();
                                GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
                                // QQ and WeChat logins skip this block, so only account logins are
                                // remembered.
                                if (isAppLogin) {
                                    // A new username is appended to the stored string together
                                    // with its password. A remembered one is moved to the end of
                                    // the list and the whole string is rebuilt, taking each
                                    // password from loginmap as parsed in onCreate. For example,
                                    // the list [u1, u2] with a login by u1 becomes
                                    // "&&&&&u2<--->p2&&&&&u1<--->p1", so u1 is pre-filled next
                                    // time.
                                    if (!useridlist.contains(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName])) {
                                        String tmplogin = SP_Util.getLoginUser(WXEntryActivity.this);
                                        SP_Util.setLoginUser(tmplogin+"&&&&&"+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName]+"<--->"+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginPassword], WXEntryActivity.this);
                                    } else {
                                        useridlist.remove(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName]);
                                        useridlist.add(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginUserName]);
                                        String tmplogin = "";
                                        for (int i = 0; i < useridlist.size(); i++) {
                                            tmplogin += "&&&&&"+useridlist.get(i)+"<--->"+loginmap.get(useridlist.get(i));
                                        }
                                        SP_Util.setLoginUser(tmplogin, WXEntryActivity.this);
                                    }
                                }
                                ToastUtils.showToast(WXEntryActivity.this, R.string.login_success);

                                // Starts the global manager before opening MainActivity; finish
                                // removes this screen from the back stack.
                                GlobalManager.getInstance().Start();
                                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        sendHttpUtil.setCallbackError(new NetError());
        sendHttpUtil.execute(urlStrings);
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole app rather than returning to an earlier screen.
        ActivityTack.getInstanse().exitApp();
    }

    /**
     * Reuses a valid Tencent session directly. Otherwise it runs the Tencent login with scope
     * "all", stores the openid and token on the shared Tencent instance, and then fetches the QQ
     * profile. onError and onCancel do nothing here because the dialog has not been shown yet.
     */
    public void loginQQ(){
        if (!MyApplication.getTencent().isSessionValid()){
            MyApplication.getTencent().login(this
                    , "all", new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                            try {
                                String openid = ((JSONObject)o).getString("openid");
                                String expires = ((JSONObject)o).getString("expires_in");
                                String access_token  = ((JSONObject)o).getString("access_token");
                                MyApplication.getTencent().setOpenId(openid);
                                MyApplication.getTencent().setAccessToken(access_token, expires);
                                mDialog.show();
                                getQQUserInfo(openid);
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onError(UiError uiError) {
                        }
                        @Override
                        public void onCancel() {
                        }
                        @Override
                        public void onWarning(int i) {}
                    });
        } else {
            mDialog.show();
            // With a valid session, the openid is taken from the stored QQ token.
            getQQUserInfo(MyApplication.getTencent().getQQToken().getOpenId());
        }
    }

    /**
     * Stops with a toast when WeChat is not installed. Otherwise it sends an authorization request
     * that asks for the user-info scope; the answer comes back as an intent that is handled by
     * onResp.
     */
    public void loginWechat(){
        if (!MyApplication.getWxAPI().isWXAppInstalled()) {
            ToastUtils.showToast(this, R.string.no_wechat);
            return;
        }
        //调用微信登录
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; //获取用户信息
        req.state = "wechat_sdk_zwb"; //应用界面标识
        MyApplication.getWxAPI().sendReq(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK is the registration screen returning, and its "userid"
        // extra pre-fills the username. All other results go to Tencent.onActivityResultData so
        // that the QQ login listener receives them.
        if (requestCode == 0 && resultCode == RESULT_OK){
            etUser.setText(data.getExtras().getString("userid"));
        } else {
            Tencent.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
                @Override
                public void onComplete(Object o) {
                }
                @Override
                public void onError(UiError uiError) {
                }
                @Override
                public void onCancel() {
                }
                @Override
                public void onWarning(int i) {}
            });
        }
    }

    /**
     * Fetches the QQ profile for the current token and logs in as type "qq" with the nickname and
     * the figureurl_qq_2 icon. Errors and cancellation close the dialog that loginQQ opened.
     */
    public void getQQUserInfo(final String openidString){
        QQToken mQQToken = MyApplication.getTencent().getQQToken();
        UserInfo info = new UserInfo(this, mQQToken);
        info.getUserInfo(new IUiListener() {
            public void onError(UiError arg0) {
                if (mDialog != null)
                    mDialog.dismiss();
            }
            public void onComplete(Object rawValue) {
                try {
                    JSONObject response = new JSONObject(rawValue.toString());
                    // Marks this as a third-party login so that getUserInfo does not add it to the
                    // saved-login list.
                    isAppLogin = false;
                    login("qq", openidString, "",
                            response.optString("nickname"), response.optString("figureurl_qq_2"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            public void onCancel() {
                if (mDialog != null)
                    mDialog.dismiss();
            }
            @Override
            public void onWarning(int i) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one the activity was
        // started with.
        setIntent(intent);

        try {
            IWXAPI api = MyApplication.getWxAPI();
            if (api != null) {
                api.handleIntent(intent, this);
            }
        } catch (Exception e) {
            Log.e("WXEntry", "Handle new intent failed", e);
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Any request coming from WeChat simply closes this activity.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a successful SendAuth response passes its authorization code to LoginActivity;
        // every response, including failures, then closes this activity.
        if (baseResp != null && baseResp.errCode == BaseResp.ErrCode.ERR_OK && baseResp instanceof SendAuth.Resp) {
            // 通过静态方法通知登录逻辑
            LoginActivity.notifyWeChatLoginResult(((SendAuth.Resp) baseResp).code);
        }
        finish();
    }

    //根据 code来获取 accesstoken, 和openid
    public void getWXAccess(String codeString){
        String tmpurl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+MyApplication.WxAppId
                +"&secret="+MyApplication.WxSecret+"&code="+codeString+"&grant_type=authorization_code";
        String[] murls = {tmpurl};
        SendOtherHttpUtil sendOtherHttpUtil = new SendOtherHttpUtil(this, "", false);
        sendOtherHttpUtil.setCallback(new SendOtherHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    String openidString = "";
                    String access_token = "";
                    if (jsonObject.has("openid")){
                        openidString = new JSONObject(result).getString("openid");
                    }
                    if (jsonObject.has("access_token")){
                        access_token = new JSONObject(result).getString("access_token");
                    }
                    getWXInfo(access_token, openidString);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        sendOtherHttpUtil.execute(murls);
    }

    //根据 access_token, openid获取用户信息
    public void getWXInfo(String access, String openid){
        String tmpurl = "https://api.weixin.qq.com/sns/userinfo?access_token="+access+"&openid="+openid;
        String[] murls = {tmpurl};
        SendOtherHttpUtil sendOtherHttpUtil = new SendOtherHttpUtil(this, "", false);
        sendOtherHttpUtil.setCallback(new SendOtherHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try{
                    JSONObject jsonObject = new JSONObject(result);

                    String openidString = "";
                    String iconString = "";
                    String nameString = "";

                    if (jsonObject.has("openid")){
                        openidString = new JSONObject(result).getString("openid");
                    }
                    if (jsonObject.has("headimgurl")){
                        iconString = new JSONObject(result).getString("headimgurl");
                    }
                    if (jsonObject.has("nickname")){
                        nameString = new JSONObject(result).getString("nickname");
                    }

                    // Marks this as a third-party login so that getUserInfo does not add it to the
                    // saved-login list.
                    isAppLogin = false;
                    login("wx", openidString, "",
                            nameString, iconString);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        sendOtherHttpUtil.execute(murls);
    }
}
