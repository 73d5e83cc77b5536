/*
 * Shows a nine-row single-choice picker that marks the row for the incoming int "type", can
 * replace the heading with a "title" extra, and on a tap returns the chosen code under "type" with
 * RESULT_OK before closing. Both init() and onClick first clear all nine indicators and then mark
 * at most one, so two rows are never shown selected. The launching intent itself is used as the
 * result, so other extras pass back unchanged.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;

public class DialogSensorType9 extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_one, ll_two, ll_three, ll_four, ll_five, ll_six, ll_seven, ll_eight, ll_nine;
    private ImageView iv_one_select, iv_two_select, iv_three_select, iv_four_select, iv_five_select, iv_six_select, iv_seven_select, iv_eight_select, iv_nine_select;
    private TextView title;                                        //标题
    /**
     * Zero-based index of the row to mark on entry: 0 marks row one and 8 marks row nine.
     */
    private int type;                                                //选择的模式


    /**
     * Stays empty unless the intent carries "title", in which case init() shows it in place of the
     * layout's heading.
     */
    private String titleStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "type" reads as 0, which marks the first row.
        type = getIntent().getExtras().getInt("type");
        // Only "title" is guarded by hasExtra; the extras bundle itself must exist, because
        // getExtras() is used directly.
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
        ll_six = (LinearLayout) findViewById(R.id.ll_six);
        ll_seven = (LinearLayout) findViewById(R.id.ll_seven);
        ll_eight = (LinearLayout) findViewById(R.id.ll_eight);
        ll_nine = (LinearLayout) findViewById(R.id.ll_nine);

        title = (TextView) findViewById(R.id.title);

        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);
        iv_six_select = (ImageView) findViewById(R.id.iv_six_select);
        iv_seven_select = (ImageView) findViewById(R.id.iv_seven_select);
        iv_eight_select = (ImageView) findViewById(R.id.iv_eight_select);
        iv_nine_select = (ImageView) findViewById(R.id.iv_nine_select);


        // Every row shares this activity as its listener; onClick separates the rows by view id.
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);
        ll_six.setOnClickListener(this);
        ll_seven.setOnClickListener(this);
        ll_eight.setOnClickListener(this);
        ll_nine.setOnClickListener(this);
        // Clearing all nine first means the switch below only has to set one image, and a code
        // with no matching case leaves every row unselected.
        iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_six_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_seven_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_eight_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_nine_select.setImageResource(R.drawable.linkwifi_unselected);


        if (!titleStr.equals("")) {
            title.setText(titleStr);
        }
        // Selects the row at index type; for example, type 4 marks iv_five_select, the fifth row.
        switch (type) {
            case 0:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 1:
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 2:
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 3:
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 4:
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 5:
                iv_six_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 6:
                iv_seven_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 7:
                iv_eight_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 8:
                iv_nine_select.setImageResource(R.drawable.linkwifi_selected);
                break;

            // Values outside 0 to 8, negatives included, mark nothing, so all indicators stay
            // cleared from above.
            default:
                break;
        }

    }

    /**
     * Resets every indicator before the switch, so each branch only marks the tapped row; init()
     * uses the same clear-then-mark order.
     */
    @Override
    public void onClick(View v) {
        iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_six_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_seven_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_eight_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_nine_select.setImageResource(R.drawable.linkwifi_unselected);
        // getIntent() returns the launching intent, so the putExtra calls below overwrite its
        // incoming "type" value.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_one:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                // Each row returns its one-based position, so row one gives 1 and row nine gives
                // 9; a caller reading the result with getIntExtra gets a value from 1 to 9.
                intent.putExtra("type", 1);
                // setResult comes before finish() so that the result is in place when the activity
                // closes and the caller sees RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_two:
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 2);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_three:
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 3);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_four:
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 4);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.ll_five:
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 5);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_six:
                iv_six_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 6);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_seven:
                iv_seven_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 7);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_eight:
                iv_eight_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 8);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // A view id that matches no case still clears all the indicators, but it neither sets
            // a result nor finishes.
            case R.id.ll_nine:
                iv_nine_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 9);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_sensor_type9;
    }

}
