/*
 * Edits one field of the signed-in user's profile and saves it both to the server and to the local
 * database. The "type" extra is an index into GlobalManager.ma.mInfitem.mParams. It picks the
 * dialog title from mMap, fills the text box from that slot and decides which query parameter
 * update() appends. update() validates the text, builds an imuserupdate request with the stored
 * credentials and passes it to SendHttpUtil. Only a reply that holds openim_users_update_response
 * with uid_succ makes the callback write the value into mParams, save it and set the refresh flags
 * before closing.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUpdate extends BaseActivity implements View.OnClickListener {
    private EditText et_fhead;
    private TextView tvTitle;
    private Button btnBack;
    private Button tvRight;
    /**
     * Index of the profile field being edited; it is the key into both mMap and mParams, and it
     * selects the case in update().
     */
    private int type = 0x00;
    /**
     * Holds the trimmed text for the callback, which writes this value, not the live contents of
     * the text box, into mParams.
     */
    private String updateStr = "";

    private Map<Integer, String> mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initMap has to run before init, because init looks up the dialog title in mMap.
        type = this.getIntent().getExtras().getInt("type");
        initMap();
        init();
    }

    /**
     * Maps each editable field index to its localized label; the map is used only to build the
     * dialog title.
     */
    private void initMap() {
        mMap = new HashMap<>();
        mMap.put(DbManager.InfItem.mNick, getString(R.string.medetails_nick_title));// 昵称
        mMap.put(DbManager.InfItem.mMobile, getString(R.string.medetails_phones));// 电话
        mMap.put(DbManager.InfItem.mEmail, getString(R.string.medetails_email));// 邮箱
        mMap.put(DbManager.InfItem.mWechat, getString(R.string.medetails_wechat));//微信
        mMap.put(DbManager.InfItem.mQQ, getString(R.string.medetails_qq));//qq
        mMap.put(DbManager.InfItem.mRemark, getString(R.string.medetails_remark_title));// 备注
    }

    private void init() {

        et_fhead = (EditText) findViewById(R.id.et_fhead);
        tvTitle = (TextView) findViewById(R.id.title);
        tvRight = (Button) findViewById(R.id.sure);
        btnBack = (Button) findViewById(R.id.cancel);

        tvTitle.setText(getString(R.string.update) + mMap.get(type));
        tvRight.setText(R.string.devicelist_rightsuccess);

        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        et_fhead.setText(GlobalManager.ma.mInfitem.mParams[type]);
        Editable etb = et_fhead.getText();
        // Moves the cursor to the end of the filled-in text, so typing adds to the current value
        // rather than starting in front of it.
        Selection.setSelection(etb, etb.length());
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_update;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:// 取消
                finish();
                break;

            case R.id.sure:// 确定
                update();
                break;

            default:

                break;
        }
    }

    private void update() {

        // Leading and trailing spaces are removed before the value is validated and before it is
        // sent.
        String nowUpdate = et_fhead.getText().toString().trim();

        updateStr = nowUpdate;
        String fieldParam = "";
        // Nick and mobile refuse an empty value with a toast and send no request, while email,
        // WeChat, QQ and remark may be cleared to empty. A type that matches none of these cases
        // leaves fieldParam empty, so only the credentials are sent.
        switch (type) {
            case DbManager.InfItem.mNick://名称
                if (nowUpdate.equals("")) {
                    ToastUtils.showToast(this, R.string.no_username);
                    return;
                }
                fieldParam = "&nick=" + encodeParam(updateStr);
                break;
            case DbManager.InfItem.mEmail://邮箱
                fieldParam = "&email=" + encodeParam(updateStr);
                break;
            case DbManager.InfItem.mMobile://手机
                if (nowUpdate.equals("")) {
                    ToastUtils.showToast(this, R.string.no_phone);
                    return;
                }
                fieldParam = "&mobile=" + encodeParam(updateStr);
                break;
            case DbManager.InfItem.mWechat://微信
                fieldParam = "&wechat=" + encodeParam(updateStr);
                break;
            case DbManager.InfItem.mQQ://qq
                fieldParam = "&qq=" + encodeParam(updateStr);
                break;
            case DbManager.InfItem.mRemark://备注
                fieldParam = "&remark=" + encodeParam(updateStr);
                break;
        }

        // userid, token and password come from mInfitem.mParams. Each value is
        // URL-encoded, so '&' or '=' in the input cannot split the query.
        String[] strs = {
                "imuserupdate?userid=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId])
                        + "&token=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]) + "&password="
                        + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + fieldParam
        };

        // The callback, not this method, decides whether the dialog closes; it finishes the
        // activity only on success.
        SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
        sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try {
                    // A reply that has the success object but no uid_succ, or has neither key,
                    // shows nothing and leaves the dialog open. A reply that cannot be parsed only
                    // logs the JSONException.
                    if (new JSONObject(result).has("openim_users_update_response")) {
                        if (new JSONObject(result).getJSONObject("openim_users_update_response").has("uid_succ")) {
                            // The in-memory record is updated before Insert so that the saved row
                            // carries the new value; after that, both refresh flags on
                            // GlobalManager.ma are set.
                            GlobalManager.ma.mInfitem.mParams[type] = updateStr;
                            GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
                            ToastUtils.showToast(DialogUpdate.this, R.string.update_success);
                            GlobalManager.ma.isRefershList = true;
                            GlobalManager.ma.isRefershDevice = true;
                            finish();
                        }
                    } else if (new JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(DialogUpdate.this, R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        sendHttpUtil.execute(strs);
    }

    /**
     * Percent-encodes a value as UTF-8 and turns the '+' that URLEncoder writes for a space into
     * %20, so "a b&c" becomes "a%20b%26c". A literal plus is already encoded as %2B, so the
     * replace only affects spaces. A null input becomes the text "null" through String.valueOf.
     */
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
