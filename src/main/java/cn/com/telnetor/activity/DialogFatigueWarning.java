/*
 * A single-choice picker for a fatigue warning level from 0 to 4. The five rows map top to bottom
 * onto values 0 to 4. The current level arrives as the "fatiguewarning" string extra and marks its
 * row with the selected drawable. Tapping a row marks it and immediately returns its value under
 * the same key, now as an int, with RESULT_OK, then finishes.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogFatigueWarning extends BaseActivity implements View.OnClickListener {
    /**
     * One indicator per row. At most one shows linkwifi_selected at a time.
     */
    private ImageView iv_one_select;
    private ImageView iv_two_select;
    private ImageView iv_three_select;
    private ImageView iv_four_select;
    private ImageView iv_five_select;
    /**
     * Clickable rows. Each one's id decides the value returned in onClick.
     */
    private LinearLayout ll_one;
    private LinearLayout ll_two;
    private LinearLayout ll_three;
    private LinearLayout ll_four;
    private LinearLayout ll_five;
    /**
     * Raw level text from the caller. An empty string means no row is preselected.
     */
    private String fatiguewarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be present, and the "fatiguewarning" key must be supplied, because init
        // calls equals on this value.
        fatiguewarning = getIntent().getExtras().getString("fatiguewarning");
        init();
    }

    private void init() {
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        ll_five = (LinearLayout) findViewById(R.id.ll_five);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);
        // Integer.parseInt throws NumberFormatException for non-numeric text. Numbers outside 0 to
        // 4 match no case, so the layout's default indicators stay as they are.
        if (!fatiguewarning.equals("")) {
            // Level n marks row n + 1. For example, "4" selects the fifth row and "0" the first.
            // Each case sets all five images, so no stale selection survives.
            switch (Integer.parseInt(fatiguewarning)) {
                case 4:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                    break;
                case 3:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 2:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 1:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 0:
                    iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result. Its string "fatiguewarning" is overwritten
        // with an int, so the caller must read the value with getIntExtra.
        Intent intent = getIntent();
        switch (v.getId()) {
            // The indicator update is visible only briefly, because the dialog finishes in the
            // same click.
            case R.id.ll_one:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                // The first row returns 0, the lowest level.
                intent.putExtra("fatiguewarning", 0);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // The second row returns 1.
            case R.id.ll_two:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("fatiguewarning", 1);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // The third row returns 2.
            case R.id.ll_three:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("fatiguewarning", 2);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // The fourth row returns 3.
            case R.id.ll_four:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("fatiguewarning", 3);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // The fifth row returns 4, the highest value the picker can return.
            case R.id.ll_five:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("fatiguewarning", 4);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        // The rows and indicator ids looked up in init must exist in this layout, or findViewById
        // returns null and the listener setup fails.
        return R.layout.pop_fatiguewarning;
    }

}
