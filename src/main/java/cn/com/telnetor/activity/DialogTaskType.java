/*
 * Shows a two-row picker for a task type. The current value arrives as the String extra
 * "tasktype", init() parses it to mark one row, and a tap returns 0 or 1 as an int under the same
 * key with RESULT_OK before closing.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogTaskType extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_one, ll_two;
    private ImageView iv_one_select, iv_two_select;
    private String tasktype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init() calls equals on this value directly, so the caller must always send "tasktype",
        // even if only as an empty string.
        tasktype = getIntent().getExtras().getString("tasktype");
        init();
    }

    private void init() {
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);

        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);

        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);

        // An empty string marks neither row, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException. Numbers other than 0 and 1 leave the layout's default images.
        if (!tasktype.equals("")) {
            int itasktype = Integer.parseInt(tasktype);
            switch (itasktype) {
                case 0:
                    iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 1:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_selected);

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_one:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                // The value goes back as an int although it arrived as a String, so the caller
                // reads it with getIntExtra. A "0" on entry and a tap on row one both mean the
                // first row.
                intent.putExtra("tasktype", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_two:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("tasktype", 1);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }

    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_tasktype;
    }
}
