/*
 * Lists the devices in GlobalManager.ma.mUndecidedDeviceVector with a back button. Each time the
 * screen resumes, the list adapter is handed to GlobalManager.ma.getUndecidedDevice.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.UndeciedDeviceAdapter;

public class UndecidedDeviceActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private Button btnBack;
    private UndeciedDeviceAdapter mAdapter;
    private ListView mLv;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_undecideddevice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        mLv = (ListView) findViewById(R.id.lv_result);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.undecideddevice_title);
        // The adapter gets the shared global vector itself rather than a copy of it, unlike the
        // friend screen.
        mAdapter = new UndeciedDeviceAdapter(this, GlobalManager.ma.mUndecidedDeviceVector);
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so mAdapter is
        // always built by the time it is passed here.
        GlobalManager.ma.getUndecidedDevice(mAdapter);
    }
}
