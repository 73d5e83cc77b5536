/*
 * Shows a five-row single-choice picker. onCreate reads the current int "type" and an optional
 * "title" from the launching intent; init() binds the rows, sets the heading and marks one
 * indicator; onClick returns a fixed code for the tapped row and closes. Every row shares this
 * activity as its click listener, so onClick tells the rows apart by view id. Every marking branch
 * in init() and onClick sets all five indicators explicitly, so exactly one is marked. The result
 * is the launching intent with "type" overwritten, sent with RESULT_OK.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;

/**
 * Keeps no selection state after start-up: the tapped row is reported at once and the activity
 * closes, so type is only read during init().
 */
public class DialogSensorType5 extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_one, ll_two, ll_three, ll_four, ll_five;
    private ImageView iv_one_select, iv_two_select, iv_three_select, iv_four_select, iv_five_select;
    private TextView title;                                        //标题
    /**
     * Incoming mode code; only 9 through 13 are mapped to a row in init().
     */
    private int type;                                                //选择的模式


    /**
     * Starts empty, so a missing or empty "title" extra leaves the layout's own heading in place.
     */
    private String titleStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when "type" is absent, and 0 matches no case in init(), so no row is
        // marked.
        type = getIntent().getExtras().getInt("type");
        // Unlike "type", the title is optional; hasExtra guards the read so that titleStr keeps
        // its empty default.
        if (getIntent().hasExtra("title")) {
            titleStr = getIntent().getExtras().getString("title");
        }
        init();
    }

    private void init() {
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        ll_five = (LinearLayout) findViewById(R.id.ll_five);
        title = (TextView) findViewById(R.id.title);

        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);

        // All five rows route to the single onClick below, which switches on the view id.
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);

        if (!titleStr.equals("")) {
            title.setText(titleStr);
        }
        // Maps the incoming code to a row by its offset from 9. For example, 11 - 9 = 2 selects
        // the third row (iv_three_select), and each case also clears the other four indicators.
        switch (type) {
            case 9:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 10:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 11:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 12:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                break;
            case 13:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                break;

            // Codes below 9 or above 13 change no indicator, so whatever images the layout defines
            // stay visible.
            default:
                break;
        }
    }

    /**
     * Redraws the indicators for the tapped row, then hands the row's code back through setResult
     * and finishes. The code is the row's one-based position plus 9, so row one gives 10 and row
     * five gives 14.
     */
    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result, so "title" and any other incoming extras
        // are returned along with the new "type".
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_one:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("type", 10);
                // setResult comes before finish() so that the caller's onActivityResult receives
                // RESULT_OK and this intent.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_two:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("type", 11);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_three:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("type", 12);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_four:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("type", 13);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.ll_five:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 14);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_sensor_type5;
    }

}
