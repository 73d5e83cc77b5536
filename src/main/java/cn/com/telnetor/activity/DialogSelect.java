/*
 * Shows a two-option picker whose title and two row labels come from the launching intent, marks
 * the current choice from the incoming int "type", and on a tap returns the choice as "type" with
 * RESULT_OK and closes. onCreate reads the extras before calling init(), so the labels and the
 * initial mark are ready when the views are bound. onClick reuses the launching intent as the
 * result, so every extra sent in comes back to the caller.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;

public class DialogSelect extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_female, ll_male;
    private ImageView iv_male_select, iv_female_select;
    private TextView tv_title, tv_one_title, tv_two_title;
    private String title; //标题
    private int type;  //性别
    private String oneTitle; //第一个
    private String twoTitle; //第二个

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry an extras bundle, because getExtras() is dereferenced
        // without a check; a missing "type" reads as 0.
        type = getIntent().getExtras().getInt("type");
        title = getIntent().getExtras().getString("title");
        oneTitle = getIntent().getExtras().getString("oneTitle");
        twoTitle = getIntent().getExtras().getString("twoTitle");
        init();
    }

    private void init() {
        ll_female = (LinearLayout) findViewById(R.id.ll_female);
        ll_male = (LinearLayout) findViewById(R.id.ll_male);
        iv_male_select = (ImageView) findViewById(R.id.iv_male_select);
        iv_female_select = (ImageView) findViewById(R.id.iv_female_select);
        tv_title = (TextView) findViewById(R.id.title);
        tv_one_title = (TextView) findViewById(R.id.tv_one_title);
        tv_two_title = (TextView) findViewById(R.id.tv_two_title);
        tv_title.setText(title);
        tv_one_title.setText(oneTitle);
        tv_two_title.setText(twoTitle);
        ll_female.setOnClickListener(this);
        ll_male.setOnClickListener(this);
        // 0 marks the male row and 1 marks the female row; any other value leaves both indicators
        // as the layout draws them.
        if (type == 0) {
            iv_female_select.setImageResource(R.drawable.linkwifi_unselected);
            iv_male_select.setImageResource(R.drawable.linkwifi_selected);
        } else if (type == 1) {
            iv_female_select.setImageResource(R.drawable.linkwifi_selected);
            iv_male_select.setImageResource(R.drawable.linkwifi_unselected);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_female:
                iv_female_select.setImageResource(R.drawable.linkwifi_selected);
                iv_male_select.setImageResource(R.drawable.linkwifi_unselected);
                // Female maps to 1 and male to 0, the same codes init() reads, so reopening with
                // the returned value marks the row just tapped.
                intent.putExtra("type", 1);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_male:
                iv_female_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_male_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("type", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }

    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_updategender;
    }
}
