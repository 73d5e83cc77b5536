/*
 * Offers four repeat presets as single-choice rows, marks the one matching the incoming "type"
 * value, and returns the tapped preset as "type" right away. A tap on a row or its icon sets type,
 * redraws the icons through change, and finishes with RESULT_OK, with no separate confirm step.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogTimingRepeat extends BaseActivity implements View.OnClickListener{

    private LinearLayout ll_one,ll_two,ll_three,ll_four;

    private ImageView iv_one_select,iv_two_select,iv_three_select,iv_four_select;

    /**
     * Current preset value; only 0, 1, 62 and 254 have a row, and getInt gives 0 when the caller
     * passes no "type", which selects the fourth row.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getExtras().getInt("type");
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_timingrepeat;
    }

    private void init(){
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        iv_one_select.setOnClickListener(this);
        iv_two_select.setOnClickListener(this);
        iv_three_select.setOnClickListener(this);
        iv_four_select.setOnClickListener(this);
        change();
    }

    @Override
    public void onClick(View view) {
        // Repeat presets as weekday bit masks
        switch (view.getId()){
            case R.id.ll_one:
            case R.id.iv_one_select:
                // Under the layout DialogTimingRepeats decodes (bit 1 Monday up to bit 7 Sunday),
                // 1 sets only bit 0, which no weekday uses.
                type = 1;
                break;
            case R.id.ll_two:
            case R.id.iv_two_select:
                // 254 is 0b11111110, bits 1 to 7, so all seven days are set.
                type = 254;
                break;
            case R.id.ll_three:
            case R.id.iv_three_select:
                // 62 is 0b00111110, bits 1 to 5, so Monday to Friday are set.
                type = 62;
                break;
            case R.id.ll_four:
            case R.id.iv_four_select:
                // 0 sets no bits at all.
                type = 0;
                break;
        }
        // change runs before finish so the tapped row shows as selected while the dialog closes;
        // the launching intent is reused, so its other extras travel back too.
        change();
        Intent intent = getIntent();
        intent.putExtra("type", type);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the selected icon on exactly one row for the four known values; any other value leaves
     * every icon as it was.
     */
    private void change(){
        switch (type){
            case 0:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 1:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 254:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 62:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
        }
    }

}
