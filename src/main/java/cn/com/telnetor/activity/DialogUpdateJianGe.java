/*
 * Edits an interval given as days, hours, minutes and seconds, and returns the four values to the
 * caller. The values arrive as Integer extras and fill four text boxes in init. On confirm they
 * are parsed, checked against their ranges and written back into the launching intent with
 * RESULT_OK. Under a Chinese locale the four unit labels are resized to fit their text.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.ToastUtils;

public class DialogUpdateJianGe extends BaseActivity implements View.OnClickListener {
	private EditText et_k1, et_k2, et_k3,et_k4;
	private Button btnBack;
	private Button tvRight;
	private DbManager.Device mDevice;
	private TextView tv_k1,tv_k2,tv_k3,tv_k4; 
	private int day,hour,minute,second; //回传整型
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each extra is cast to Integer and unboxed, so all four keys must be present and hold
		// integers, or onCreate throws.
		day =((Integer) this.getIntent().getExtras().get("day")).intValue();
		hour =((Integer) this.getIntent().getExtras().get("hour")).intValue();
		minute =((Integer) this.getIntent().getExtras().get("minute")).intValue();
		second =((Integer) this.getIntent().getExtras().get("second")).intValue();
		init();
	}
	private void init() {
		et_k1 = (EditText) findViewById(R.id.et_k1);
		et_k2 = (EditText) findViewById(R.id.et_k2);
		et_k3 = (EditText) findViewById(R.id.et_k3);
		et_k4 = (EditText) findViewById(R.id.et_k4);
		tv_k1=(TextView) findViewById(R.id.tv_k1);
		tv_k2=(TextView) findViewById(R.id.tv_k2);
		tv_k3=(TextView) findViewById(R.id.tv_k3);
		tv_k4=(TextView) findViewById(R.id.tv_k4);
		tvRight = (Button) findViewById(R.id.sure);
		btnBack = (Button) findViewById(R.id.cancel);
		btnBack.setOnClickListener(this);
		tvRight.setOnClickListener(this);
		et_k1.setText(day+"");
		et_k2.setText(hour+"");
		et_k3.setText(minute+"");
		et_k4.setText(second+"");
		// Only in a Chinese locale is each label's width changed to WRAP_CONTENT; other locales
		// keep the width set in the layout.
		if (GlobalManager.ma.isChineseLocale()) {
			LinearLayout.LayoutParams ll=(LinearLayout.LayoutParams) tv_k1.getLayoutParams();
			ll.width=LinearLayout.LayoutParams.WRAP_CONTENT;
			tv_k1.setLayoutParams(ll);
			LinearLayout.LayoutParams ll2=(LinearLayout.LayoutParams) tv_k2.getLayoutParams();
			ll2.width=LinearLayout.LayoutParams.WRAP_CONTENT;
			tv_k2.setLayoutParams(ll2);
			LinearLayout.LayoutParams ll3=(LinearLayout.LayoutParams) tv_k3.getLayoutParams();
			ll3.width=LinearLayout.LayoutParams.WRAP_CONTENT;
			tv_k3.setLayoutParams(ll3);
			LinearLayout.LayoutParams ll4=(LinearLayout.LayoutParams) tv_k4.getLayoutParams();
			ll4.width=LinearLayout.LayoutParams.WRAP_CONTENT;
			tv_k4.setLayoutParams(ll4);
		}
	}

	@Override
	public void onClick(View v) {
		// Each part starts at 0, so an empty box counts as zero.
		int td=0,th=0,tm=0,ts=0;
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:
			if (TextUtils.isEmpty(et_k1.getText().toString()) == false) {
				td = Integer.parseInt(et_k1.getText().toString()); // 预设为十进制数
			}
			if (TextUtils.isEmpty(et_k2.getText().toString()) == false) {
				th = Integer.parseInt(et_k2.getText().toString()); // 预设为十进制数
			}
			if (TextUtils.isEmpty(et_k3.getText().toString()) == false) {
				tm = Integer.parseInt(et_k3.getText().toString()); // 预设为十进制数
			}
			if (TextUtils.isEmpty(et_k4.getText().toString()) == false) {
				ts = Integer.parseInt(et_k4.getText().toString()); // 预设为十进制数
			}
			// Days may be 0 to 250, hours 0 to 23, and minutes and seconds 0 to 59. The first part
			// that is out of range shows the same toast and keeps the dialog open.
			if (td < 0 || td > 250) {
				ToastUtils.showToast(this, getResources().getString(R.string.input_number));
				return;
			}
			if (th < 0 || th > 23) {
				ToastUtils.showToast(this, getResources().getString(R.string.input_number));
				return;
			}
			if (tm < 0 || tm > 59) {
				ToastUtils.showToast(this, getResources().getString(R.string.input_number));
				return;
			}
			if (ts < 0 || ts > 59) {
				ToastUtils.showToast(this, getResources().getString(R.string.input_number));
				return;
			}
			// The whole interval must be at least 5 seconds: 0 d 0 h 0 m 4 s is refused, while 0 d
			// 0 h 1 m 0 s passes because its minutes are not zero.
			if(td==0 && th==0 && tm==0 && ts<5){
				ToastUtils.showToast(this, getResources().getString(R.string.min_interval));
				return;
			}
			Intent intent = getIntent();
			// These keys match the ones read in onCreate, so the caller reads the result with the
			// same names it used to launch the dialog, and the new values replace the incoming
			// ones.
			intent.putExtra("day", td); // 此处回传整型
			intent.putExtra("hour", th);
			intent.putExtra("minute", tm);
			intent.putExtra("second", ts);
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.pop_updatejiange;
	}

}
