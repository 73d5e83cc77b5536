/*
 * Offers a picker with two choices that returns "F" or "M" to the caller. The incoming "gender"
 * extra sets the initial ticks. A tap on either row ticks that row, puts its letter into the
 * launching intent as "gender", sets RESULT_OK and closes right away, so there is no separate
 * confirm step.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogUpdateGender extends BaseActivity implements
		View.OnClickListener {
	private ImageView iv_female_select, iv_male_select;
	private LinearLayout ll_female, ll_male;
	private String gender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gender = this.getIntent().getExtras().getString("gender");
		init();
	}

	private void init() {
		ll_female = (LinearLayout) findViewById(R.id.ll_female);
		ll_male = (LinearLayout) findViewById(R.id.ll_male);
		iv_male_select = (ImageView) findViewById(R.id.iv_male_select);
		iv_female_select = (ImageView) findViewById(R.id.iv_female_select);
		ll_female.setOnClickListener(this);
		ll_male.setOnClickListener(this);
		// Any other value, including null, leaves both images as the layout defines them.
		if (gender != null && gender.equals("F")) {
			iv_female_select.setImageResource(R.drawable.linkwifi_selected);
			iv_male_select.setImageResource(R.drawable.linkwifi_unselected);
		} else if (gender != null && gender.equals("M")) {
			iv_female_select.setImageResource(R.drawable.linkwifi_unselected);
			iv_male_select.setImageResource(R.drawable.linkwifi_selected);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.ll_female:
			iv_female_select.setImageResource(R.drawable.linkwifi_selected);
			iv_male_select.setImageResource(R.drawable.linkwifi_unselected);
			// The result is the launching intent itself, so the new choice overwrites the "gender"
			// extra that came in.
			intent.putExtra("gender", "F");
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ll_male:
			iv_female_select.setImageResource(R.drawable.linkwifi_unselected);
			iv_male_select.setImageResource(R.drawable.linkwifi_selected);
			intent.putExtra("gender", "M");
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.pop_updategender;
	}

}
