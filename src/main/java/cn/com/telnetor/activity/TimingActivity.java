/*
 * Shows a device's timed jobs in a list, rebuilt from a byte buffer of 15-byte job records, and
 * opens screens to add, edit or delete them. The device comes from the intent extras. init parses
 * the cached mDevice.mJobs right away and sends the device a job-list request. UDP data comes back
 * as local broadcasts; data for this device's id goes through SendByteUtil.notifyBytes and then
 * notifyBytes, which refills mList and the ids list of free slots. Pull-to-refresh repeats the
 * request and stops its spinner after a fixed delay, whether or not a reply has come.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.DeviceJobAdapter;
import cn.com.telnetor.entity.DeviceJob;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class TimingActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Jobs currently shown, sorted by index. The adapter is built on this same Vector, so
     * notifyBytes clears and refills it in place instead of replacing it.
     */
    private Vector<DeviceJob> mList;
    private ListView mLv;
    private DeviceJobAdapter mAdapter;
    private SwipeRefreshLayout prf;
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;
    private TextView tvRight;
    private ImageView ivRightLeft;
    private Button btnBack;
    private TextView tvTitle;
    private DbManager.Device mDevice;
    /**
     * Job ids not taken by any parsed record, kept as strings. The add button uses the first one.
     */
    private List<String> ids;
    /**
     * The 32 slot ids "1" to "32". ids is reset from this array before every parse.
     */
    private String[] idstrs = new String[32];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must be filled before init, because init copies it into ids.
        for (int i = 0; i < idstrs.length; i++) {
            idstrs[i] = "" + (i + 1);
        }
        super.onCreate(savedInstanceState);
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        // Only broadcasts that carry both a mac string and a byte array are passed on. Filtering
        // by device happens in onUDPReceiveMac.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent.getExtras().getString("mac") != null) && (byte[]) intent.getExtras().get("bytes") != null) {
                    onUDPReceiveMac((byte[]) intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
                }
            }
        };
        intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, intentFilter);
        }
        // init reads mDevice and idstrs, so both are set before this call.
        init();
    }

    private void init() {
        ids = new ArrayList<String>();
        Collections.addAll(ids, idstrs);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // Membership of the device type in taskJobType4 decides the title, the editor screen, the
        // default ledm for new jobs and which parsed jobs are shown.
        if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            tvTitle.setText(R.string.devicedetails_lighttask);
        } else {
            tvTitle.setText(R.string.devicedetails_task);
        }
        mLv = findViewById(R.id.lv_timings);
        prf = findViewById(R.id.prf_timing);
        tvRight = (TextView) findViewById(R.id.tvRight);
        ivRightLeft = (ImageView) findViewById(R.id.ivRightLeft);
        ivRightLeft.setVisibility(View.GONE);
        btnBack = (Button) findViewById(R.id.btnBack);
        tvRight.setText(R.string.friendlist_right);
        tvRight.setOnClickListener(this);
        ivRightLeft.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        mList = new Vector<>();
        mAdapter = new DeviceJobAdapter(this, mList, mDevice);
        mAdapter.setTasktype(0);
        GlobalManager.ma.isNormalTask = true;
        // Parses the cached bytes first, so the list has content before any reply to the request
        // sent at the end of init.
        notifyBytes(mDevice.mJobs);
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes every field of the tapped job to the editor with type 1. The add button
                // sends type 0 for a new job.
                Intent i = null;
                if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    i = new Intent(TimingActivity.this, AddTiming2Activity.class);
                } else {
                    i = new Intent(TimingActivity.this, AddTimingActivity.class);
                }
                i.putExtra("id", mList.get(position).getId());
                i.putExtra("hour", mList.get(position).getHour());
                i.putExtra("minute", mList.get(position).getMinute());
                i.putExtra("music", mList.get(position).getMusic());
                i.putExtra("ledr", mList.get(position).getLedr());
                i.putExtra("ledg", mList.get(position).getLedg());
                i.putExtra("ledb", mList.get(position).getLedb());
                i.putExtra("ledm", mList.get(position).getLedm());
                i.putExtra("v", mList.get(position).getV());
                i.putExtra("opt", mList.get(position).getOpt());
                i.putExtra("repeat", mList.get(position).getRepeat());
                i.putExtra("device", mDevice);
                i.putExtra("opttime", mList.get(position).getOpttime());
                i.putExtra("type", 1);
                startActivity(i);
            }

        });
        mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(TimingActivity.this, DialogTimingDelete.class);
                i.putExtra("id", mList.get(position).getId());
                i.putExtra("device", mDevice);
                startActivity(i);
                return true;
            }
        });
        prf.setOnRefreshListener(this);
        GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getGetTimging(), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_timing;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Message 1 only stops the refresh spinner. onRefresh posts it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (prf.isRefreshing())
                        prf.setRefreshing(false);
                    break;
            }

        }
    };

    @Override
    public void onRefresh() {
        prf.setRefreshing(true);
        GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getGetTimging(), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
        Message msg = new Message();
        msg.what = 1;
        // The spinner stops after 800 ms whether or not the device has replied. The list itself
        // changes only when the receiver delivers data.
        handler.sendMessageDelayed(msg, 800);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // That is ignored so that super.onDestroy still runs.
        try {
            this.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    public void onUDPReceiveMac(byte[] bt, String mac) {
        // Empty macs and data for other devices are dropped. For this device,
        // SendByteUtil.notifyBytes gets the bytes and refresh then re-reads mDevice.mJobs, so the
        // list shows whatever that call left there.
        if (!mac.equals("")) {
            if (mDevice.mParams[DbManager.Device.mDeviceId].equals(mac)) {
                SendByteUtil.notifyBytes(mDevice, bt);
                refresh();
            }
        }
    }

    private void refresh() {
        notifyBytes(mDevice.mJobs);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvRight || id == R.id.ivRightLeft) {
            // ids is empty only when all 32 slot ids appear in the parsed records.
            if (ids.size() < 1) {
                ToastUtils.showToast(this, R.string.lighttime_max20);
            } else {
                Intent i = null;
                // New jobs default to white. Only taskJobType4 devices take a colour from the
                // device.
                int r = 255;
                int g = 255;
                int b = 255;
                if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    i = new Intent(this, AddTiming2Activity.class);
                    if (!mDevice.mParams[DbManager.Device.mDeviceColor].equals("")) {
                        // The colour is stored as a decimal string of a packed RGB int. For
                        // example "3368601" is 0x336699, giving r=51, g=102, b=153. A non-numeric
                        // string makes parseInt throw NumberFormatException.
                        int iRgb = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceColor]);
                        r = (iRgb & 0x00ff0000) >> 16;
                        g = (iRgb & 0x0000ff00) >> 8;
                        b = (iRgb & 0x000000ff);
                    }
                } else {
                    i = new Intent(this, AddTimingActivity.class);
                }
                i.putExtra("id", Integer.parseInt(ids.get(0)));
                i.putExtra("hour", 0);
                i.putExtra("minute", 0);
                i.putExtra("music", 255);
                i.putExtra("ledr", r);
                i.putExtra("ledg", g);
                i.putExtra("ledb", b);
                if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    // 244 rather than 255 matters because notifyBytes hides taskJobType4 jobs
                    // whose ledm is 255.
                    i.putExtra("ledm", 244);
                } else {
                    i.putExtra("ledm", 255);
                }
                i.putExtra("v", 0);
                i.putExtra("opt", 0);
                // Other defaults for a new job: time 00:00, music 255, repeat 1 and opttime 30,
                // with type 0 marking it as new.
                i.putExtra("repeat", 1);
                i.putExtra("device", mDevice);
                i.putExtra("type", 0);
                i.putExtra("opttime", 30);
                startActivity(i);
            }
        } else if (id == R.id.btnBack) {
            finish();
        }
    }

    /**
     * bs[1] is the record count, read as a signed byte, so a value above 127 gives no records.
     * Record i starts at 2 + i*15 with id, repeat, hour, minute, music, ledm, ledr, ledg and ledb
     * in that order. Offset 11 is skipped, then come opt and v. A null buffer or one of length 1
     * or less leaves the list empty and all 32 ids free.
     */
    private void notifyBytes(byte[] bs) {
        mList.clear();
        ids.clear();
        Collections.addAll(ids, idstrs);
        if (bs != null && bs.length > 1) {
            // last is the offset of the final byte read for record 0: flag at 14 for
            // deviceShowType1 types, otherwise opttime at 14–15 and flag at 16. The loop condition
            // therefore parses a record only if its last byte lies inside bs, and a truncated tail
            // is dropped.
            int last = GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ? 14 : 16;
            for (int i = 0; i < bs[1] && last + i * 15 < bs.length; i++) {
                DeviceJob dj = new DeviceJob();
                dj.setId(bs[2 + i * 15] & 0xff);
                dj.setRepeat(bs[3 + i * 15] & 0xff);
                dj.setHour(bs[4 + i * 15] & 0xff);
                dj.setMinute(bs[5 + i * 15] & 0xff);
                dj.setMusic(bs[6 + i * 15] & 0xff);
                dj.setLedm(bs[7 + i * 15] & 0xff);
                dj.setLedr(bs[8 + i * 15] & 0xff);
                dj.setLedg(bs[9 + i * 15] & 0xff);
                dj.setLedb(bs[10 + i * 15] & 0xff);
                // The sort key orders jobs by time, then id. For example 07:30 with id 5 gives
                // 73005.
                dj.setIndex(dj.getHour() * 10000 + dj.getMinute() * 100 + dj.getId());
                dj.setOpt(bs[12 + i * 15]);
                dj.setV(bs[13 + i * 15]);
                if (GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    dj.setFlag(bs[14 + i * 15]);
                } else {
                    // opttime is big-endian across two bytes. For example 0x01, 0x2C gives 300.
                    // opt, v and flag are stored without masking, so values of 128 and above
                    // become negative.
                    dj.setOpttime((bs[14 + i * 15] & 0xff) << 8 | bs[15 + i * 15] & 0xff);
                    dj.setFlag(bs[16 + i * 15]);
                }
                // The id is freed from ids even when the record's flag is 0 and the job is not
                // shown. The string comes from the signed byte, which matches "1" to "32" as
                // expected.
                if (ids.contains("" + bs[2 + i * 15])) {
                    ids.remove("" + bs[2 + i * 15]);
                }
                // Records with flag 0 are not shown. taskJobType4 devices also hide jobs whose
                // ledm is 255.
                if (dj.getFlag() != 0) {
                    if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                        if (dj.getLedm() != 255) {
                            mList.add(dj);
                        }
                    } else {
                        mList.add(dj);
                    }
                }
            }
            Collections.sort(mList, new Comparator<DeviceJob>() {
                @Override
                public int compare(DeviceJob lhs, DeviceJob rhs) {
                    return lhs.getIndex().compareTo(rhs.getIndex());
                }
            });
        }
        mAdapter.notifyDataSetChanged();
    }

}
