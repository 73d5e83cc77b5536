/*
 * Offers thirteen fixed values (5, 10, 15, 20, 30, 45, 60, 120, 180, 300, 600, 1800 and 3600) for
 * a time setting and returns the chosen one. onCreate reads the "opttime" and "type" int extras,
 * clamps opttime for type 1, binds the views in init and then calls change to mark the current
 * value. A tap on a row or on its mark sets opttime, refreshes the marks, writes opttime back into
 * the launching intent and finishes with RESULT_OK. Type 1 hides the three largest values, so only
 * 5 to 300 can be chosen there.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

/**
 * 运行时间设置界面
 */

public class DialogOptTime extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_one;
    private LinearLayout ll_two;
    private LinearLayout ll_three;
    private LinearLayout ll_four;
    private LinearLayout ll_five;
    private LinearLayout ll_six;
    private LinearLayout ll_seven;
    private LinearLayout ll_eight;
    private LinearLayout ll_nine;
    private LinearLayout ll_ten;
    private LinearLayout ll_eleven;
    private LinearLayout ll_twelve;
    private LinearLayout ll_thirteen;//3600
    private ImageView iv_one_select;
    private ImageView iv_two_select;
    private ImageView iv_three_select;
    private ImageView iv_four_select;
    private ImageView iv_five_select;
    private ImageView iv_six_select;
    private ImageView iv_seven_select;
    private ImageView iv_eight_select;
    private ImageView iv_nine_select;
    private ImageView iv_ten_select;
    private ImageView iv_eleven_select;
    private ImageView iv_twelve_select;
    private ImageView iv_thirteen_select;//3600
    /**
     * Divider lines for rows eleven to thirteen. They are used only in init, where type 1 hides
     * them together with their rows.
     */
    private ImageView iv_eleven_line;
    private ImageView iv_twelve_line;
    private ImageView iv_thirteen_line;
    /**
     * Shared by onClick and change: onClick sets it and change draws the mark from it.
     * Bundle.getInt yields 0 when the extra is absent, and 0 matches no row.
     */
    private int opttime = 0;
    /**
     * Only the value 1 changes behaviour, limiting the list to values up to 300. Any other value
     * shows all thirteen rows.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        opttime = getIntent().getExtras().getInt("opttime");
        type = getIntent().getExtras().getInt("type");
        // type 1 only offers times up to 300
        if (type == 1) {
            // Example: type 1 with opttime 600 becomes 300, so row ten is marked. A value at or
            // below 300 that is not in the list, such as 250, is kept and marks nothing.
            if (opttime > 300) {
                opttime = 300;
            }
        }
        // init must run before change, because change sets images on the mark views that init
        // looks up.
        init();
        change();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_opttime;
    }

    /**
     * Looks up every row, mark and divider by id, and registers this activity as the click
     * listener for both the rows and the marks.
     */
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
        ll_ten = (LinearLayout) findViewById(R.id.ll_ten);
        ll_eleven = (LinearLayout) findViewById(R.id.ll_eleven);
        ll_twelve = (LinearLayout) findViewById(R.id.ll_twelve);
        ll_thirteen = (LinearLayout) findViewById(R.id.ll_thirteen);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);
        iv_six_select = (ImageView) findViewById(R.id.iv_six_select);
        iv_seven_select = (ImageView) findViewById(R.id.iv_seven_select);
        iv_eight_select = (ImageView) findViewById(R.id.iv_eight_select);
        iv_nine_select = (ImageView) findViewById(R.id.iv_nine_select);
        iv_ten_select = (ImageView) findViewById(R.id.iv_ten_select);
        iv_eleven_select = (ImageView) findViewById(R.id.iv_eleven_select);
        iv_twelve_select = (ImageView) findViewById(R.id.iv_twelve_select);
        iv_thirteen_select = (ImageView) findViewById(R.id.iv_thirteen_select);
        iv_eleven_line = (ImageView) findViewById(R.id.iv_eleven_line);
        iv_twelve_line = (ImageView) findViewById(R.id.iv_twelve_line);
        iv_thirteen_line = (ImageView) findViewById(R.id.iv_thirteen_line);

        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);
        ll_six.setOnClickListener(this);
        ll_seven.setOnClickListener(this);
        ll_eight.setOnClickListener(this);
        ll_nine.setOnClickListener(this);
        ll_ten.setOnClickListener(this);
        ll_eleven.setOnClickListener(this);
        ll_twelve.setOnClickListener(this);
        ll_thirteen.setOnClickListener(this);
        // The marks get listeners too, so tapping a mark selects the same value as tapping its
        // row.
        iv_one_select.setOnClickListener(this);
        iv_two_select.setOnClickListener(this);
        iv_three_select.setOnClickListener(this);
        iv_four_select.setOnClickListener(this);
        iv_five_select.setOnClickListener(this);
        iv_six_select.setOnClickListener(this);
        iv_seven_select.setOnClickListener(this);
        iv_eight_select.setOnClickListener(this);
        iv_nine_select.setOnClickListener(this);
        iv_ten_select.setOnClickListener(this);
        iv_eleven_select.setOnClickListener(this);
        iv_twelve_select.setOnClickListener(this);
        iv_thirteen_select.setOnClickListener(this);
        // Hides rows eleven to thirteen (600, 1800 and 3600) and their divider lines, matching the
        // clamp applied in onCreate.
        if (type == 1) {
            iv_eleven_line.setVisibility(View.GONE);
            iv_twelve_line.setVisibility(View.GONE);
            iv_thirteen_line.setVisibility(View.GONE);
            ll_eleven.setVisibility(View.GONE);
            ll_twelve.setVisibility(View.GONE);
            ll_thirteen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row id and its mark id fall through to the same assignment. The default case leaves
        // opttime unchanged, so the value read in onCreate is returned as it is.
        switch (v.getId()) {
            case R.id.ll_one:
            case R.id.iv_one_select:
                opttime = 5;
                break;
            case R.id.ll_two:
            case R.id.iv_two_select:
                opttime = 10;
                break;
            case R.id.ll_three:
            case R.id.iv_three_select:
                opttime = 15;
                break;
            case R.id.ll_four:
            case R.id.iv_four_select:
                opttime = 20;
                break;
            case R.id.ll_five:
            case R.id.iv_five_select:
                opttime = 30;
                break;
            case R.id.ll_six:
            case R.id.iv_six_select:
                opttime = 45;
                break;
            case R.id.ll_seven:
            case R.id.iv_seven_select:
                opttime = 60;
                break;
            case R.id.ll_eight:
            case R.id.iv_eight_select:
                opttime = 120;
                break;
            case R.id.ll_nine:
            case R.id.iv_nine_select:
                opttime = 180;
                break;
            case R.id.ll_ten:
            case R.id.iv_ten_select:
                opttime = 300;
                break;
            case R.id.ll_eleven:
            case R.id.iv_eleven_select:
                opttime = 600;
                break;
            case R.id.ll_twelve:
            case R.id.iv_twelve_select:
                opttime = 1800;
                break;
            case R.id.ll_thirteen:
            case R.id.iv_thirteen_select:
                opttime = 3600;
                break;
            default:
                break;
        }
        // Redraws the marks for the new value before the dialog finishes.
        change();
        // Writing into getIntent() sends the caller's original extras back together with the
        // updated "opttime".
        Intent intent = getIntent();
        intent.putExtra("opttime", opttime);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears all thirteen marks first, so at most one shows as selected, then marks the row whose
     * value equals opttime. A value outside the list leaves every mark cleared.
     */
    private void change() {
        iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_six_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_seven_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_eight_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_nine_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_ten_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_eleven_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_twelve_select.setImageResource(R.drawable.linkwifi_unselected);
        iv_thirteen_select.setImageResource(R.drawable.linkwifi_unselected);
        // Rows are ordered by ascending value, so row n holds the nth value of the list. For
        // example, opttime 45 reaches case 45 and marks row six.
        switch (opttime) {
            case 5:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 10:
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 15:
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 20:
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 30:
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 45:
                iv_six_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 60:
                iv_seven_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 120:
                iv_eight_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 180:
                iv_nine_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 300:
                iv_ten_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 600:
                iv_eleven_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 1800:
                iv_twelve_select.setImageResource(R.drawable.linkwifi_selected);
                break;
            case 3600:
                iv_thirteen_select.setImageResource(R.drawable.linkwifi_selected);
                break;
        }
    }
}
