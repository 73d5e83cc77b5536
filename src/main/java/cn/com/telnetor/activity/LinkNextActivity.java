/*
 * Shows a three-step instruction screen where index 0 to 2 chooses the text. Next moves forward,
 * and on the last step it opens LinkSearchActivity. Prev moves back and is disabled on step 0.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;

public class LinkNextActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private Button btnBack;

    private Button btn_next;
    private Button btn_prev;

    private int index = 0;
    /**
     * maxIndex is the last step; changeIndex has a case for each of 0, 1 and 2.
     */
    private int maxIndex = 2;
    private boolean isNext = false;
    /**
     * Keeps a second tap on Next at the last step from opening the search screen twice. onResume
     * clears it, so returning to this screen allows one more launch.
     */
    private boolean isSearch = false;

    private TextView tv_text;
    private ImageView iv_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isSearch = false;
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        tvTitle.setText(R.string.adddevice);

        btn_next = (Button) findViewById(R.id.btn_next);

        btn_prev = (Button) findViewById(R.id.btn_prev);
        tv_text = (TextView) findViewById(R.id.tv_text);
        iv_image = (ImageView) findViewById(R.id.iv_image);

        btn_next.setOnClickListener(this);
        btn_prev.setOnClickListener(this);

        changeIndex();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_next:
                isNext = true;
                if (index == maxIndex) {
                    if (!isSearch) {
                        isSearch=true;
                        startActivity(new Intent(LinkNextActivity.this, LinkSearchActivity.class));
                    }
                } else {
                    index++;
                    changeIndex();
                }
                break;
            case R.id.btn_prev:
                isNext = false;
                // This runs only when index is above 0, because changeIndex disables Prev on step
                // 0.
                index--;
                changeIndex();
                break;
        }
    }

    /**
     * Step 0 disables Prev, greys its text and sets its background alpha to 127. Steps 1 and 2
     * enable Prev again with black text and alpha 255. The Next button is never changed here.
     */
    private void changeIndex() {
        switch (index) {
            case 0:
                tv_text.setText(R.string.resetdevicetext1);

                btn_prev.setEnabled(false);
                btn_prev.setTextColor(getResources().getColor(R.color.aliwx_color_gray_02));
                btn_prev.getBackground().setAlpha(127);
                break;
            case 1:
                tv_text.setText(R.string.resetdevicetext2);
                btn_prev.setEnabled(true);
                btn_prev.setTextColor(getResources().getColor(R.color.aliwx_text_color_black));
                btn_prev.getBackground().setAlpha(255);
                break;
            case 2:
                tv_text.setText(R.string.resetdevicetext3);
                btn_prev.setEnabled(true);
                btn_prev.setTextColor(getResources().getColor(R.color.aliwx_text_color_black));
                btn_prev.getBackground().setAlpha(255);
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_linknext;
    }
}
