/*
 * Decides at startup whether to show a first-run dialog, then tries a silent login from stored
 * credentials and opens either the main screen or the login screen. Every step is a delayed
 * message to one Handler. Step 1 opens the dialog for result 1100, and its OK result, or a nonzero
 * stored flag, queues step 2, which runs init. init queues step 3 when no account is stored or the
 * login fails, and step 4 only after the server returns a user id. Three navigation flags keep
 * steps 3 and 4 from opening more than one screen, and onDestroy drops pending messages.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.SortUtil;
import cn.com.telnetor.util.ToastUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward rather than
        // freshly launched, so this screen closes at once instead of rerunning startup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        // A stored value of 0 shows the dialog first; any other value goes straight to init.
        if (SP_Util.getYSTitle(this)==0)
    {
        Message msg = new Message();
        msg.what = STEP1_INSTALLED_FIRST_RUN;
        handler.sendMessageDelayed(msg, 500);
    }
    else
    {
     Message msg = new Message();
        msg.what = STEP2_INIT_GLOBAL_OBJECT;
        handler.sendMessageDelayed(msg, 500);
    }
    }

    private static final int STEP1_INSTALLED_FIRST_RUN = 0;
    private static final int STEP2_INIT_GLOBAL_OBJECT = 1;
    private static final int STEP3_ENTER_LOGIN_ACTIVITY = 2;
    private static final int STEP4_ENTER_MAIN_ACTIVITY = 3;
    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's looper and every step runs on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STEP1_INSTALLED_FIRST_RUN:
                    Intent intent = new Intent(WelcomeActivity.this, DialogYSActivity.class);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, 1100);
                    break;
                case STEP2_INIT_GLOBAL_OBJECT:
                    init();
                    break;
                case STEP3_ENTER_LOGIN_ACTIVITY:
                    // Skipped once the login screen was opened or the silent login succeeded, so a
                    // late step-3 message cannot override a successful login.
                    if (!isLoginToLogin && !isLoginSuccess) {
                        isLoginToLogin = true;
                        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                        WelcomeActivity.this.finish();
                    }
                    break;
                case STEP4_ENTER_MAIN_ACTIVITY:
                    // Skipped if either screen was already chosen; otherwise the global manager is
                    // started before MainActivity opens.
                    if (isLoginToMain || isLoginToLogin) {

                    } else {
                        isLoginToMain = true;
                        GlobalManager.getInstance().Start();
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        WelcomeActivity.this.finish();
                    }
                    break;
            }
        }

    };
    /**
     * Set only in the login callback once the server returns a user id; step 3 checks it and
     * stands down.
     */
    private boolean isLoginSuccess = false;
    private boolean isLoginToMain = false;
    private boolean isLoginToLogin = false;
    private boolean isIMLogin = false;

    private void init() {
        // A null master record means no account is stored, so the login screen is queued after 100
        // ms.
        DbManager.InfItem data = GlobalManager.ma.gDbManager.GetMasterData();
        if (data == null) {
            Message msg = new Message();
            msg.what = STEP3_ENTER_LOGIN_ACTIVITY;
            handler.sendMessageDelayed(msg, 100);
        } else {
            // Replaces the global friend vector with the stored friends and sorts it with
            // SortUtil.sortByFirst before any server call.
            GlobalManager.ma.mFriendVector.clear();
            GlobalManager.ma.mFriendVector.addAll(GlobalManager.ma.gDbManager.GetFriendData());
            SortUtil.sortByFirst(GlobalManager.ma.mFriendVector);
            String url = "";
            // Login type "zwb" logs in with the stored user name and encoded password; any other
            // type sends the stored openid together with the type itself.
            if (data.mParams[DbManager.InfItem.mLoginType].equals("zwb")) {
                url = "imuserlogin?userid=" + data.mParams[DbManager.InfItem.mLoginUserName] + "&password=" + SendHttpUtil.encode(data.mParams[DbManager.InfItem.mLoginPassword]);
            } else {
                url = "imuserlogin?openid=" + data.mParams[DbManager.InfItem.mOpenid] + "&logintype=" + data.mParams[DbManager.InfItem.mLoginType];
            }
            SendHttpUtil task = new SendHttpUtil(WelcomeActivity.this, "", false);
            final DbManager.InfItem mainData = data;
            task.setCallback(new SendHttpUtil.Callback() {

                @Override
                public void callback(String result) {
                    try {
                        JSONObject obj;
                        // Success needs the path openim_users_login_response.uid_succ.userid; the
                        // returned userid, password and token then overwrite the stored item,
                        // which becomes the global logged-in item read by later requests such as
                        // the water history query.
                        if (new JSONObject(result).has("openim_users_login_response")) {
                            obj = new JSONObject(result).getJSONObject("openim_users_login_response");
                            if (obj.has("uid_succ") && obj.getJSONObject("uid_succ").has("userid")) {
                                Log.e("tests", "imuserlogin");
                                // getString throws JSONException if password or token is missing,
                                // which skips the success branch and falls through to the login
                                // screen.
                                mainData.mParams[DbManager.InfItem.mUserId] = obj.getJSONObject("uid_succ").getString("userid");
                                mainData.mParams[DbManager.InfItem.mPassword] = obj.getJSONObject("uid_succ").getString("password");
                                mainData.mParams[DbManager.InfItem.mToken] = obj.getJSONObject("uid_succ").getString("token");
                                isIMLogin = true;
                                GlobalManager.ma.mInfitem = mainData;
                                Log.e("tests", "GlobalManager.ma.mInfitem");
                                isLoginSuccess = true;
                                Message msg = new Message();
                                msg.what = STEP4_ENTER_MAIN_ACTIVITY;
                                // The return skips the fallthrough to step 3 below.
                                handler.sendMessageDelayed(msg, 500);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // a refusal, or a reply without the user, goes to the login screen
                    Message msg = new Message();
                    msg.what = STEP3_ENTER_LOGIN_ACTIVITY;
                    handler.sendMessageDelayed(msg, 100);
                }
            });
            task.setCallbackError(new SendHttpUtil.CallbackError() {

                @Override
                public void callbackError() {
                    // A network failure takes the same route as a refused login, plus a toast for
                    // the network error.
                    Message msg = new Message();
                    msg.what = STEP3_ENTER_LOGIN_ACTIVITY;
                    handler.sendMessageDelayed(msg, 100);
                    ToastUtils.showToast(WelcomeActivity.this, R.string.net_error);
                }
            });
            task.execute(url);

        }
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole app through ActivityTack instead of only closing this screen.
        ActivityTack.getInstanse().exitApp();

    }

    @Override
    protected boolean isOriginalModel() {
        return true;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing all pending messages keeps a queued step from opening a screen after this
            // activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Returns the language code of the first system locale, read from the locale list from API 24
     * and from the single locale field before that.
     */
    public String getSystemLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        return locale.getLanguage();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //requestCode标识请求的标准   resultCode表示本次操作的结果状态
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the first-run dialog continues to init; any other result leaves
        // nothing queued.
        if (requestCode == 1100 && resultCode == RESULT_OK) {
            Message msg = new Message();
            msg.what = STEP2_INIT_GLOBAL_OBJECT;
            handler.sendMessageDelayed(msg, 500);
        }
    }
}
