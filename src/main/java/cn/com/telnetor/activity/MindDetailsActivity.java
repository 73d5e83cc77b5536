/*
 * Edits one DeviceMind rule and saves it to the server. A rule ties a sensor, a value type, a
 * greater-than or less-than condition and a threshold to a trigger device, a switch bitmask and a
 * duration. onCreate takes the rule from the launching intent, and init binds the rows and fills
 * them from the rule when it already has an id. Each row click opens a picker activity with its
 * own request code, and onActivityResult writes the answer back into the shared deviceMind and its
 * row. addOrEdit checks the fields and sends an add or modify request; on success it returns the
 * updated rule to the caller and closes.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.DeviceMind;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.TimeUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.util.TypeFormatUtil;

import org.json.JSONObject;

/**
 * 面板配置编辑
 * 
 */
public class MindDetailsActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvTitle;			//抬头
	private Button btnBack;			//返回按钮
	private Button btn_accept;			//更新按钮
	private LinearLayout ll_mind_name;							//面板配置名称
	private TextView tv_mind_name;								//面板配置名称
	private LinearLayout ll_mind_sensor;						//传感器
	private TextView tv_mind_sensor;							//传感器
	private LinearLayout ll_mind_sensor_type;					//数据类型
	private TextView tv_mind_sensor_type;						//数据类型
	private LinearLayout ll_mind_sensor_con;					//触发条件
	private TextView tv_mind_sensor_con;						//触发条件
	private LinearLayout ll_mind_sensor_value;					//触发值
	private TextView tv_mind_sensor_value;						//触发值
	private LinearLayout ll_mind_device;					//启动设备
	private TextView tv_mind_device;						//启动设备
	private LinearLayout ll_mind_device_time;				//持续时间
	private TextView tv_mind_device_time;					//持续时间
	private DeviceMind deviceMind;							//面板配置
	/**
	 * Only addOrEdit sets this to 1, when the rule has an id, and the HTTP callback reads it to
	 * pick the add or update toasts. init never changes it, so it stays 0 until a save is
	 * attempted.
	 */
	private int type=0;				//	0:新增 1:修改
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller must put a DeviceMind under "deviceMind". Every picker result edits this same
		// object, and setResult sends it back on success.
		deviceMind=(DeviceMind) getIntent().getExtras().get("deviceMind");

		init();
	}
	/**
	 * 初始化
	 */
	private void init() {
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		btn_accept=(Button)findViewById(R.id.btn_accept);
		btn_accept.setOnClickListener(this);

		ll_mind_name=(LinearLayout)findViewById(R.id.ll_mind_name);							//面板配置名称
		ll_mind_sensor=(LinearLayout)findViewById(R.id.ll_mind_sensor);						//传感器
		ll_mind_sensor_type=(LinearLayout)findViewById(R.id.ll_mind_sensor_type);		//数据类型
		ll_mind_sensor_con=(LinearLayout)findViewById(R.id.ll_mind_sensor_con);			//触发条件
		ll_mind_sensor_value=(LinearLayout)findViewById(R.id.ll_mind_sensor_value);	//触发值
		ll_mind_device=(LinearLayout)findViewById(R.id.ll_mind_device);					//启动设备
		ll_mind_device_time=(LinearLayout)findViewById(R.id.ll_mind_device_time);		//持续时间
		

		tv_mind_name=(TextView)findViewById(R.id.tv_mind_name_value);							//面板配置名称
		tv_mind_sensor=(TextView)findViewById(R.id.tv_mind_sensor_value);						//传感器
		tv_mind_sensor_type=(TextView)findViewById(R.id.tv_mind_sensor_type_value);		//数据类型
		tv_mind_sensor_con=(TextView)findViewById(R.id.tv_mind_sensor_con_value);			//触发条件
		tv_mind_sensor_value=(TextView)findViewById(R.id.tv_mind_sensor_value_value);	//触发值
		tv_mind_device=(TextView)findViewById(R.id.tv_mind_device_value);					//启动设备
		tv_mind_device_time=(TextView)findViewById(R.id.tv_mind_device_time_value);		//持续时间
		
		ll_mind_name.setOnClickListener(this);
		ll_mind_sensor.setOnClickListener(this);
		ll_mind_sensor_type.setOnClickListener(this);
		ll_mind_sensor_con.setOnClickListener(this);
		ll_mind_sensor_value.setOnClickListener(this);
		ll_mind_device.setOnClickListener(this);
		ll_mind_device_time.setOnClickListener(this);
		
		// A non-empty mind id means an existing rule, so every row is filled from it. Without an
		// id the rows start empty and the title reads as add.
		if(deviceMind.getMindId() != null && !deviceMind.getMindId().equals("")){
			tvTitle.setText(R.string.mind_update);
			
			tv_mind_name.setText(deviceMind.getMindName());		
			tv_mind_sensor_type.setText(TypeFormatUtil.getTypeByKey(deviceMind.getSensorValueType()));
			//0:大于 1:小于
			if(deviceMind.getThanType() == 0){
				tv_mind_sensor_con.setText(R.string.mind_gthan);	
			}else{
				tv_mind_sensor_con.setText(R.string.mind_lthan);	
			}
			//0:大于 1:小于
			if(deviceMind.getThanType() == 0){
				tv_mind_sensor_value.setText(deviceMind.getSensorValueGThan());				
			}else{
				tv_mind_sensor_value.setText(deviceMind.getSensorValueLThan());		
			}
			// The stored duration is a string and must parse as an int, or parseInt throws and
			// init stops here.
			tv_mind_device_time.setText(TimeUtil.getOptShowTime(Integer.parseInt(deviceMind.getTriggerDuration()),this));			
			tv_mind_sensor.setText(deviceMind.getSensorDeviceName());
			
			// The switch string is a bitmask of outputs: bit 1 is K1, 2 is K2, 4 is K3 and 8 is
			// K4, joined by commas in that order. For example "5" (binary 0101) gives "K1,K3", and
			// "0" gives an empty list.
			String strKey=deviceMind.getTriggerSwitch();
			int runcode=Integer.parseInt(strKey);
			String run="";
			if((runcode&1)==1) run="K1";
			if((runcode&2)==2)
			{
				if(run.equals("")) run+="K2";
				else run+=",K2";
			}
			if((runcode&4)==4)
			{
				if(run.equals("")) run+="K3";
				else run+=",K3";
			}
			if((runcode&8)==8)
			{
				if(run.equals("")) run+="K4";
				else run+=",K4";
			}

			tv_mind_device.setText(deviceMind.getTriggerDeviceName()+" ("+run+")");
		}else{
			tvTitle.setText(R.string.mind_add);	
		}
	}
	@Override
    public void onClick(View v) {
    	// Each row starts a picker with its own request code from 0 to 6, and onActivityResult
    	// uses that code to route the answer.
    	switch (v.getId()) {
		case R.id.btnBack:		//返回按钮
			finish();
			break;
		case R.id.btn_accept:		//确定按钮			
			addOrEdit();
			break;
		case R.id.ll_mind_name:	//获取面板名称
			Intent intent =new Intent(MindDetailsActivity.this, DialogEdit.class);
			intent.putExtra("str", deviceMind.getMindName());
			intent.putExtra("titleStr", getResources().getString(R.string.mind_name));
			intent.putExtra("type", 0);
			startActivityForResult(intent, 0);
			break;
		case R.id.ll_mind_sensor:	//获取传感器
			Intent intent1 =new Intent(MindDetailsActivity.this, SelectDeviceActivity.class);
			intent1.putExtra("type", 0);
			startActivityForResult(intent1, 1);
			break;
		case R.id.ll_mind_sensor_type:	//数据类型
			// A sensor type of -1 means no sensor has been chosen yet, so there is no value-type
			// list to offer.
			if(deviceMind.getSensorType()==-1){
				ToastUtils.showToast(this, R.string.mind_fisrt_sensor);
				return;
			}
			// Sensor type 0 opens DialogSensorType9 and any other type opens DialogSensorType5.
			// Both get the current value type minus one as the preselected index, so value type
			// "3" passes 2.
			if(deviceMind.getSensorType()==0){
				Intent intent2 =new Intent(MindDetailsActivity.this, DialogSensorType9.class);
				intent2.putExtra("type", Integer.parseInt(deviceMind.getSensorValueType())-1);
				intent2.putExtra("title", getResources().getString(R.string.mind_sensor_type));
				startActivityForResult(intent2, 2);
			}else{
				Intent intent2 =new Intent(MindDetailsActivity.this, DialogSensorType5.class);
				intent2.putExtra("type", Integer.parseInt(deviceMind.getSensorValueType())-1);
				intent2.putExtra("title", getResources().getString(R.string.mind_sensor_type));
				startActivityForResult(intent2, 2);
			}
			break;
		case R.id.ll_mind_sensor_con:	//触发条件
			Intent intent2 =new Intent(MindDetailsActivity.this, DialogSelect.class);
			intent2.putExtra("title", getResources().getString(R.string.mind_sensor_con));
			intent2.putExtra("type", deviceMind.getThanType());
			intent2.putExtra("oneTitle", getResources().getString(R.string.mind_gthan));
			intent2.putExtra("twoTitle", getResources().getString(R.string.mind_lthan));
			startActivityForResult(intent2, 3);
			break;
		case R.id.ll_mind_sensor_value:	//触发值
			// The threshold is stored per condition, so a condition must be chosen first. The
			// dialog is then seeded with that condition's threshold.
			if(deviceMind.getThanType()==-1){
				ToastUtils.showToast(this, R.string.mind_fisrt_con);
				return;
			}
			Intent intent3 =new Intent(MindDetailsActivity.this, DialogEdit.class);
			if(deviceMind.getThanType() == 0){
				intent3.putExtra("str", deviceMind.getSensorValueGThan());				
			}else{
				intent3.putExtra("str", deviceMind.getSensorValueLThan());		
			}
			intent3.putExtra("titleStr", getResources().getString(R.string.mind_sensor_value));	
			intent3.putExtra("type", 1);
			startActivityForResult(intent3, 4);
			break;
		case R.id.ll_mind_device:	//启动设备
			Intent intent4 =new Intent(MindDetailsActivity.this, SelectDeviceActivity.class);
			intent4.putExtra("type", 1);
			startActivityForResult(intent4, 5);
			break;
		case R.id.ll_mind_device_time:	//持续时间
			Intent intent5 =new Intent(MindDetailsActivity.this, DialogOptTime.class);
			intent5.putExtra("type", 0);
			// As in init, the duration string must hold an integer for parseInt.
			intent5.putExtra("opttime", Integer.parseInt(deviceMind.getTriggerDuration()));
			startActivityForResult(intent5, 6);
			break;
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

		    // A cancelled or failed picker leaves deviceMind and the rows unchanged.
		    if (resultCode != RESULT_OK) {
		      return;
		    }
		    switch (requestCode) {
				case 0:		//面板名称
					deviceMind.setMindName(data.getExtras().getString("str"));
					tv_mind_name.setText(deviceMind.getMindName());
					break;
				case 1:		//所选的传感器
					DbManager.Device device=(DbManager.Device)data.getExtras().get("device");
					deviceMind.setSensorDeviceId(device.mParams[DbManager.Device.mDeviceId]);
					deviceMind.setSensorDeviceName(device.mParams[DbManager.Device.mDeviceName]);
					tv_mind_sensor.setText(device.mParams[DbManager.Device.mDeviceName]);
					// Picking a new sensor resets the value type to "-1" and clears its row.
					// addOrEdit then rejects the rule until a type is picked again.
					deviceMind.setSensorValueType("-1");
					tv_mind_sensor_type.setText("");					
						
					// The sensor type becomes 0 for devices in deviceShowType6 and 1 for devices
					// in deviceShowType7. A device in neither list keeps the previous sensor type.
					if(GlobalManager.deviceShowType6.contains(device.mParams[DbManager.Device.mDeviceType])){
						deviceMind.setSensorType(0);
					}else if(GlobalManager.deviceShowType7.contains(device.mParams[DbManager.Device.mDeviceType])){
						deviceMind.setSensorType(1);
					}
					break;
				case 2:		//数据类型
					// The picked type key is stored as a string, and its name, unit and image are
					// derived from it through TypeFormatUtil.
					deviceMind.setSensorValueType(""+data.getExtras().getInt("type"));
					deviceMind.setTypeName(TypeFormatUtil.getTypeByKey(deviceMind.getSensorValueType()));
					deviceMind.setUnit(TypeFormatUtil.getUnitByKey(deviceMind.getSensorValueType()));
					deviceMind.setConditionImage(TypeFormatUtil.getTypeImageByKey(deviceMind.getSensorValueType()));
					tv_mind_sensor_type.setText(TypeFormatUtil.getTypeByKey(deviceMind.getSensorValueType()));
					break;
				case 3:		//触发条件
					// Switching the condition does not clear the other threshold field; addOrEdit
					// sends only the one that matches thanType.
					deviceMind.setThanType(data.getExtras().getInt("type"));	//0:大于 1:小于
					String shownValue = tv_mind_sensor_value.getText().toString();	//the value shown goes with the condition
					if(deviceMind.getThanType() == 0){
						tv_mind_sensor_con.setText(R.string.mind_gthan);	
						deviceMind.setSensorValueGThan(shownValue);
					}else{
						tv_mind_sensor_con.setText(R.string.mind_lthan);	
						deviceMind.setSensorValueLThan(shownValue);
					}
					break;
				case 4:		//触发值
					String sensorValue=data.getExtras().getString("str");
					// The value goes into the field of the current condition, which is the same
					// field addOrEdit later sends.
					if(deviceMind.getThanType() == 0){
						deviceMind.setSensorValueGThan(sensorValue);				
					}else{
						deviceMind.setSensorValueLThan(sensorValue);		
					}
					tv_mind_sensor_value.setText(sensorValue);	
					break;
				case 5:		//所选的启动设备
					DbManager.Device device1=(DbManager.Device)data.getExtras().get("device");
					// The picker returns the output bitmask as an int. It is stored as a string
					// and labelled with the same bit decoding as init, so 6 shows "K2,K3".
					int triggerSwitch=data.getExtras().getInt("triggerSwitch");
					deviceMind.setTriggerSwitch(""+triggerSwitch);
					deviceMind.setTriggerDeviceId(device1.mParams[DbManager.Device.mDeviceId]);
					deviceMind.setTriggerDeviceName(device1.mParams[DbManager.Device.mDeviceName]);
					deviceMind.setTriggerTypeName(TypeFormatUtil.getNameLimitByType(device1.mParams[DbManager.Device.mDeviceType]));
					String cmdstr="";
					if((triggerSwitch&1)==1) cmdstr="K1";
					if((triggerSwitch&2)==2)
					{
						if(cmdstr.equals("")) cmdstr+="K2";
						else cmdstr+=",K2";
					}
					if((triggerSwitch&4)==4)
					{
						if(cmdstr.equals("")) cmdstr+="K3";
						else cmdstr+=",K3";
					}
					if((triggerSwitch&8)==8)
					{
						if(cmdstr.equals("")) cmdstr+="K4";
						else cmdstr+=",K4";
					}
					tv_mind_device.setText(device1.mParams[DbManager.Device.mDeviceName]+" ("+cmdstr+")");
					break;
				case 6:		//持续时间
					int triggerDuration=data.getExtras().getInt("opttime");	
					// The duration is stored as a string, and addOrEdit treats "-1" as no duration
					// chosen.
					deviceMind.setTriggerDuration(""+triggerDuration);
					tv_mind_device_time.setText(TimeUtil.getOptShowTime(triggerDuration, this));			
					break;
		    }
	}
	/**
	 * 提交信息
	 */
	private void addOrEdit() {
		// The checks run in a fixed order. The first missing field shows its toast and stops the
		// save, so only one message appears at a time.
		if(deviceMind.getMindName() == null || deviceMind.getMindName().equals("")){
			ToastUtils.showToast(this, R.string.mind_no_name);
			return;
		}
		if(deviceMind.getSensorDeviceId() == null || deviceMind.getSensorDeviceId().equals("")){
			ToastUtils.showToast(this, R.string.mind_fisrt_sensor);
			return;
		}
		if(deviceMind.getSensorValueType() == null || deviceMind.getSensorValueType().equals("-1")){
			ToastUtils.showToast(this, R.string.mind_no_sensor_type);
			return;
		}
		if(deviceMind.getThanType() == -1){
			ToastUtils.showToast(this, R.string.mind_fisrt_con);
			return;
		}
		// This check passes when either threshold field is non-empty, whichever condition is
		// chosen.
		if(
				(deviceMind.getSensorValueGThan() == null || deviceMind.getSensorValueGThan().equals("")) &&
				(deviceMind.getSensorValueLThan() == null || deviceMind.getSensorValueLThan().equals(""))){
			ToastUtils.showToast(this, R.string.mind_no_sensor_value);
			return;
		}				
		if(deviceMind.getTriggerDeviceId() == null || deviceMind.getTriggerDeviceId().equals("")){
			ToastUtils.showToast(this, R.string.mind_no_device);
			return;
		}	
		if(deviceMind.getTriggerDuration() == null || deviceMind.getTriggerDuration().equals("-1")){
			ToastUtils.showToast(this, R.string.mind_no_time);
			return;
		}

		String ad="add";
		// Only mindName, and the password below, go through SendHttpUtil.encode. The ids, type,
		// switch and duration are appended as stored.
		String data="&mindName="+SendHttpUtil.encode(deviceMind.getMindName())+
			    "&sensorDeviceId="+deviceMind.getSensorDeviceId()+
			    "&sensorValueType="+deviceMind.getSensorValueType()+
			    "&triggerDeviceId="+deviceMind.getTriggerDeviceId()+
			    "&triggerSwitch="+deviceMind.getTriggerSwitch()+
			    "&triggerDuration="+deviceMind.getTriggerDuration();
		// An id switches the endpoint from mind/add to mind/modify and adds mindId to the request.
		if(deviceMind.getMindId() != null && !deviceMind.getMindId().equals("")){
			type=1;
			data+="&mindId="+deviceMind.getMindId();
			ad="modify";
		}
		// Only the threshold that matches the condition is sent. The memo is rebuilt from the
		// condition text, a separator and that value.
		if(deviceMind.getThanType()==0){
			data+="&sensorValueGthan="+deviceMind.getSensorValueGThan();			
			deviceMind.setMemo(getResources().getString(R.string.mind_gthan_memo) + getResources().getString(R.string.string_split) + deviceMind.getSensorValueGThan());
		}else{
			data+="&sensorValueLthan="+deviceMind.getSensorValueLThan();			
			deviceMind.setMemo(getResources().getString(R.string.mind_lthan_memo) + getResources().getString(R.string.string_split) + deviceMind.getSensorValueLThan());
		}


		// The request path carries the user id, the encoded password and the token from
		// GlobalManager.ma.mInfitem, followed by the rule fields.
		String[] params = new String[]{
				"mind/"+ad
				+"?userid="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
				+"&password="+SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
				+"&token="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]+data,
		};


		SendHttpUtil http = new SendHttpUtil(this,"");
		http.setCallback(new SendHttpUtil.Callback() {
			
			@Override
			public void callback(String ret) {
				try {
					JSONObject json=new JSONObject(ret);
					// Success needs a "code" of "0". The edited deviceMind is then put on the
					// launching intent, so the caller receives it in its onActivityResult.
					if(json.has("code") && json.getString("code").equals("0")){
						if(type==0){
							ToastUtils.showToast(MindDetailsActivity.this, R.string.linkwifi_addsuccess);
						}else{
							ToastUtils.showToast(MindDetailsActivity.this, R.string.update_success);
						}
						Intent intent = getIntent();
						intent.putExtra("deviceMind", deviceMind);
					    setResult(RESULT_OK, intent);
						finish();
					}else if(new JSONObject(ret).has("error_response")){
						if(type==0){
							ToastUtils.showToast(MindDetailsActivity.this, R.string.add_failed);
						}else{
							ToastUtils.showToast(MindDetailsActivity.this, R.string.update_failed);
						};
					}
					
				} catch (Exception e) {			
					// Replies that cannot be parsed, including non-JSON text, land here and show
					// the add or update failure toast.
					if(type==0){
						ToastUtils.showToast(MindDetailsActivity.this, R.string.add_failed);
					}else{			
						ToastUtils.showToast(MindDetailsActivity.this, R.string.update_failed);
					};
				}
			}
		});
		http.execute(params);
		
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_mind_details;
	}	
}
