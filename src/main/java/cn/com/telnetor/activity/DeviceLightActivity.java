/*
 * Runs a light-device screen in one of three modes chosen by the "openType" extra: controlling a
 * device directly, picking a dynamic mode to hand back, or picking a color to hand back. Colors
 * come from a linked wheel and value slider, from favorites loaded through SP_Util, or from a
 * fixed row of common colors. Direct picks are sent at once, while confirmed slider changes are
 * queued for a background thread that sends at most one frame per 300 ms. Status broadcasts for
 * the device's id update the shown color, mode and power icon, but only while isStartReceive is
 * true. Favorites are read in onCreate and written back in onDestroy as comma-separated ints.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.DynamicAdapter;
import cn.com.telnetor.adapter.HorizontalListViewAdapter;
import cn.com.telnetor.listener.OnColorSelectedListener;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.view.HSVColorWheel;
import cn.com.telnetor.view.HSVValueSlider;
import cn.com.telnetor.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click and checked-change listeners itself, so onClick and onCheckedChanged serve
 * every button and both tabs registered in init.
 */
public class DeviceLightActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Button btnBack;
    private TextView tvTitle;
    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;
    private TextView tv_colorr;
    private TextView tv_colorg;
    private TextView tv_colorb;
    private TextView tvRight;
    private ImageView ivRightLeft;
    private ImageView iv_state;
    private LinearLayout ll_colortype;
    private IntentFilter intentFilter;
    private BroadcastReceiver mReceiver;
    private DbManager.Device mDevice;
    /**
     * The r, g and b channels start at 255 (white) and are overwritten by the caller's extras, the
     * stored device color or status replies.
     */
    private int r = 255;
    private int g = 255;
    private int b = 255;
    /**
     * Current mode code: 244 means off and 243 on, per onClick; grid picks set other values.
     */
    private int m = 255;
    /**
     * Zero means nothing has been sent yet, which the sender thread treats as "send now".
     */
    private long lastSendTime = 0;
    /**
     * Pending color frame, written by setColor and cleared by the sender thread, both under the
     * activity's lock; null means nothing is waiting.
     */
    private byte[] sendBytes;
    /**
     * Keeps the sender thread's loop alive until onDestroy clears it.
     */
    private boolean isSend = true;
    /**
     * Read in the sender thread's loop, so it is volatile; true while frames may still be pending.
     */
    private volatile boolean isStartSend = false;
    /**
     * Gates onUDPReceiveMac: status replies are ignored while this is false.
     */
    private boolean isStartReceive = true;
    private HorizontalListView hlv_collection;
    private HorizontalListView hlv_usually;
    private HorizontalListViewAdapter collecAdapter;
    /**
     * False puts the favorites row in delete mode, where a tap removes the tapped color.
     */
    private boolean isEnabled = true;
    public List<Integer> collecList = new ArrayList<Integer>();
    public List<Integer> usuallyList = new ArrayList<Integer>();
    private GridView gv_color;
    private DynamicAdapter mDynamicAdapter;
    private RelativeLayout rl_colors;
    private RelativeLayout rl_dynamic;
    private RadioButton rb_color;
    private RadioButton rb_dynamic;
    private HorizontalListViewAdapter usuallyAdapter;
    /**
     * Set by the favorites touch listener once the finger drifts, so a long press during a scroll
     * does not start delete mode.
     */
    private boolean isMove = false;
    private float mLastMotionY;
    private float mLastMotionX;

    private int openType = 0;// 0: control the device, 1: pick a mode, 2: pick a color


    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_devicelight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, openType stays 0 and the screen controls a device.
        if (getIntent().hasExtra("openType")) {
            openType = getIntent().getExtras().getInt("openType");
        }
        if (openType == 0) {
            // Only mode 0 reads a real device from the "device" extra; the picking modes work on a
            // fresh Device.
            mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        } else {
            mDevice = new DbManager.Device();
            if (openType == 2) {
                // getInt returns 0 for a missing key, so an absent channel starts at 0.
                r = getIntent().getExtras().getInt("r");
                g = getIntent().getExtras().getInt("g");
                b = getIntent().getExtras().getInt("b");
            }
        }

        String SP_color = SP_Util.getCollectionColor(this);
        // Favorites are stored as comma-separated int colors, so "-65536,,-256" yields two
        // entries; blank pieces are skipped, and a non-numeric piece makes parseInt throw.
        String[] collecArr = SP_color.split(",");
        for (int i = 0; i < collecArr.length; i++) {
            if (collecArr[i].trim().length() > 0)
                collecList.add(Integer.parseInt(collecArr[i]));
        }

        // The common-colors row always holds these eight resource colors in this order.
        usuallyList.add(getResources().getColor(R.color.aliwx_white));
        usuallyList.add(getResources().getColor(R.color.color_red));
        usuallyList.add(getResources().getColor(R.color.color_orange));
        usuallyList.add(getResources().getColor(R.color.color_yellow));
        usuallyList.add(getResources().getColor(R.color.color_green));
        usuallyList.add(getResources().getColor(R.color.color_indigo));
        usuallyList.add(getResources().getColor(R.color.color_blue));
        usuallyList.add(getResources().getColor(R.color.color_purple));

        // Forwards a broadcast only when it carries both a "mac" string and a "bytes" array.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras().getString("mac") != null) {
                    byte[] info = (byte[]) intent.getExtras().get("bytes");
                    if (info != null) {
                        onUDPReceiveMac((byte[]) intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
                    }
                }
            }
        };
        intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
        // On API 33 and above the receiver is registered as not exported, so other apps cannot
        // deliver this action to it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }

        // init reads mDevice and the r, g, b values set above, so it must run after them.
        init();
    }

    private void init() {
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        colorWheel = (HSVColorWheel) findViewById(R.id.hsvwheel);
        valueSlider = (HSVValueSlider) findViewById(R.id.hsvslider);
        tv_colorr = (TextView) findViewById(R.id.tv_colorr);
        tv_colorg = (TextView) findViewById(R.id.tv_colorg);
        tv_colorb = (TextView) findViewById(R.id.tv_colorb);
        tvRight = (TextView) findViewById(R.id.tvRight);
        ivRightLeft = (ImageView) findViewById(R.id.ivRightLeft);
        iv_state = (ImageView) findViewById(R.id.iv_state);
        ll_colortype = (LinearLayout) findViewById(R.id.ll_colortype);
        hlv_collection = (HorizontalListView) findViewById(R.id.hlv_collection);
        hlv_usually = (HorizontalListView) findViewById(R.id.hlv_usually);

        rl_colors = (RelativeLayout) findViewById(R.id.rl_colors);
        rl_dynamic = (RelativeLayout) findViewById(R.id.rl_dynamic);
        rb_color = (RadioButton) findViewById(R.id.rb_color);
        rb_dynamic = (RadioButton) findViewById(R.id.rb_dynamic);
        rb_color.setOnCheckedChangeListener(this);
        rb_dynamic.setOnCheckedChangeListener(this);

        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        iv_state.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        ivRightLeft.setOnClickListener(this);
        tvRight.setText(R.string.devicelight_save);
        ivRightLeft.setVisibility(View.GONE);
        tvTitle.setText(R.string.devicelight_title);

        gv_color = (GridView) findViewById(R.id.gv_color);

        // Color-picking mode hides the power button and the tabs, shows only the color page and
        // presets the wheel with the caller's color; e.g. r=255, g=128, b=0 packs to 0xFFFF8000.
        if (openType == 2) {
            iv_state.setVisibility(View.GONE);
            ll_colortype.setVisibility(View.GONE);
            tvRight.setText(R.string.exit_sure);
            rl_colors.setVisibility(View.VISIBLE);
            rl_dynamic.setVisibility(View.GONE);
            int color = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
            colorWheel.setColor(color, false);
        } else if (openType == 1) {
            ll_colortype.setVisibility(View.GONE);
            tvRight.setVisibility(View.GONE);
            rl_colors.setVisibility(View.GONE);
            rl_dynamic.setVisibility(View.VISIBLE);
        }

        mDynamicAdapter = new DynamicAdapter(this, openType);
        gv_color.setAdapter(mDynamicAdapter);
        gv_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Maps grid position to mode code, skipping 4: positions 0–2 give 1–3 and
                // positions from 3 give 5 upward, e.g. position 3 gives 5 and 6 gives 8.
                int index;
                if (position >= 3)
                    index = position + 2;
                else
                    index = position + 1;
                m = index;

                // In the picking modes, the last two cells give 0 and 244 (off) instead of 9 and
                // 10.
                if (openType > 0 && position == 7) {
                    m = 0;
                } else if (openType > 0 && position == 8) {
                    m = 244;
                }

                // Mode picking returns m through the launching intent and closes; device control
                // sends the mode with zero channels.
                if (openType == 1) {
                    Intent intent = getIntent();
                    intent.putExtra("m", m);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                if (openType == 0) {
                    GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getSetLed(0, 0, 0, m), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                }
            }
        });

        // The wheel passes its color to the slider, and the slider sends the adjusted color back
        // to the wheel and into setColor, where "sure" decides whether a frame is queued.
        colorWheel.setListener(new OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color, boolean sure) {
                valueSlider.setColor(color, false, sure);
            }
        });
        valueSlider.setListener(new OnColorSelectedListener() {
            @Override
            public void colorSelected(Integer color, boolean sure) {
                colorWheel.setColorHsv2(color);
                setColor(color, sure);
            }
        });

        collecAdapter = new HorizontalListViewAdapter(this, collecList);
        hlv_collection.setAdapter(collecAdapter);
        hlv_collection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In delete mode a tap removes the color, and emptying the list leaves delete
                // mode.
                if (isEnabled == false) {
                    collecList.remove(position);
                    if (collecList.size() == 0) {
                        isEnabled = true;
                        collecAdapter.setIsEnabled(isEnabled);
                    }
                } else {
                    // Selecting a favorite clears the common row's highlight so only one row shows
                    // a selection, then sends the color at once.
                    colorWheel.setColor(collecList.get(position), false);
                    usuallyAdapter.setSelectIndex(-1);
                    collecAdapter.setSelectIndex(position);
                    usuallyAdapter.notifyDataSetChanged();
                    setColor(collecList.get(position));
                }
                // Both branches change the list or its selection, so the adapter is refreshed
                // either way.
                collecAdapter.notifyDataSetChanged();
            }
        });
        // A long press without movement enters delete mode and consumes the event; during a move
        // it is passed on.
        hlv_collection.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (isMove == false) {
                    collecAdapter.setSelectIndex(-1);
                    isEnabled = false;
                    collecAdapter.setIsEnabled(isEnabled);
                    collecAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        hlv_collection.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the start point on down, flags a move once the finger travels more than
                // 1 px down or right, and clears the flag on up or cancel; returning false lets
                // the list still scroll and click.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastMotionY = event.getRawY();
                        mLastMotionX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float scrollDeltaY = 0;
                        float scrollDeltaX = 0;
                        scrollDeltaY = event.getRawY() - mLastMotionY;
                        scrollDeltaX = event.getRawX() - mLastMotionX;
                        if (scrollDeltaY > 1 || scrollDeltaX > 1)
                            isMove = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        isMove = false;
                    default:
                        break;
                }
                return false;
            }
        });
        usuallyAdapter = new HorizontalListViewAdapter(this, usuallyList);
        hlv_usually.setAdapter(usuallyAdapter);
        hlv_usually.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The common colors pass through the wheel's setColorHsv01 and getColorHsv01, so
                // the sent value is the wheel's converted color, not the raw entry.
                colorWheel.setColorHsv01(usuallyList.get(position), false);
                collecAdapter.setSelectIndex(-1);
                collecAdapter.notifyDataSetChanged();
                usuallyAdapter.setSelectIndex(position);
                usuallyAdapter.notifyDataSetChanged();
                setColor(colorWheel.getColorHsv01(usuallyList.get(position)));
            }
        });

        // The stored color is a decimal ARGB int; e.g. "-16711936" is 0xFF00FF00, giving r=0,
        // g=255, b=0.
        if (!mDevice.mParams[DbManager.Device.mDeviceColor].equals("")) {
            int color = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceColor]);
            r = (color & 0x00ff0000) >> 16;
            g = (color & 0x0000ff00) >> 8;
            b = (color & 0x000000ff);
            colorWheel.setColor(color, false);
        }

        // Restores the power icon (closed only for 244) and the grid highlight using the inverse
        // of the click mapping: modes 5–8 select cells 3–6 and modes 1–3 select cells 0–2; other
        // codes leave the highlight unchanged.
        if (!mDevice.mParams[DbManager.Device.mDeviceModel].equals("")) {
            m = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceModel]);
            if (m == 244) {
                iv_state.setImageResource(R.drawable.device_close);
            } else {
                iv_state.setImageResource(R.drawable.device_open);
            }

            if (m >= 5 && m <= 8) {
                mDynamicAdapter.setSelectindex(m - 2);
                mDynamicAdapter.notifyDataSetChanged();
            } else if (m <= 3 && m >= 1) {
                mDynamicAdapter.setSelectindex(m - 1);
                mDynamicAdapter.notifyDataSetChanged();
            }
        }

        setColorText();

        // Checking the color tab fires onCheckedChanged, which shows the color page in mode 0; the
        // other modes ignore it in switchToPage.
        rb_color.setChecked(true);

        // The sender thread is started here, once per activity.
        mThread.start();
    }

    // Sends the latest pending color at most every 300 ms
    Thread mThread = new Thread() {
        public void run() {
            // Polls until onDestroy clears isSend. The first pending frame goes out at once
            // (lastSendTime is 0), and later frames at most once per 300 ms. Only the newest frame
            // is kept, so colors set in between are dropped.
            while (isSend) {
                if (isStartSend) {

                    if ((System.currentTimeMillis() - lastSendTime) >= 300
                            || lastSendTime == 0) {
                        // with setColor(int, boolean): a frame confirmed meanwhile is neither cleared nor left unsent
                        synchronized (DeviceLightActivity.this) {
                            // With nothing pending the burst is over: polling for sends stops and
                            // status replies are accepted again 500 ms later.
                            if (sendBytes != null) {
                                // In the picking modes the frame is dropped but still timestamped
                                // and cleared, so the throttle behaves the same.
                                if (openType == 0) {
                                    GlobalManager.ma.mControlUtil.sendByte(sendBytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                                }
                                lastSendTime = System.currentTimeMillis();
                                sendBytes = null;
                            } else {
                                isStartSend = false;
                                // mHandler is created with the activity, so this runnable runs on
                                // the thread that created it rather than the sender thread.
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        isStartReceive = true;
                                    }
                                }, 500);

                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Only used for postDelayed; it handles no messages.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        };
    };

    /**
     * Always updates the channels and labels; only a confirmed color queues a frame, with mode 0.
     * E.g. 0xFF336699 gives r=51, g=102, b=153; masking first keeps the sign bit out of the shift.
     */
    public void setColor(int color, boolean sure) {
        r = (color & 0x00ff0000) >> 16;
        g = (color & 0x0000ff00) >> 8;
        b = (color & 0x000000ff);
        setColorText();
        if (sure) {
            // Holding the same lock as the sender thread keeps the frame and flag from being set
            // between its check and its clear.
            synchronized (this) {
                sendBytes = SendByteUtil.getSetLed(r, g, b, 0);
                isStartSend = true;
            }
            isStartReceive = true;
            // A static color replaces any dynamic mode, so the grid highlight is cleared.
            mDynamicAdapter.setSelectindex(-1);
            mDynamicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends at once, bypassing the 300 ms throttle, and ignores status replies for the next 500
     * ms; outside mode 0 nothing is sent and isStartReceive stays false.
     */
    public void setColor(int color) {
        r = (color & 0x00ff0000) >> 16;
        g = (color & 0x0000ff00) >> 8;
        b = (color & 0x000000ff);
        setColorText();
        isStartReceive = false;

        if (openType == 0) {
            GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getSetLed(r, g, b, 0), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isStartReceive = true;
                }
            }, 500);
            mDynamicAdapter.setSelectindex(-1);
            mDynamicAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ivRightLeft: //保存颜色
            case R.id.tvRight: //保存颜色
                // Packs the current channels into an opaque color and adds it to the front of
                // favorites unless present; get(i) == color unboxes, so values are compared.
                if (openType == 0) {
                    int color = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
                    boolean isallready = false;
                    for (int i = 0; i < collecList.size(); i++) {
                        if (collecList.get(i) == color) {
                            isallready = true;
                        }
                    }
                    if (isallready==false) {
                        collecList.add(0, color);
                        collecAdapter.notifyDataSetChanged();
                        // 添加收藏成功
                        ToastUtils.showToast(this, R.string.collection_success);
                    } else {
                        // 已收藏，不能重复收藏
                        ToastUtils.showToast(this, R.string.has_collection);
                    }
                } else if (openType == 2) {
                    // Color picking returns the three channels separately through the launching
                    // intent.
                    intent = getIntent();
                    intent.putExtra("r", r);
                    intent.putExtra("g", g);
                    intent.putExtra("b", b);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (openType == 1) {
                    intent = getIntent();
                    intent.putExtra("m", m);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.iv_state://开关
                // Toggles power: any mode other than 244 becomes 244 (off), and 244 becomes 243
                // (on). The icon is not changed here; onUDPReceiveMac updates it from the next
                // status reply.
                if (m != 244) {//244 关闭设备
                    m = 244;
                } else {
                    m = 243;//243 开启设备
                }
                GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getSetLed(0, 0, 0, m), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Favorites are saved before teardown; an IllegalArgumentException from unregistering is
        // swallowed.
        setCollectionColor();
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroy();
        // The sender thread leaves its loop on its next check of isSend.
        isSend = false;
    }

    @Override
    public void onBackPressed() {
        // In delete mode Back only leaves delete mode; otherwise it closes the screen.
        if (isEnabled == false) {
            isEnabled = true;
            collecAdapter.setIsEnabled(isEnabled);
            collecAdapter.notifyDataSetChanged();
        } else {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button switches pages; the uncheck event for the other is
        // ignored.
        if (isChecked) {
            switchToPage(buttonView.getId());
        }

    }


    private void switchToPage(int id) {
        // Only device control has tabs; the picking modes fixed their pages in init.
        if (openType != 0) {
            return;
        }
        // Both tabs are re-enabled and then the active one is made unclickable, so tapping the
        // shown tab does nothing.
        rb_color.setClickable(true);
        rb_dynamic.setClickable(true);
        rl_colors.setVisibility(View.GONE);
        rl_dynamic.setVisibility(View.GONE);
        switch (id) {
            case R.id.rb_color:
                rl_colors.setVisibility(View.VISIBLE);
                rb_color.setClickable(false);
                // The wheel is re-synced from r, g, b on return, since status replies may have
                // changed them while the page was hidden.
                int color = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
                colorWheel.setColor(color, false);
                tvRight.setVisibility(View.VISIBLE);
                ivRightLeft.setVisibility(View.GONE);
                break;
            case R.id.rb_dynamic:
                rl_dynamic.setVisibility(View.VISIBLE);
                rb_dynamic.setClickable(false);
                ivRightLeft.setVisibility(View.GONE);
                tvRight.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    public void onUDPReceiveMac(byte[] buff, String mac) {
        // Accepts only replies whose mac equals this device's id, and only while receiving is
        // allowed.
        if (!mac.equals("")) {
            if (mDevice.mParams[DbManager.Device.mDeviceId].equals(mac)) {
                if (isStartReceive) {
                    // A status frame has 2 in byte 0, the mode in byte 1, the channels in bytes
                    // 2–4 and wr in byte 5, each masked to 0–255.
                    if (buff.length >= 6 && buff[0] == 2) {
                        m = (buff[1] & 0xff);
                        r = (buff[2] & 0xff);
                        g = (buff[3] & 0xff);
                        b = (buff[4] & 0xff);
                        int wr = buff[5] & 0xff;
                        // wr 250 forces 250,250,250; any other positive wr with all channels zero
                        // shows that gray, e.g. wr=100 gives 100,100,100.
                        if (wr == 250) {
                            r = 250;
                            g = 250;
                            b = 250;
                        }
                        if (wr > 0 && r == 0 && g == 0 && b == 0) {
                            r = wr;
                            g = wr;
                            b = wr;
                        }
                        int color = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
                        colorWheel.setColor(color, false);
                        if (m == 244) {
                            iv_state.setImageResource(R.drawable.device_close);
                        } else {
                            iv_state.setImageResource(R.drawable.device_open);
                        }

                        if (m >= 5 && m <= 8) {
                            mDynamicAdapter.setSelectindex(m - 2);
                            mDynamicAdapter.notifyDataSetChanged();
                        } else if (m <= 3 && m >= 1) {
                            mDynamicAdapter.setSelectindex(m - 1);
                            mDynamicAdapter.notifyDataSetChanged();
                        }

                        // Keeps the device's params in line with the reported state, in the same
                        // slots that init reads.
                        mDevice.mParams[DbManager.Device.mDeviceColor] = color + "";
                        mDevice.mParams[DbManager.Device.mDeviceModel] = m + "";
                    }
                }
            }
        }
    }

    /**
     * Writes each favorite followed by a comma, e.g. [-65536, -256] becomes "-65536,-256,", the
     * form onCreate parses; an empty list writes an empty string.
     */
    private void setCollectionColor() {
        StringBuffer collecSB = new StringBuffer();
        for (int i = 0; i < collecList.size(); i++) {
            collecSB.append(String.valueOf(collecList.get(i)) + ",");
        }
        SP_Util.setCollectionColor(collecSB.toString(), this);
    }

    /**
     * Shown values are capped at 250, e.g. 255 shows as 250; r, g and b themselves are unchanged.
     */
    private void setColorText() {
        int rColor = r;
        int bColor = b;
        int gColor = g;
        if (r >= 250)
            rColor = 250;
        if (b >= 250)
            bColor = 250;
        if (g >= 250)
            gColor = 250;

        tv_colorr.setText(getString(R.string.devicelight_r) + rColor);
        tv_colorg.setText(getString(R.string.devicelight_g) + gColor);
        tv_colorb.setText(getString(R.string.devicelight_b) + bColor);
    }
}
