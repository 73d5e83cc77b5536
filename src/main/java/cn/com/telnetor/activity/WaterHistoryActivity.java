/*
 * Shows a device's on/off history for its switches in a refreshable list, filled from one of two
 * sources. When the device class is "ble" and the global link map holds 1 for its id, a history
 * command is sent through the global control utility. The reply then comes back as a broadcast
 * whose bytes are parsed as fixed-size records. Otherwise the records are fetched over HTTP as
 * JSON. Both paths clear and refill the same mList and then notify the adapter, and a pull to
 * refresh repeats the same source choice.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.WaterHistoryAdapter;
import cn.com.telnetor.entity.WaterHistory;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterHistoryActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView tvTitle;
    private Button btnBack;
    private WaterHistoryAdapter mAdapter;
    private ListView mLv;
    /**
     * Passed to the adapter at construction; both data paths clear and refill this same instance
     * rather than assigning a new one.
     */
    private Vector<WaterHistory> mList = new Vector<>();
    private DbManager.Device mDevice;
    private SwipeRefreshLayout prf;
private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry the device under the "device" key, since init reads its
        // class and id straight away.
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.devicedetails_waterhistory);
        mLv = (ListView) findViewById(R.id.lv_history);
        prf=(SwipeRefreshLayout)findViewById(R.id.prf_historys);
        mAdapter = new WaterHistoryAdapter(this, mList);
        mLv.setCacheColorHint(Color.TRANSPARENT);
        mLv.setAdapter(mAdapter);
prf.setOnRefreshListener(this);
// BLE is used only when the class is exactly "ble" and the link map holds Integer 1 for this id; a
// missing entry or any other value falls back to HTTP, and Integer.valueOf(1).equals avoids
// unboxing a null map value.
if(mDevice.mParams[DbManager.Device.mDeviceClass].equals("ble")&&Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(mDevice.mParams[DbManager.Device.mDeviceId])))
{
searchByBle();
}
else
{
   search();
}
// Broadcasts without a "mac" or "bytes" extra are ignored; the sender's MAC is passed along so
// onUDPReceiveMac can match it to this device.
mReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras().getString("mac")!=null) {
                    if (intent.getExtras().get("bytes") != null) {
                        onUDPReceiveMac((byte[]) intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
                    }
                }
            }
        };
        intentFilter=new IntentFilter("cn.com.telnetor.android.UDPreceive");
        // From API 33 the overload with an export flag is used, and RECEIVER_EXPORTED lets
        // broadcasts sent from outside this app reach the receiver too.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver,intentFilter,Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver,intentFilter);
        }

    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_water_history;
    }

    @Override
    public void onRefresh() {
       // On the HTTP path the callback clears the spinner; on the BLE path it is cleared only when
       // a matching 'F' reply is parsed.
       prf.setRefreshing(true);
       if(mDevice.mParams[DbManager.Device.mDeviceClass].equals("ble")&&Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(mDevice.mParams[DbManager.Device.mDeviceId])))
    {
    searchByBle();
    }
    else
    {
    search();
   } 
    }
    
    /**
     * A reply is used only when the MAC equals this device's id and the first byte is 'F'; the
     * remaining bytes are consecutive 8-byte records that replace the list.
     */
    public void onUDPReceiveMac(byte[] bytes,String mac)
{
if(mac.equals(""))
{
return;
}
if(mDevice.mParams[DbManager.Device.mDeviceId].equals(mac))
{
if(bytes.length>0&&bytes[0]=='F')
{
mList.clear();
// each record: year, month, day, hour, minute, second, switch index, status
for(int i=0;i<((bytes.length-1)/8);i++)
{
// Records start after the 'F' header, so record i spans bytes 1+8i to 8+8i; a 17-byte reply holds
// (17-1)/8 = 2 records and a trailing partial record is skipped. The year byte is an offset from
// 2000, so 24 gives 2024.
int year=bytes[1+i*8]+2000;
byte month=bytes[2+i*8];
byte day=bytes[3+i*8];
byte hour=bytes[4+i*8];
byte minute=bytes[5+i*8];
byte second=bytes[6+i*8];
// The switch index is zero-based in the reply, so 0 becomes the label "K1".
int switchId=bytes[7+i*8]+1;
byte status=bytes[8+i*8];
WaterHistory mw=new WaterHistory();
// Zero is OFF and every other status byte is ON.
mw.setStatus(status==0?"OFF":"ON");
// Each field is padded to two digits, so year 2024, month 3, day 5, 9:07:00 gives "2024-03-05
// 09:07:00".
mw.setTime(getStrByInt(year)+"-"+getStrByInt(month)+"-"+getStrByInt(day)+" "+getStrByInt(hour)+":"+getStrByInt(minute)+":"+getStrByInt(second));
mw.setSwitchId("K"+switchId);
mList.add(mw);
}
if (mList != null) {
                    mAdapter.notifyDataSetChanged();
                }
prf.setRefreshing(false);
}
}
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
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is swallowed so destruction still reaches super.onDestroy.
            unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }
private void searchByBle()
{
// Only sends the command; the reply arrives later through the broadcast receiver registered in
// init.
byte[] cmd=SendByteUtil.getWaterHistory();
GlobalManager.ma.mControlUtil.sendByte(cmd, mDevice.mParams[DbManager.Device.mDeviceId],mDevice.mParams[DbManager.Device.mDeviceClass]);
}
    private void search() {
        String url ;
        // Credentials come from the global logged-in item; only the password goes through
        // SendHttpUtil.encode, while user id, token and device id are appended as they are.
        url = "records/water?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&waterDeviceId=" + mDevice.mParams[DbManager.Device.mDeviceId];
        SendHttpUtil task = new SendHttpUtil(this, "", false);
        task.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                // The spinner is stopped before parsing, so it clears even when the reply cannot
                // be parsed.
                if(prf!=null)
                {
                prf.setRefreshing(false);
                }
                nJson(result);
            }
        });
        task.execute(url);
    }

    /**
     * The list is replaced only when "code" is the string "0", copying each record's switchId,
     * time and status as strings. Any exception, such as a missing field, ends the method without
     * notifying the adapter.
     */
    private void nJson(String s) {
        JSONObject obj;
        try {
            obj = new JSONObject(s);
            if (obj.has("code")) {
                String c = obj.getString("code");
                if (c.equals("0")) {
                    mList.clear();
                    JSONObject data=obj.getJSONObject("data");
                    JSONArray records=data.getJSONArray("records");
                    for(int j=0;j<records.length();j++)
                    {
                       JSONObject record=records.getJSONObject(j);
                       String switchId=record.getString("switchId");
                       String time=record.getString("time");
                       String status=record.getString("status");
                       WaterHistory mw=new WaterHistory();
                       mw.setStatus(status);
                       mw.setTime(time);
                       mw.setSwitchId(switchId);
                       mList.add(mw);
                    }
                     if (mList != null) {
                    mAdapter.notifyDataSetChanged();
                }
                }
            }
        } catch (Exception e) {
            return;
        }
    }
    
     /**
      * Values below 10 get one leading zero, so 7 gives "07", while 12 and 2024 are returned
      * unchanged.
      */
     public String getStrByInt(int value)
   {
   String returnstr="";
   if(value<10)
   {
   returnstr="0"+value;
   }
   else
   {
   returnstr=""+value;
   }
   return returnstr;
   }
}
