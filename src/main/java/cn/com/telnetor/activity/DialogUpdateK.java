/*
 * Lets the user rename the four named outputs of one device passed in the "device" extra, and
 * sends the new names to the server. onCreate reads the device and init fills the fields, showing
 * only as many rows as the device type allows. The sure button runs update, which builds a
 * deviceinfomodify query from the signed-in user's data held by GlobalManager.ma plus the four
 * encoded names. Only when the JSON reply has a result under device_infomodify_response are the
 * names written back into the device, which goes back to the caller with RESULT_OK while the
 * global refresh flag is set.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DialogUpdateK extends BaseActivity implements View.OnClickListener {

    /**
     * Device from the launching intent; its mParams array supplies the starting names and, after a
     * successful reply, stores the new names before the device is returned.
     */
    private DbManager.Device mDevice;

    private EditText et_k1;
    private EditText et_k2;
    private EditText et_k3;
    private EditText et_k4;
    private LinearLayout ll_k2;
    private LinearLayout ll_k3;
    private LinearLayout ll_k4;

    private Button btnBack;
    private Button tvRight;

    /**
     * Field texts captured when update runs, so the asynchronous callback stores exactly what was
     * sent even if the fields change meanwhile.
     */
    private String k1name;
    private String k2name;
    private String k3name;
    private String k4name;

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_updatek;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        init();
    }

    private void init() {
        et_k1 = (EditText) findViewById(R.id.et_k1);
        et_k2 = (EditText) findViewById(R.id.et_k2);
        et_k3 = (EditText) findViewById(R.id.et_k3);
        et_k4 = (EditText) findViewById(R.id.et_k4);
        ll_k2 = (LinearLayout) findViewById(R.id.ll_k2);
        ll_k3 = (LinearLayout) findViewById(R.id.ll_k3);
        ll_k4 = (LinearLayout) findViewById(R.id.ll_k4);

        tvRight = (Button) findViewById(R.id.sure);
        btnBack = (Button) findViewById(R.id.cancel);
        btnBack.setOnClickListener(this);// 返回
        tvRight.setOnClickListener(this);
        et_k1.setText(mDevice.mParams[DbManager.Device.mDeviceVcc1name]);
        et_k2.setText(mDevice.mParams[DbManager.Device.mDeviceVcc2name]);
        et_k3.setText(mDevice.mParams[DbManager.Device.mDeviceVcc3name]);
        et_k4.setText(mDevice.mParams[DbManager.Device.mDeviceVcc4name]);

        // Puts the cursor after the loaded text of the first field instead of at its start.
        Editable etext = et_k1.getText();
        Selection.setSelection(etext, etext.length());

        // Types in deviceShowType3 show only the first two name rows, and types in deviceShowType4
        // only the first; all other types show four. Hidden fields keep their loaded text and
        // update still sends them.
        if (GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_k3.setVisibility(View.GONE);
            ll_k4.setVisibility(View.GONE);
        } else if (GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_k3.setVisibility(View.GONE);
            ll_k4.setVisibility(View.GONE);
            ll_k2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:
                update();
                break;
        }
    }

    private void update() {
        k1name = et_k1.getText().toString();
        k2name = et_k2.getText().toString();
        k3name = et_k3.getText().toString();
        k4name = et_k4.getText().toString();

        // Each name is percent-encoded on its own so a '&' or '=' inside a label cannot split the
        // query; userid, deviceid and token are appended as they are.
        String str = "&k1=" + encodeParam(k1name) + "&k2=" + encodeParam(k2name) + "&k3=" + encodeParam(k3name) + "&k4=" + encodeParam(k4name);
        String params = "deviceinfomodify?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId] + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + str;
        SendHttpUtil request = new SendHttpUtil(this, "");
        request.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String json) {
                try {
                    // A reply with device_infomodify_response but no result key, or with neither
                    // known key, leaves the dialog open with no message; only JSON that fails to
                    // parse also shows the failure toast.
                    if (new JSONObject(json).has("device_infomodify_response")) {
                        if (new JSONObject(json).getJSONObject("device_infomodify_response").has("result")) {
                            mDevice.mParams[DbManager.Device.mDeviceVcc1name] = k1name;
                            mDevice.mParams[DbManager.Device.mDeviceVcc2name] = k2name;
                            mDevice.mParams[DbManager.Device.mDeviceVcc3name] = k3name;
                            mDevice.mParams[DbManager.Device.mDeviceVcc4name] = k4name;
                            Intent intent = getIntent();
                            intent.putExtra("device", mDevice);
                            setResult(RESULT_OK, intent);
                            ToastUtils.showToast(DialogUpdateK.this, R.string.update_success);
                            GlobalManager.ma.isRefershDevice = true;
                            finish();
                        }
                    } else if (new JSONObject(json).has("error_response")) {
                        ToastUtils.showToast(DialogUpdateK.this, R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(DialogUpdateK.this, R.string.update_failed);
                }
            }
        });
        request.execute(new String[]{params});
    }

    /**
     * URLEncoder gives form encoding, where a space becomes '+'; replacing it with %20 gives query
     * encoding. A literal '+' is already %2B by then, so only spaces change: "Pump 1+2" becomes
     * "Pump%201%2B2". If UTF-8 were reported unsupported, the raw value is returned.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
