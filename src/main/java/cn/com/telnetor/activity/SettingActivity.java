/*
 * Logs the user out from the settings screen. Pressing the exit button posts message 0 to handler,
 * which signs out of QQ for QQ logins, closes and drops mControlUtil, and empties the shared
 * lists, counters and local database held through GlobalManager.ma. It then replaces the user
 * record with an empty one and opens LoginActivity.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;

	private Button btn_exit;

	/**
	 * Loading dialog created in init; the logout handler dismisses it if it exists.
	 */
	private Dialog mDialog = null;

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		init();
	}

	private void init() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btn_exit = (Button) findViewById(R.id.btn_exit);

		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		
		btn_exit.setOnClickListener(this);

		tvTitle.setText(R.string.setting_title);

		mDialog = DialogUtil.createLoadingDialog(SettingActivity.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btn_exit:
			// Logout goes through handler rather than running inline; the Handler is built during
			// construction on the main thread, so handleMessage runs there too.
			Message message=new Message();
			message.what=0;
			handler.sendMessage(message);
			break;
		}
	}
	
	Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what==0){
				
				if(mDialog!=null){
					mDialog.dismiss();
				}
				
				/*
				 * 判断用户是否参过QQ登陆，参过，腾讯中注销
				 */
				if(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType].equals("qq")){
					//qq中注销账号
					MyApplication.getTencent().logout(SettingActivity.this);
				}
				// close is called before the reference is set to null, so it runs on the live
				// object.
				GlobalManager.ma.mControlUtil.close();
				GlobalManager.ma.mControlUtil = null;

				GlobalManager.ma.mFriendVector.clear();
				GlobalManager.ma.mUndecidedVector.clear();
				GlobalManager.ma.mDeviceVector.clear();
				GlobalManager.ma.mUndecidedDeviceVector.clear();
				GlobalManager.ma.mBegDeviceVector.clear();
				// Removes stored devices and the remaining stored rows, so the next account starts
				// with no local data.
				GlobalManager.ma.gDbManager.DeleteAllDevice();
				GlobalManager.ma.gDbManager.DeleteAll();

				// Replaced only after the QQ check above has read the login type; code that runs
				// later sees a blank user.
				GlobalManager.ma.mInfitem = new DbManager.InfItem();
				GlobalManager.ma.linkMap.clear();
				GlobalManager.ma.undecidedDeviceCount = 0;
				GlobalManager.ma.undecidedFriendCount = 0;
				GlobalManager.ma.begDeviceCount = 0;
				
				Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		};
	};
}
