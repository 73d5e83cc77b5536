/*
 * Shows and manages the timed jobs stored on one device, split across up to four output channels
 * that the user picks with tabs. onCreate reads the device from the intent, registers a UDP
 * broadcast receiver and calls init, which builds the views and list, parses the device's cached
 * job bytes and asks the device for its current timings. When a matching reply arrives, the bytes
 * go to SendByteUtil.notifyBytes and the cached job bytes are parsed again. Parsing fills four
 * per-channel lists, and refreshList copies the selected channel's list into the list the adapter
 * shows. Tapping a row opens an edit screen, a long press opens a delete dialog, and the right
 * title button opens an add screen prefilled with defaults.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class Timing3Activity extends BaseActivity implements View.OnClickListener {

	private ListView mLv;
    /**
     * Per-channel job lists for channels 1 to 4, rebuilt from scratch on every parse; a job can
     * sit in more than one of them.
     */
    private Vector<DeviceJob> mK1List;
    private Vector<DeviceJob> mK2List;
    private Vector<DeviceJob> mK3List;
    private Vector<DeviceJob> mK4List;
    private LinearLayout ll_k1, ll_k2, ll_k3, ll_k4,ll_all;
    private DeviceJobAdapter mAdapter;
    /**
     * The list the adapter was built on, so it must be changed in place (clear and addAll) rather
     * than replaced, or the ListView would stop seeing updates.
     */
    private Vector<DeviceJob> mList;
    private ImageView ivRightLeft,iv_timehead,iv_k2,iv_k3,iv_k4;
    private TextView tvRight,tvTitle,tv_k1,tv_k2,tv_k3,tv_k4;
    private Button btnBack;
    private IntentFilter intentFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Pool of job ids not yet used on the device, held as strings; the add button takes the first
     * entry as the new job's id.
     */
    private List<String> ids;
    /**
     * Selected channel tab, 0 to 3; it picks which per-channel list is shown and which bit of a
     * job's value the edit screen reads.
     */
    private int channelIndex = 0;
    /**
     * Candidate job ids "1" to "32", cut to "1" to "8" in onCreate when the device runs in task
     * mode 1.
     */
    private String[] idstrs = new String[32];

    private DbManager.Device mDevice;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_timing3;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = (DbManager.Device) getIntent().getExtras().get("device");
		// Task mode 1 applies when the device type is in GlobalManager.taskMode and the task type
		// parameter is "1"; the same test recurs throughout and picks the 13-byte job format and
		// the AddTimingMode2Activity screens.
		if (GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
            idstrs=new String[8];
        }
        // Fills idstrs with one-based ids, e.g. length 8 gives "1" through "8".
        for(int i=0;i<idstrs.length;i++){
			idstrs[i]=(i+1)+"";
		}

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Both the mac string and the byte array must be present; a broadcast missing
				// either is ignored.
				if (intent.getExtras().getString("mac") != null && (byte[])intent.getExtras().get("bytes") != null) {
					onUDPReceiveMac((byte[])intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
				}
			}

		};
		intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
		// From API 33 a receiver for a non-system broadcast must state whether it is exported, so
		// the flag form is used there and the old form below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
		// init must run after idstrs is sized, because it seeds the free-id pool from it.
		init();

	}

    private void init() {
    	ids=new ArrayList<String>();
    	// Seeds the id pool once; each parse clears and refills it anyway.
    	Collections.addAll(ids, idstrs);
    	tvTitle=(TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText(R.string.devicedetails_watertask);
		mLv = (ListView) findViewById(R.id.lv_times);
		ll_k1 = (LinearLayout) findViewById(R.id.ll_k1);
		ll_k2 = (LinearLayout) findViewById(R.id.ll_k2);
		ll_k3 = (LinearLayout) findViewById(R.id.ll_k3);
		ll_k4 = (LinearLayout) findViewById(R.id.ll_k4);
		ll_all = (LinearLayout) findViewById(R.id.ll_all);
		tv_k1=(TextView)findViewById(R.id.tv_k1);
		tv_k2=(TextView)findViewById(R.id.tv_k2);
		tv_k3=(TextView)findViewById(R.id.tv_k3);
		tv_k4=(TextView)findViewById(R.id.tv_k4);
		iv_k2 = (ImageView) findViewById(R.id.iv_k2);
		iv_k3 = (ImageView) findViewById(R.id.iv_k3);
		iv_k4 = (ImageView) findViewById(R.id.iv_k4);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		ll_k1.setOnClickListener(this);
		ll_k2.setOnClickListener(this);
		ll_k3.setOnClickListener(this);
		ll_k4.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		tvRight = (TextView) findViewById(R.id.tvRight);
		ivRightLeft = (ImageView) findViewById(R.id.ivRightLeft);
		ivRightLeft.setVisibility(View.GONE);
		iv_timehead = (ImageView) findViewById(R.id.iv_timehead);
		tvRight.setText(R.string.friendlist_right);
		tvRight.setOnClickListener(this);
		ivRightLeft.setOnClickListener(this);
		mList = new Vector<DeviceJob>();
		mK1List = new Vector<DeviceJob>();
		mK2List = new Vector<DeviceJob>();
		mK3List = new Vector<DeviceJob>();
		mK4List = new Vector<DeviceJob>();
		// The adapter has to exist before the parse below, since the parse ends in refreshList,
		// which calls into the adapter.
		mAdapter = new DeviceJobAdapter(this, mList, mDevice);
		if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
            notifyBytesJob2(mDevice.mJobs2);
            tvTitle.setText(R.string.devicedetails_watertask);
        }else{
            notifyBytes(mDevice.mJobs);
        }
		mLv.setCacheColorHint(0);

		mAdapter.setK(channelIndex);
		if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
            mAdapter.setTasktype(1);
            // Sets a flag on a shared global object so code outside this screen knows which job
            // format is in use.
            GlobalManager.ma.isNormalTask=false;
        }else {
            mAdapter.setTasktype(0);
            GlobalManager.ma.isNormalTask=true;
        }
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Timing3Activity.this, AddTiming3Activity.class);
                if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
                    intent = new Intent(Timing3Activity.this, AddTimingMode2Activity.class);
					intent.putExtra("tasktype",1);
                    // Task mode 1 passes the 13-byte record fields; the ordinary branch below
                    // passes the 15-byte record fields instead.
                    intent.putExtra("timingId",mList.get(position).getTimingId());
                    intent.putExtra("timingV",mList.get(position).getTimingV());
                    intent.putExtra("timingday",mList.get(position).getTimingday());
                    intent.putExtra("timinghour",mList.get(position).getTiminghour());
                    intent.putExtra("timingmiunte",mList.get(position).getTimingmiunte());
                    intent.putExtra("timingsecond",mList.get(position).getTimingsecond());
                    intent.putExtra("timingopttime",mList.get(position).getTimingopttime());
                    intent.putExtra("timingflag",mList.get(position).getTimingflag());
                }else{
					intent.putExtra("tasktype",0);
                    intent.putExtra("id",mList.get(position).getId());
					intent.putExtra("hour",mList.get(position).getHour());
					intent.putExtra("minute",mList.get(position).getMinute());
					intent.putExtra("repeat",mList.get(position).getRepeat());
					intent.putExtra("ledr",mList.get(position).getLedr());
					intent.putExtra("ledg",mList.get(position).getLedg());
					intent.putExtra("ledb",mList.get(position).getLedb());
					intent.putExtra("ledm",mList.get(position).getLedm());
					// Sends only this channel's bit of the job value, e.g. value 5 (binary 101) on
					// channelIndex 2 gives (5 >> 2) & 1 = 1.
					intent.putExtra("water",mList.get(position).getV()>>channelIndex&1);
					intent.putExtra("k",channelIndex);
                    intent.putExtra("opttime",mList.get(position).getOpttime());
                }
                // Type 1 marks an edit of an existing job; the add path in onClick sends type 0.
                intent.putExtra("type", 1);
                intent.putExtra("device", mDevice);
                Timing3Activity.this.startActivity(intent);
			}
		});
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent = new Intent(Timing3Activity.this, DialogTimingDelete.class);
				if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
                    // The delete dialog gets the id from whichever field the current job format
                    // filled.
                    intent.putExtra("id", mList.get(position).getTimingId());
                }else{
                    intent.putExtra("id", mList.get(position).getId());
                }
				intent.putExtra("device", mDevice);
				Timing3Activity.this.startActivity(intent);
				return true;
			}
		});
		// Asks the device for its job table; the reply comes back through the broadcast receiver
		// and onUDPReceiveMac, which re-parses and refreshes the list.
		GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getGetTimging(), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);

		// A channel's label is shown only when the device has a non-empty name for it.
		if(!mDevice.mParams[DbManager.Device.mDeviceVcc1name].equals("")){
			tv_k1.setVisibility(View.VISIBLE);
			tv_k1.setText(mDevice.mParams[DbManager.Device.mDeviceVcc1name]);
		}else{
			tv_k1.setVisibility(View.GONE);
		}
		if(!mDevice.mParams[DbManager.Device.mDeviceVcc2name].equals("")){
			tv_k2.setVisibility(View.VISIBLE);
			tv_k2.setText(mDevice.mParams[DbManager.Device.mDeviceVcc2name]);
		}else{
			tv_k2.setVisibility(View.GONE);
		}
		if(!mDevice.mParams[DbManager.Device.mDeviceVcc3name].equals("")){
			tv_k3.setVisibility(View.VISIBLE);
			tv_k3.setText(mDevice.mParams[DbManager.Device.mDeviceVcc3name]);
		}else{
			tv_k3.setVisibility(View.GONE);
		}
		if(!mDevice.mParams[DbManager.Device.mDeviceVcc4name].equals("")){
			tv_k4.setVisibility(View.VISIBLE);
			tv_k4.setText(mDevice.mParams[DbManager.Device.mDeviceVcc4name]);
		}else{
			tv_k4.setVisibility(View.GONE);
		}

		// Device types in deviceShowType3 get only channel tabs 1 and 2; types in deviceShowType4
		// get only tab 1 and also lose ll_all.
		if (GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
			ll_k3.setVisibility(View.GONE);
			iv_k3.setVisibility(View.GONE);
			ll_k4.setVisibility(View.GONE);
			iv_k4.setVisibility(View.GONE);
			iv_timehead.setVisibility(View.GONE);
		}else if (GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
			ll_k2.setVisibility(View.GONE);
			iv_k2.setVisibility(View.GONE);
			ll_k3.setVisibility(View.GONE);
			iv_k3.setVisibility(View.GONE);
			ll_k4.setVisibility(View.GONE);
			iv_k4.setVisibility(View.GONE);
			iv_timehead.setVisibility(View.GONE);
			ll_all.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is swallowed so onDestroy still reaches super.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {}
		super.onDestroy();
	}

	public void onUDPReceiveMac(byte[] bytes, String mac) {
		// Replies with an empty mac, or from a device other than this one (mac compared with the
		// device id), are ignored.
		if (!mac.equals("")) {
			if (mDevice.mParams[DbManager.Device.mDeviceId].equals(mac)) {
				SendByteUtil.notifyBytes(mDevice, bytes);

				// refresh re-parses the job bytes held on mDevice, so whatever
				// SendByteUtil.notifyBytes stored there appears in the list.
				refresh();
			}
		}

	}

	private void refresh() {
        // Picks the parser that matches the device's job format, the same test used in init.
        if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
            notifyBytesJob2(mDevice.mJobs2);
        }else{
            notifyBytes(mDevice.mJobs);
        }

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.ivRightLeft:
		case R.id.tvRight:
			if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
                // In task mode 1 a channel can hold only one job, so adding is refused once the
                // shown list has any entry.
                if(mList.size()>0){
                    ToastUtils.showToast(Timing3Activity.this, R.string.lighttime_max8);
                    break;
                }
            }else {
                // In the ordinary format adding is refused once every id in the pool is in use on
                // the device.
                if (ids.size() < 1) {
                    ToastUtils.showToast(Timing3Activity.this, R.string.lighttime_max20);
                    break;
                }
            }
            Intent intent = new Intent(Timing3Activity.this, AddTiming3Activity.class);
            if(GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceTaskType].equals("1")){
                intent = new Intent(Timing3Activity.this, AddTimingMode2Activity.class);
				intent.putExtra("tasktype",1);
				// New task-mode jobs take channelIndex + 1 as both id and channel value, e.g. tab
				// 3 gives 3 for both, so each channel's single job has a fixed id.
				intent.putExtra("timingId",channelIndex+1);
                intent.putExtra("timingV",channelIndex+1);
                intent.putExtra("timingday",1);
                intent.putExtra("timinghour",0);
                intent.putExtra("timingmiunte",0);
                intent.putExtra("timingsecond",0);
                intent.putExtra("timingopttime",30);
                intent.putExtra("timingflag",1);
            }else{
				intent.putExtra("tasktype",0);
				// The first free id is used; it is parsed back to int because the pool holds
				// strings.
				intent.putExtra("id", Integer.parseInt(ids.get(0)));
				intent.putExtra("hour", 0);
				intent.putExtra("minute", 0);
				intent.putExtra("repeat", 1);
				intent.putExtra("water", 1);
				intent.putExtra("ledr", 255);
				intent.putExtra("ledg", 255);
				intent.putExtra("ledb", 255);
				intent.putExtra("ledm", 255);
				intent.putExtra("k", channelIndex);
                intent.putExtra("opttime",60);
            }
            intent.putExtra("device", mDevice);
            // Type 0 marks a new job, as opposed to type 1 for edits.
            intent.putExtra("type", 0);
            startActivity(intent);
			break;
		case R.id.ll_k1:
			// Each tab highlights itself, clears the other three, swaps the header image, sets
			// channelIndex and redraws the list from the already parsed per-channel lists without
			// asking the device again.
			ll_k1.setBackgroundColor(getResources().getColor(R.color.timing3_select));
			ll_k2.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k3.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k4.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			iv_timehead.setBackgroundResource(R.drawable.timing3_head1);
			channelIndex = 0;
			refreshList();
			break;
		case R.id.ll_k2:
			ll_k1.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k2.setBackgroundColor(getResources().getColor(R.color.timing3_select));
			ll_k3.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k4.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			iv_timehead.setBackgroundResource(R.drawable.timing3_head2);
			channelIndex = 1;
			refreshList();
			break;
		case R.id.ll_k3:
			ll_k1.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k2.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k3.setBackgroundColor(getResources().getColor(R.color.timing3_select));
			ll_k4.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			iv_timehead.setBackgroundResource(R.drawable.timing3_head3);
			channelIndex = 2;
			refreshList();
			break;
		case R.id.ll_k4:
			ll_k1.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k2.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k3.setBackgroundColor(getResources().getColor(R.color.transparent_background));
			ll_k4.setBackgroundColor(getResources().getColor(R.color.timing3_select));
			iv_timehead.setBackgroundResource(R.drawable.timing3_head4);
			channelIndex = 3;
			refreshList();
			break;
		}
	}

	/**
	 * Parses the 15-byte job records into the four channel lists and rebuilds the free-id pool
	 * from the ids it finds, then redraws.
	 */
	private void notifyBytes(byte[] bytes) {
		mK1List.clear();
		mK2List.clear();
		mK3List.clear();
		mK4List.clear();
		ids.clear();
		Collections.addAll(ids, idstrs);
		if (bytes != null && bytes.length > 1) {
			// bytes[1] holds the job count; each job record is 15 bytes starting at offset 2
			for (int i = 0; i < bytes[1] && 16 + (i * 15) < bytes.length; i++) {

				DeviceJob job = new DeviceJob();
				// Each field is masked with 0xff so bytes above 127 read as 128 to 255 rather than
				// negative.
				job.setId(bytes[2 + (i * 15)] & 0xff);
				job.setRepeat(bytes[3 + (i * 15)] & 0xff);
				job.setHour(bytes[4 + (i * 15)] & 0xff);
				job.setMinute(bytes[5 + (i * 15)] & 0xff);
				job.setMusic(bytes[6 + (i * 15)] & 0xff);
				job.setLedm(bytes[7 + (i * 15)] & 0xff);
				job.setLedr(bytes[8 + (i * 15)] & 0xff);
				job.setLedg(bytes[9 + (i * 15)] & 0xff);
				job.setLedb(bytes[10 + (i * 15)] & 0xff);
				// Sort key packs time then id into one number, e.g. 07:05 with id 3 gives 7*10000
				// + 5*100 + 3 = 70503, so lists sort by time of day and then by id.
				job.setIndex(job.getHour() * 10000 + job.getMinute() * 100 + job.getId());

				job.setOpt(bytes[12 + (i * 15)]);
				job.setV(bytes[13 + (i * 15)]);
				if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
					// Byte 12 of a record is a channel bitmask (bit 0 to bit 3 for channels 1 to
					// 4) and a job goes into each list whose bit is set; records whose byte 16 is
					// zero are left out of every list.
					if ((bytes[12 + (i * 15)] & 0x01) == 0x01 && bytes[16 + (i * 15)] != 0x00) {
						mK1List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x02) == 0x02 && bytes[16 + (i * 15)] != 0x00) {
						mK2List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x04) == 0x04 && bytes[16 + (i * 15)] != 0x00) {
						mK3List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x08) == 0x08 && bytes[16 + (i * 15)] != 0x00) {
						mK4List.add(job);
					}
				}else {
					if ((bytes[12 + (i * 15)] & 0x01) == 0x01 && bytes[16 + (i * 15)] != 0x00) {
						mK1List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x02) == 0x02 && bytes[16 + (i * 15)] != 0x00) {
						mK2List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x04) == 0x04 && bytes[16 + (i * 15)] != 0x00) {
						mK3List.add(job);
					}
					if ((bytes[12 + (i * 15)] & 0x08) == 0x08 && bytes[16 + (i * 15)] != 0x00) {
						mK4List.add(job);
					}
				}
                // Run time is a big-endian 16-bit value, e.g. bytes 0x01 and 0x2C give 256 + 44 =
                // 300.
                job.setOpttime(((bytes[14 + (i * 15)] & 0xff) << 8) | (bytes[15 + (i * 15)] & 0xff));
				job.setFlag(bytes[16+(i*15)]);
				// Every parsed id is taken out of the free pool, even for jobs that were left out
				// of every list because their byte 16 is zero.
				if (ids.contains(bytes[2 + (i * 15)] + "")) {
					ids.remove(bytes[2 + (i * 15)] + "");
				}
			}
			// Each channel list is sorted separately by the packed time-and-id key.
			Collections.sort(mK1List, new Comparator<DeviceJob>() {

				@Override
				public int compare(DeviceJob lhs, DeviceJob rhs) {
					return lhs.getIndex().compareTo(rhs.getIndex());
				}
			});
			Collections.sort(mK2List, new Comparator<DeviceJob>() {

				@Override
				public int compare(DeviceJob lhs, DeviceJob rhs) {
					return lhs.getIndex().compareTo(rhs.getIndex());
				}
			});
			Collections.sort(mK3List, new Comparator<DeviceJob>() {

				@Override
				public int compare(DeviceJob lhs, DeviceJob rhs) {
					return lhs.getIndex().compareTo(rhs.getIndex());
				}
			});
			Collections.sort(mK4List, new Comparator<DeviceJob>() {

				@Override
				public int compare(DeviceJob lhs, DeviceJob rhs) {
					return lhs.getIndex().compareTo(rhs.getIndex());
				}
			});

		}

		// Runs even when there are no bytes, so a missing or one-byte table shows an empty list.
		refreshList();
    }

    /**
     * Parses the 13-byte task-mode job records into the channel lists and free-id pool, then
     * redraws.
     */
    private void notifyBytesJob2(byte[] bytes) {
        mK1List.clear();
        mK2List.clear();
        mK3List.clear();
        mK4List.clear();
        ids.clear();
        Collections.addAll(ids, idstrs);
        if (bytes != null && bytes.length > 1) {
            // bytes[1] holds the job count; each job record is 13 bytes starting at offset 2
            for (int i = 0; i < bytes[1] && 10 + (i * 13) < bytes.length; i++) {

                DeviceJob job = new DeviceJob();
                job.setTimingId(bytes[2 + (i * 13)] & 0xff);
                job.setTimingV(bytes[3+ (i * 13)] & 0xff);
                // Byte 3 holds a channel number 1 to 4 matched exactly, so each job lands in at
                // most one list, and only when its byte 10 is non-zero.
                if((bytes[3+ (i * 13)] & 0xff)==0x01 && bytes[10+(i*13)]!=0x00){
                    mK1List.add(job);
                }
                if((bytes[3+ (i * 13)] & 0xff)==0x02 && bytes[10+(i*13)]!=0x00){
                    mK2List.add(job);
                }
                if((bytes[3+ (i * 13)] & 0xff)==0x03 && bytes[10+(i*13)]!=0x00){
                    mK3List.add(job);
                }
                if((bytes[3+ (i * 13)] & 0xff)==0x04 && bytes[10+(i*13)]!=0x00){
                    mK4List.add(job);
                }
                job.setTimingday(bytes[4+ (i * 13)] & 0xff);
                job.setTiminghour(bytes[5 + (i * 13)] & 0xff);
                job.setTimingmiunte(bytes[6 + (i * 13)] & 0xff);
                job.setTimingsecond(bytes[7 + (i * 13)] & 0xff);
                // Run time is a big-endian 16-bit value built from bytes 8 and 9, e.g. 0x00 and
                // 0x1E give 30.
                job.setTimingopttime(((bytes[8+ (i * 13)] & 0xff) << 8) | (bytes[9 + (i * 13)] & 0xff));
                job.setTimingflag(bytes[10 + (i * 13)]);


                // Ids are removed from the pool whether or not the job made it into a list.
                if (ids.contains(bytes[2 + (i * 13)] + "")) {
                    ids.remove(bytes[2 + (i * 13)] + "");
                }
            }
            Collections.sort(mK1List, new Comparator<DeviceJob>() {

                @Override
                public int compare(DeviceJob lhs, DeviceJob rhs) {
                    return lhs.getIndex().compareTo(rhs.getIndex());
                }
            });
            Collections.sort(mK2List, new Comparator<DeviceJob>() {

                @Override
                public int compare(DeviceJob lhs, DeviceJob rhs) {
                    return lhs.getIndex().compareTo(rhs.getIndex());
                }
            });
            Collections.sort(mK3List, new Comparator<DeviceJob>() {

                @Override
                public int compare(DeviceJob lhs, DeviceJob rhs) {
                    return lhs.getIndex().compareTo(rhs.getIndex());
                }
            });
            Collections.sort(mK4List, new Comparator<DeviceJob>() {

                @Override
                public int compare(DeviceJob lhs, DeviceJob rhs) {
                    return lhs.getIndex().compareTo(rhs.getIndex());
                }
            });

        }

        refreshList();
    }

    /**
     * Copies the selected channel's list into the adapter's list and tells the adapter which
     * channel is shown, so rows can read that channel's bit.
     */
    private void refreshList() {
		mList.clear();
		switch (channelIndex) {
		case 0:
			mList.addAll(mK1List);
			break;
		case 1:
			mList.addAll(mK2List);
			break;
		case 2:
			mList.addAll(mK3List);
			break;
		case 3:
			mList.addAll(mK4List);
			break;
		}
		mAdapter.setK(channelIndex);
		// Redraws the ListView from the refilled list.
		mAdapter.notifyDataSetChanged();
	}

}
