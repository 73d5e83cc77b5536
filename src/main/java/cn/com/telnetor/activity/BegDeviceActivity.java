/*
 * Lists pending device requests held in GlobalManager.ma.mBegDeviceVector. The adapter is bound to
 * that shared vector once in init. Each onResume passes the adapter to
 * GlobalManager.ma.getBegDevice, so the list reloads whenever the screen returns to the front.
 * Back closes the screen.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.BegDeviceFriendAdapter;

public class BegDeviceActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;//返回
    private TextView tvTitle;
    private ListView mLv;

    private BegDeviceFriendAdapter mAdapter;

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

        tvTitle.setText(R.string.begdevice_title);
        // Bound once to the shared vector; refreshing is left to onResume.
        mAdapter = new BegDeviceFriendAdapter(this, GlobalManager.ma.mBegDeviceVector);
        // A cache color hint of 0 is transparent, so the list background shows while scrolling.
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        GlobalManager.ma.getBegDevice(mAdapter);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_undecideddevice;
    }

}
