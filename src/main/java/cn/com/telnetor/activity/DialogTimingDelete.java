/*
 * Shows a single delete action for one timer slot of a device. onCreate takes the slot number "id"
 * and the device record "device" from the intent. A tap on tv_delete builds a reset packet through
 * SendByteUtil, sends it to that device through GlobalManager.ma.mControlUtil, and closes. No
 * result is set, so a caller waiting through startActivityForResult receives RESULT_CANCELED.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;

public class DialogTimingDelete extends BaseActivity implements View.OnClickListener {

    private TextView tv_delete;
    private int id;
    private DbManager.Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getExtras().getInt("id");
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        init();
    }

    private void init() {
        tv_delete = (TextView) findViewById(R.id.tv_delete);

        tv_delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                // The packet from getSetTimingMode2 is used only when three conditions hold: the
                // device type is listed in GlobalManager.taskMode, the device's task-type field is
                // the string "1", and the shared isNormalTask flag is false. Otherwise the packet
                // from getSetTiming is sent, with every setting zero plus the device type.
                if ((GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
                        && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1") && !GlobalManager.ma.isNormalTask) {
                    byte[] pmdByte = SendByteUtil.getSetTimingMode2(id, 1, 0, 0, 0, 0, 0, 0);
                    // Both branches send to the same target, built from the device id and
                    // device class.
                    GlobalManager.ma.mControlUtil.sendByte(pmdByte, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    DialogTimingDelete.this.finish();
                } else {
                    byte[] pmdByte = SendByteUtil.getSetTiming(id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, mDevice.mParams[DbManager.Device.mDeviceType]);
                    GlobalManager.ma.mControlUtil.sendByte(pmdByte, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    DialogTimingDelete.this.finish();
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_timingdelete;
    }

}
