/*
 * Lists the user's rule entries. findData builds a query URL from the user id, the encoded
 * password and the token, and runs it through SendHttpUtil. The callback clears the list and
 * parses data.minds into DeviceMind objects, taking sensor and trigger names from
 * GlobalManager.ma.mDeviceVector. It runs on every onResume and on pull-to-refresh. Tapping an
 * entry opens MindActivity with that entry, and the header button opens MindDetailsActivity with
 * an empty DeviceMind.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.MindAdapter;
import cn.com.telnetor.entity.DeviceMind;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Decription: 规则信息
 */
public class FragmentFound extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	private LinearLayout ivRightLeft;
	private ListView mLv;
	private MindAdapter mAdapter;
	/**
	 * Backing list of the adapter; the findData callback is the only code that clears and refills
	 * it.
	 */
	private Vector<DeviceMind> mList;
	private SwipeRefreshLayout prf;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_found, container, false);
		init(v);
		return v;
	}

	@Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so rules changed in other screens show up when the tab returns.
        findData();
	}
		
	private void init(View v) {
		mLv = (ListView) v.findViewById(R.id.lv_mind);
		prf = (SwipeRefreshLayout) v.findViewById(R.id.prf_minds);
		ivRightLeft = (LinearLayout) v.findViewById(R.id.ivRightLeft);

		mList = new Vector<DeviceMind>();
		mAdapter = new MindAdapter(getActivity(),mList);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		prf.setOnRefreshListener(this);
		ivRightLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MindDetailsActivity.class);
					// An empty DeviceMind is passed when a new rule is created from the header
					// button.
					intent.putExtra("deviceMind", new DeviceMind());
					startActivity(intent);
			}
		});			
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), MindActivity.class);
				// position indexes mList directly, the same list the adapter displays.
				intent.putExtra("deviceMind", mList.get(position));
				startActivity(intent);
			}
		});				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public void onRefresh() {
		prf.setRefreshing(true);
		findData();
	}
	
	/**
	 * 获取智能规则
	 */
	public void findData(){
		// Only the password goes through SendHttpUtil.encode; the user id and the token are
		// appended as they are.
		String toUrl = "mind/query?userid="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]+"&password="+SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])+"&token="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken];
		SendHttpUtil sHttpUtils = new SendHttpUtil(getActivity(),"",false);
		sHttpUtils.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				// The spinner is stopped before parsing, so it ends whether the response is good
				// or not.
				if (prf.isRefreshing())
					prf.setRefreshing(false);
				// The list is cleared first, so a failed or non-zero response leaves it empty
				// rather than showing stale rules.
				mList.clear();
				mAdapter.notifyDataSetChanged();
				try {
					JSONObject json = new JSONObject(result);
					// Entries are read only when code is the string "0"; any other code leaves the
					// list empty.
					if (json.has("code") && "0".equals(json.getString("code"))) {
						JSONObject data = json.getJSONObject("data");
						JSONArray deviceMindArray = data.getJSONArray("minds");
						for (int i = 0; i < deviceMindArray.length(); i++) {

							JSONObject deviceMindJson = deviceMindArray.getJSONObject(i);
				            DeviceMind itemMind = new DeviceMind();
				            if (deviceMindJson.has("mindId"))
				            	itemMind.setMindId(deviceMindJson.getString("mindId"));
				            if (deviceMindJson.has("mindName"))
				            	itemMind.setMindName(deviceMindJson.getString("mindName"));
				            // The sensor name comes from the first device whose id matches; a name
				            // of "unknown" or "" is replaced by the id, and with no match the name
				            // stays unset.
				            if (deviceMindJson.has("sensorDeviceId")){
				            	itemMind.setSensorDeviceId(deviceMindJson.getString("sensorDeviceId"));
				            	//显示传感器设备名字
					            for(DbManager.Device device:GlobalManager.ma.mDeviceVector){
									if(device.mParams[DbManager.Device.mDeviceId].equals(itemMind.getSensorDeviceId())){
							            String deviceName = device.mParams[DbManager.Device.mDeviceName];
							            if(deviceName.equals("unknown") || deviceName.equals(""))
										deviceName = device.mParams[DbManager.Device.mDeviceId];
							            itemMind.setSensorDeviceName(deviceName);
							            break;
							        }
					            }
				            }
				            if (deviceMindJson.has("sensorValueType")){
				            	itemMind.setSensorValueType(deviceMindJson.getString("sensorValueType"));
				            	itemMind.setTypeName(TypeFormatUtil.getTypeByKey(itemMind.getSensorValueType()));
				            	itemMind.setUnit(TypeFormatUtil.getUnitByKey(itemMind.getSensorValueType()));
				            	itemMind.setConditionImage(TypeFormatUtil.getTypeImageByKey(itemMind.getSensorValueType()));
				            	//判断类型是否是传感器（枚举类型）
				            	int typeInt = Integer.parseInt(itemMind.getSensorValueType());
				            	if((typeInt > 9) && (typeInt < 15)){
				            		itemMind.setSensorType(1);
				            	}else{
				            		itemMind.setSensorType(0);
				            	}
				            }
				            // When both thresholds are present, the less-than branch runs second,
				            // so its memo and thanType 1 replace the greater-than ones.
				            if (deviceMindJson.has("sensorValueGthan") && !deviceMindJson.getString("sensorValueGthan").equals("")){
				            	itemMind.setSensorValueGThan(deviceMindJson.getString("sensorValueGthan"));
				            	String memo = getResources().getString(R.string.mind_gthan_memo) + getResources().getString(R.string.string_split) + itemMind.getSensorValueGThan();
				            	itemMind.setMemo(memo);
				            	itemMind.setThanType(0);
				            }
				            if (deviceMindJson.has("sensorValueLthan") && !deviceMindJson.getString("sensorValueLthan").equals("")){
				            	itemMind.setSensorValueLThan(deviceMindJson.getString("sensorValueLthan"));
				            	String memo = getResources().getString(R.string.mind_lthan_memo) + getResources().getString(R.string.string_split) + itemMind.getSensorValueLThan();
				            	itemMind.setMemo(memo);
				            	itemMind.setThanType(1);
				            }
				            if (deviceMindJson.has("triggerDeviceId")){
				            	itemMind.setTriggerDeviceId(deviceMindJson.getString("triggerDeviceId"));
				            	// The trigger name defaults to the id and is replaced only when a
				            	// device matches; the type name is set only on a match.
				            	itemMind.setTriggerImage(R.mipmap.device_type2);
				            	//显示执行设备名字
				            	itemMind.setTriggerDeviceName(itemMind.getTriggerDeviceId());
					            for(DbManager.Device device:GlobalManager.ma.mDeviceVector){
									if(device.mParams[DbManager.Device.mDeviceId].equals(itemMind.getTriggerDeviceId())){
							            String deviceName = device.mParams[DbManager.Device.mDeviceName];
							            if(deviceName.equals("unknown") || deviceName.equals(""))
							            	deviceName = device.mParams[DbManager.Device.mDeviceId];
							            itemMind.setTriggerTypeName(TypeFormatUtil.getNameLimitByType(device.mParams[DbManager.Device.mDeviceType]));
							            itemMind.setTriggerDeviceName(deviceName);
							            break;
							        }
					            }
				            }
				            if (deviceMindJson.has("triggerSwitch"))
				            	itemMind.setTriggerSwitch(deviceMindJson.getString("triggerSwitch"));
				            if (deviceMindJson.has("triggerDuration"))
				            	itemMind.setTriggerDuration(deviceMindJson.getString("triggerDuration"));
							
							// The adapter is notified after each entry, so rows appear as they are
							// parsed.
							mList.add(itemMind);
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {}
			}
		});
		sHttpUtils.execute(toUrl);
	}

}
