/*
 * Renames one device. The dialog is filled with the device's current nick, and confirming sends a
 * deviceinfomodify request that carries the user's stored credentials, the device id and the new
 * nick. Both values come from the "deivcenick" and "deivceid" extras, which onCreate reads before
 * init uses them. When the reply holds device_infomodify_response with a result field, the new
 * nick goes back to the caller under "updatenick" with RESULT_OK and the device refresh flag is
 * set. An error_response only shows a toast and leaves the dialog open.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DialogUpdateDeviceNick extends BaseActivity implements View.OnClickListener {
    private EditText et_fhead;
    private TextView tvTitle;
    private Button btnBack;
    private Button tvRight;
    private String deivcenick;
    private String deivceid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The nick extra has to be present, because init calls trim() on it.
        deivcenick = this.getIntent().getExtras().getString("deivcenick");
        deivceid = this.getIntent().getExtras().getString("deivceid");
        init();
    }

    private void init() {

        et_fhead = (EditText) findViewById(R.id.et_fhead);
        tvTitle = (TextView) findViewById(R.id.title);
        tvRight = (Button) findViewById(R.id.sure);
        btnBack = (Button) findViewById(R.id.cancel);

        tvTitle.setText(R.string.devicedetails_updatedevicename);
        tvRight.setText(R.string.devicelist_rightsuccess);

        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        // The nick is trimmed and passed through SendByteUtil.replaceBlank before it is shown, so
        // the text box may not hold the value exactly as it arrived.
        deivcenick = deivcenick.trim();
        deivcenick = SendByteUtil.replaceBlank(deivcenick);
        et_fhead.setText(deivcenick);
        Editable etb = et_fhead.getText();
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
                String updateName = et_fhead.getText().toString().trim();
                // Only the trimmed text is checked for emptiness, so a name made only of spaces is
                // refused here.
                if (updateName.equals("")) {
                    ToastUtils.showToast(this, R.string.no_devicename);
                } else {
                    updateDeviceNick();
                }
                break;

            default:

                break;
        }
    }

    /**
     * The nick that is sent is the raw text of the box, not the trimmed value checked in onClick,
     * so leading or trailing spaces reach both the server and the result extra.
     */
    public void updateDeviceNick() {
        String[] url = {"deviceinfomodify?userid=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]) + "&deviceid=" + encodeParam(deivceid) + "&devicenick="
                + encodeParam(et_fhead.getText().toString()) + "&token=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]) + "&password=" + encodeParam(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])};
        SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
        sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try {
                    // Success needs both the outer object and its "result" key; any other reply
                    // that parses but has no error_response is ignored, and the dialog stays open.
                    if (new JSONObject(result).has("device_infomodify_response")) {
                        if (new JSONObject(result).getJSONObject("device_infomodify_response").has("result")) {
                            ToastUtils.showToast(DialogUpdateDeviceNick.this, R.string.update_success);
                            GlobalManager.ma.isRefershDevice = true;
                            // The launching intent is reused as the result, so its "deivceid" and
                            // original "deivcenick" extras go back along with "updatenick".
                            Intent i = getIntent();
                            i.putExtra("updatenick", et_fhead.getText().toString());
                            DialogUpdateDeviceNick.this.setResult(RESULT_OK, i);// 此处为数据回传关键
                            finish();
                        }
                    } else if (new JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(DialogUpdateDeviceNick.this, R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        sendHttpUtil.execute(url);
    }

    /**
     * Uses UTF-8 percent-encoding with spaces written as %20, so an '&' or '=' typed into a nick
     * stays inside its own parameter value.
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
