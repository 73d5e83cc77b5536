/*
 * Shows the server's trigger records for one DeviceMind, which is passed in under "deviceMind".
 * init binds the list to an adapter over the shared mList and calls search once, and a
 * pull-to-refresh calls it again. search requests records/mind for the rule's mind id. Its
 * callback stops the spinner and hands the reply to nJson, which rebuilds mList and tells the
 * adapter to redraw.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.MindHistoryAdapter;
import cn.com.telnetor.entity.DeviceMind;
import cn.com.telnetor.entity.MindHistory;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 面板配置记录
 * 
 */
public class MindHistoryActivity extends BaseActivity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	private TextView tvTitle;			//抬头
	private Button btnBack;			//返回按钮
	private SwipeRefreshLayout prf;				//下拉刷新
	private ListView mLv;				//数据框
	private MindHistoryAdapter mAdapter;		//数据导入
	/**
	 * The adapter is built on this same Vector, so the list updates only when this Vector is
	 * filled and notifyDataSetChanged is called.
	 */
	private Vector<MindHistory> mList=new Vector<MindHistory>();		//数据队列
	private DeviceMind deviceMind;			//面板配置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		tvTitle.setText(R.string.device_details_history);
		    
		//数据显示列表
		mLv=(ListView)findViewById(R.id.lv_history);
		prf=(SwipeRefreshLayout)findViewById(R.id.prf_historys);
		
		mAdapter = new MindHistoryAdapter(this, mList);
	    
	    mLv.setCacheColorHint(0);
	    mLv.setAdapter(mAdapter);
	    prf.setOnRefreshListener(this);
	    
	    
	    search();
		

	}
	@Override
	public void onRefresh()
	{
		prf.setRefreshing(true);
		search();
	}
	@Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.btnBack:		//返回按钮
			finish();
			break;
		}
    }
	
	private void search()
	{
		String[] params = new String[]{
				"records/mind?"
				+"userid="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
				+"&password="+SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
				+"&token="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]
				+"&mindId="+deviceMind.getMindId(),
		};
		
		SendHttpUtil http = new SendHttpUtil(this,"",false);
		http.setCallback(new SendHttpUtil.Callback() {	
			@Override
			public void callback(String ret) {
				// The spinner stops before parsing, so it also stops when the reply cannot be
				// parsed.
				if (prf!=null)
					prf.setRefreshing(false);
				nJson(ret);
			}
		});
		http.execute(params);
	}	
	
	  private void nJson(String json) 	//解析JSON
	  {
		// Any parse or JSON error is swallowed by the empty catch below, so the screen keeps
		// whatever list it has.
		try 
		{
		JSONObject arrayObject= new JSONObject(json);
		// Only a reply with code "0" replaces the list; any other reply leaves the previous
		// records shown.
		if(arrayObject.has("code")){				//联接协议状态监控
			if (arrayObject.getString("code").equals("0")) 
			{
				// The list is cleared before the records are read, so a failure partway through
				// leaves only the records parsed so far.
				mList.clear();
				JSONArray jsonArray = arrayObject.getJSONObject("data").getJSONArray("records");
			    for (int i = 0; i < jsonArray.length(); i++) 
			    {
			    	JSONObject m = jsonArray.getJSONObject(i);
			    	
			    	Gson gson = new Gson();
			        Type type = new TypeToken<MindHistory>(){}.getType();
			        MindHistory temp = gson.fromJson(m.toString(), type);
			        
			        // Sensor and trigger device names come from matching the record's ids against
			        // the cached device list. A record whose ids match no cached device keeps
			        // whatever names it already had.
			        for (DbManager.Device d:GlobalManager.ma.mDeviceVector)
			        {
			        	if (d.mParams[DbManager.Device.mDeviceId].equals(temp.getSensorDeviceId()))
			        		temp.setSensorName(d.mParams[DbManager.Device.mDeviceName]);
			        	if (d.mParams[DbManager.Device.mDeviceId].equals(temp.getTriggerDeviceId()))
			        		temp.setDeviceName(d.mParams[DbManager.Device.mDeviceName]);
			        }
			        		
					mList.add(temp);
					
			    }
	
			    if (mList!=null)
			    	mAdapter.notifyDataSetChanged();
			    
			}	
		}
		} catch(Exception e){
			
		};
	}
	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_mind_history;
	}	
}
