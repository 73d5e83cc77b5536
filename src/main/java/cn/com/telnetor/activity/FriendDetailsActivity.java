/*
 * Shows one friend's profile from the passed-in DbManager.InfItem and offers friend actions that
 * depend on the relationship type passed with it. onCreate reads both extras, then init binds the
 * views, masks the mobile number, loads the avatar through xUtils and makes visible the buttons
 * for that type. Clicks go through onClick. Add, accept and reject call the server at once, while
 * delete first opens a DialogExitApp confirmation and only proceeds from onActivityResult. Each
 * request is built from the logged-in account in GlobalManager.ma plus the friend's user id, and
 * its callback toasts the outcome and closes the screen.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 朋友资料
 *
 */
public class FriendDetailsActivity extends BaseActivity implements View.OnClickListener {

	/** 标题 **/
	private TextView tvTitle;
	/** 返回按钮 **/
	private Button btnBack;
    /**昵称，email，帐号**/
    private TextView tv_nick,tv_message,tv_user_value,tv_email_value;
    /**显示头像**/
	private ImageView iv_image_value;
    /**添加好友，发消息，分享设备，分享列表 删除好友 同意好友关系 取消好友关系**/
	private Button btn_addfriend, btn_sendmessage,btn_sharedevice,btn_sharelist,btn_deletefriend
            ,btn_agreefriend,btn_cancelsharedevice,btn_unagreefriend;
    /**设备列表**/
	private LinearLayout ll_device;
    //0:好友列表 1:已成功 2:未成功 3:未决定
    private int type = 0;
	/**
	 * Friend being shown; set from the "infitem" extra before init() reads its mParams, then
	 * forwarded to DeviceListActivity and returned in the accept result.
	 */
	private DbManager.InfItem mInfItem;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Both extras must be read before init(), which uses them; getExtras() is dereferenced
        // directly, so callers must always pass extras. A missing "type" gives 0, which makes none
        // of the type-specific buttons visible.
        mInfItem = (DbManager.InfItem) this.getIntent().getExtras().get("infitem");
        type = this.getIntent().getExtras().getInt("type");
        init();
	}

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_frienddetails;
    }

    /** 初始化界面控件 **/
	private void init() {
		tv_nick = findViewById(R.id.tv_nick);
		tv_message = findViewById(R.id.tv_message);
		tv_user_value = findViewById(R.id.tv_user_value);
		tv_email_value = findViewById(R.id.tv_email_value);
        iv_image_value = findViewById(R.id.iv_image_value);
		tvTitle = findViewById(R.id.tvTitle);
		btnBack = findViewById(R.id.btnBack);
		btn_addfriend = findViewById(R.id.btn_addfriend);
        btn_sendmessage = findViewById(R.id.btn_sendmessage);
        btn_sharedevice = findViewById(R.id.btn_sharedevice);
        btn_sharelist = findViewById(R.id.btn_sharelist);
        btn_deletefriend = findViewById(R.id.btn_deletefriend);
        btn_agreefriend = findViewById(R.id.btn_agreefriend);
        btn_cancelsharedevice = findViewById(R.id.btn_cancelsharedevice);
        btn_unagreefriend = findViewById(R.id.btn_unagreefriend);
        ll_device = findViewById(R.id.ll_device);
        //昵称，email，帐号
        tv_nick.setText(mInfItem.mParams[DbManager.InfItem.mNick]);
        tv_message.setText(mInfItem.mParams[DbManager.InfItem.mRemark]);
        tv_user_value.setText(mInfItem.mParams[DbManager.InfItem.mUserId]);
		// Only an 11-character number is masked, e.g. "12345678901" is shown as "123****8901";
		// anything else is shown as stored.
		String maskPhone = maskPhone(mInfItem.mParams[DbManager.InfItem.mMobile]);
        tv_email_value.setText(maskPhone);
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.mipmap.nohead)
                .setUseMemCache(true)
                .setFailureDrawableId(R.mipmap.nohead)
                .build();
        // Loads the avatar URL asynchronously, showing the nohead image while loading and again if
        // loading fails, with the memory cache enabled.
        x.image().bind(iv_image_value, mInfItem.mParams[DbManager.InfItem.mIcon_url], options);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btn_addfriend.setOnClickListener(this);
        btn_sendmessage.setOnClickListener(this);
        btn_sharedevice.setOnClickListener(this);
        btn_sharelist.setOnClickListener(this);
        btn_deletefriend.setOnClickListener(this);
        btn_agreefriend.setOnClickListener(this);
        btn_cancelsharedevice.setOnClickListener(this);
        ll_device.setOnClickListener(this);
        btn_unagreefriend.setOnClickListener(this);
        // Sharing buttons are hidden for every type; the switch below only ever makes buttons
        // visible, so buttons it does not touch keep their layout visibility.
        btn_sharedevice.setVisibility(View.GONE);
		btn_sharelist.setVisibility(View.GONE);
        switch (type){
            case 1:
                //已结交的好友
                btn_sendmessage.setVisibility(View.VISIBLE);
                btn_deletefriend.setVisibility(View.VISIBLE);
                break;
            case 2:
                //未成功的好友
                btn_addfriend.setVisibility(View.VISIBLE);
                break;
            case 3:
                //未决定的好友
                btn_agreefriend.setVisibility(View.VISIBLE);
                btn_unagreefriend.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
		tvTitle.setText(R.string.frienddetails_title);
        // Runs after the switch, so the send-message button ends up hidden even for type 1.
        btn_sendmessage.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.btnBack:// 返回按钮点击事件
				finish();
				break;
			case R.id.btn_addfriend:
                addFriend();
				break;
            // Deletion is not sent here: the confirmation dialog (type 2) is started with request
            // code 0, and onActivityResult calls deleteFriend only when it returns RESULT_OK.
            case R.id.btn_deletefriend:
                intent = new Intent(FriendDetailsActivity.this, DialogExitApp.class);
                intent.putExtra("type", 2);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_agreefriend:
                // Accept and reject send the same request and differ only in the accept flag, "1"
                // or "0".
                agreeFriend("1");
                break;
            case R.id.btn_unagreefriend:
                agreeFriend("0");
                break;
            // Forwards the friend and relationship type unchanged to DeviceListActivity.
            case R.id.ll_device:
                intent = new Intent(FriendDetailsActivity.this, DeviceListActivity.class);
                intent.putExtra("infitem", mInfItem);
                intent.putExtra("type", type);
                startActivity(intent);
                break;
			default:
				break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Any other result code leaves the friendship untouched and the screen open.
                if (resultCode == RESULT_OK) {
                    deleteFriend();
                }
                break;
            default:
                break;
        }
    }
    private void addFriend(){
        // The path is relative, without a host, and is the only element handed to SendHttpUtil.
        // Account id, encoded password and token come from the logged-in user in GlobalManager.ma,
        // and targetid is the friend shown here.
        String friend_add_string = "imfriendadd?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&targetid=" + mInfItem.mParams[DbManager.InfItem.mUserId];
        String[] urlstring = {friend_add_string};
        SendHttpUtil util = new SendHttpUtil(FriendDetailsActivity.this, "");
        util.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    // Success needs the wrapper key, then a "result" object that contains
                    // "string"; only then does the success toast appear. The reply is parsed again
                    // for each check.
                    if (new org.json.JSONObject(result).has("openim_friend_add_response")) {
                        org.json.JSONObject jsonobject = new org.json.JSONObject(result);
                        org.json.JSONObject innerobject = jsonobject.getJSONObject("openim_friend_add_response");
                        if (innerobject.has("result")) {
                            org.json.JSONObject result1 = innerobject.getJSONObject("result");
                            if (result1.has("string")) {
                                ToastUtils.showToast(FriendDetailsActivity.this, R.string.frienddetails_addsuccess);
                            }
                        }
                    } else if (new org.json.JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(FriendDetailsActivity.this, R.string.add_failed);
                    }
                    // Reached whether the reply held the success key, the error key or neither. A
                    // JSONException skips it, which leaves the screen open with only a stack
                    // trace.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        util.execute(urlstring);
    }
    private void deleteFriend(){
        // Same parameters as addFriend, sent to the delete endpoint; only reached after the
        // confirmation dialog returned RESULT_OK.
        String friend_delete_string = "imfrienddelete?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&targetid=" + mInfItem.mParams[DbManager.InfItem.mUserId];
        String[] urlstring = {friend_delete_string};
        SendHttpUtil util = new SendHttpUtil(FriendDetailsActivity.this, "");
        util.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    if (new org.json.JSONObject(result).has("openim_friend_delete_response")) {
                        org.json.JSONObject jsonobject = new org.json.JSONObject(result);
                        org.json.JSONObject innerobject = jsonobject.getJSONObject("openim_friend_delete_response");
                        if (innerobject.has("result")) {
                            org.json.JSONObject result1 = innerobject.getJSONObject("result");
                            if (result1.has("string")) {
                                ToastUtils.showToast(FriendDetailsActivity.this, R.string.frienddetails_deletesuccess);
                                // The shared refresh flag is raised only on confirmed success; an
                                // error reply leaves it unchanged.
                                GlobalManager.ma.isRefershList = true;
                            }
                        }
                    } else if (new org.json.JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(FriendDetailsActivity.this, R.string.del_failed);
                    }
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        util.execute(urlstring);
    }

    private void agreeFriend(String accept){
        //accept 是否同意添加好友 0-否 1-同意
        String friend_accept_string = "imfriendaccept?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&targetid=" + mInfItem.mParams[DbManager.InfItem.mUserId] + "&accept=" + accept;
        String[] urlstring = {friend_accept_string};
        SendHttpUtil util = new SendHttpUtil(FriendDetailsActivity.this, "");
        util.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    if (new org.json.JSONObject(result).has("openim_friend_accept_response")) {
                        org.json.JSONObject jsonobject = new org.json.JSONObject(result);
                        org.json.JSONObject innerobject = jsonobject.getJSONObject("openim_friend_accept_response");
                        if (innerobject.has("result")) {
                            org.json.JSONObject result1 = innerobject.getJSONObject("result");
                            if (result1.has("string")) {
                                ToastUtils.showToast(FriendDetailsActivity.this, R.string.frienddetails_acceptuccess);
                                GlobalManager.ma.isRefershList = true;
                                // On success it both raises the refresh flag and asks
                                // GlobalManager.ma to reload undecided friends, passing null.
                                GlobalManager.ma.getUndecidedFriend(null);
                            }
                        }
                    } else if (new org.json.JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(FriendDetailsActivity.this, R.string.undecideddevice_acceptfailed);
                    }
                    // The result is set for any reply that parsed, success or error: the intent
                    // that launched this screen goes back with this friend added under "data".
                    Intent i = getIntent();

                    i.putExtra("data", mInfItem);
                    setResult(RESULT_OK, i);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        util.execute(urlstring);
    }
    public static String maskPhone(String phone) {
        // Null, shorter or longer values are returned unchanged, so the substrings below always
        // have 11 characters to work on.
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        // For "12345678901", substring(0, 3) gives "123" and substring(7) gives "8901", so indices
        // 3 to 6 become the four asterisks.
        return phone.substring(0, 3) + "****" + phone.substring(7); // 取前3位 + 中间4位屏蔽 + 取后4位
    }
}
