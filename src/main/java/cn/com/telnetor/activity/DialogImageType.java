/*
 * Shows a two-choice picker whose title depends on the incoming "type" extra (0, 1 or 2) and whose
 * rows are labelled album and photograph. onCreate reads the extra before init, because init picks
 * the title from it. A tap on either row writes the choice back into the launching intent as
 * "type" and finishes with RESULT_OK.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;

public class DialogImageType extends BaseActivity implements View.OnClickListener {


    /**
     * Read once from the intent. Any value other than 0, 1 or 2 leaves the title as the layout
     * defines it.
     */
    private int type = 0;//0头像，1设备图片，2意见

    private LinearLayout ll_one;
    private LinearLayout ll_two;
    private ImageView iv_one_select;
    private ImageView iv_two_select;
    private ImageView iv_line;
    private TextView title;
    private TextView tvType1;
    private TextView tvType2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.type = getIntent().getIntExtra("type", 0);
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_tasktype;
    }

    private void init() {
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_line = (ImageView) findViewById(R.id.iv_line);
        title = (TextView) findViewById(R.id.title);

        tvType1 = (TextView) findViewById(R.id.tvType1);
        tvType2 = (TextView) findViewById(R.id.tvType2);
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        if (type == 0) {
            title.setText(R.string.user_image_title);
        } else if (type == 1) {
            title.setText(R.string.device_image_title);
        } else if (type == 2) {
            title.setText(R.string.feedback_upload);
        }
        tvType1.setText(R.string.album);
        tvType2.setText(R.string.photograph);
        // Both selection marks are hidden, so the two rows act as plain choices and show no
        // current selection.
        iv_one_select.setVisibility(View.GONE);
        iv_two_select.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Reusing getIntent() sends the caller's original extras back as well. The incoming "type"
        // is overwritten with 0 for album or 1 for photograph.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_one:
                intent.putExtra("type", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_two:
                intent.putExtra("type", 1);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
