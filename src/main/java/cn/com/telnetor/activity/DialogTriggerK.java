/*
 * Lets the user toggle four trigger options in a dialog and returns them as a bit mask. Each row
 * click flips one bit of triggerSwitch (row one 0x01, two 0x02, three 0x04, four 0x08) and redraws
 * that row's tick. The confirm button sends the mask back through setResult under the
 * "triggerSwitch" key, but only when at least one bit is set. The "type" extra is read before init
 * runs, and a value of 3 hides the ll_type2 section.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogTriggerK extends BaseActivity implements View.OnClickListener {
	private ImageView iv_one_select, iv_two_select, iv_three_select,
			iv_four_select;
	private LinearLayout ll_one, ll_two, ll_three, ll_four, ll_type2;
	private Button btnBack;
	private Button tvRight;
	/**
	 * Bit mask of the selected rows; only the low four bits are ever toggled, so the value stays
	 * within 0..15.
	 */
	private int triggerSwitch = 0x00;
	/**
	 * Taken from the launching intent's "type" extra, so the caller has to supply extras or the
	 * getExtras() call in onCreate throws.
	 */
	private int type = 0x00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = this.getIntent().getExtras().getInt("type");
		init();
	}

	private void init() {
		ll_one = (LinearLayout) findViewById(R.id.ll_one);
		ll_two = (LinearLayout) findViewById(R.id.ll_two);
		ll_three = (LinearLayout) findViewById(R.id.ll_three);
		ll_four = (LinearLayout) findViewById(R.id.ll_four);
		ll_type2 = (LinearLayout) findViewById(R.id.ll_type2);

		iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
		iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
		iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
		iv_four_select = (ImageView) findViewById(R.id.iv_four_select);

		tvRight = (Button) findViewById(R.id.sure);
		btnBack = (Button) findViewById(R.id.cancel);

		ll_one.setOnClickListener(this);
		ll_two.setOnClickListener(this);
		ll_three.setOnClickListener(this);
		ll_four.setOnClickListener(this);
		tvRight.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
		iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
		iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
		iv_four_select.setImageResource(R.drawable.linkwifi_unselected);

		// Every tick is first reset to unselected, and then each set bit marks its row, so the
		// images end up matching the mask.
		if ((triggerSwitch & 0x01) == 0x01) {
			iv_one_select.setImageResource(R.drawable.linkwifi_selected);
		}
		if ((triggerSwitch & 0x02) == 0x02) {
			iv_two_select.setImageResource(R.drawable.linkwifi_selected);
		}
		if ((triggerSwitch & 0x04) == 0x04) {
			iv_three_select.setImageResource(R.drawable.linkwifi_selected);
		}
		if ((triggerSwitch & 0x08) == 0x08) {
			iv_four_select.setImageResource(R.drawable.linkwifi_selected);
		}

		if (type == 3) {
			ll_type2.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.ll_one:
			// XOR flips only this bit: a mask of 0x05 becomes 0x04 after a click on row one, and a
			// second click turns it back into 0x05.
			triggerSwitch = triggerSwitch ^ (0x01);
			if ((triggerSwitch & 0x01) == 0x01) {
				iv_one_select.setImageResource(R.drawable.linkwifi_selected);
			} else {
				iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
			}
			break;
		case R.id.ll_two:
			triggerSwitch = triggerSwitch ^ (0x02);
			if ((triggerSwitch & 0x02) == 0x02) {
				iv_two_select.setImageResource(R.drawable.linkwifi_selected);
			} else {
				iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
			}
			break;
		case R.id.ll_three:
			triggerSwitch = triggerSwitch ^ (0x04);
			if ((triggerSwitch & 0x04) == 0x04) {
				iv_three_select.setImageResource(R.drawable.linkwifi_selected);
			} else {
				iv_three_select
						.setImageResource(R.drawable.linkwifi_unselected);
			}
			break;
		case R.id.ll_four:
			triggerSwitch = triggerSwitch ^ (0x08);
			if ((triggerSwitch & 0x08) == 0x08) {
				iv_four_select.setImageResource(R.drawable.linkwifi_selected);
			} else {
				iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
			}
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:// 确定
			// An empty mask closes the dialog without calling setResult, so the caller gets
			// RESULT_CANCELED instead of a zero mask.
			if (triggerSwitch == 0) {
				finish();
			} else {
				// The launching intent is reused as the result, so the extras it already carried,
				// such as "type", go back along with the mask.
				intent.putExtra("triggerSwitch", triggerSwitch);
				this.setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.pop_trigger_k;
	}

}
