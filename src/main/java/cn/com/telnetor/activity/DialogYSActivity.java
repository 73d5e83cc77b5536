/*
 * Two-button dialog whose confirm is saved through SP_Util.setYSTitle(1) and reported with
 * RESULT_OK; cancel either counts as confirm or exits the app, depending on the package name. A
 * "type" extra of 1 shows a single button relabelled as close.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.SP_Util;

public class DialogYSActivity extends BaseActivity implements View.OnClickListener {

    private Button sure;
    private Button cancel;
    private int type = 0;
    private ImageView iv_line;

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_ys;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touching outside does not dismiss the dialog, so it ends only through one of its
        // buttons.
        setFinishOnTouchOutside(false);

        type = this.getIntent().getExtras().getInt("type");
        sure = (Button) findViewById(R.id.sure);
        iv_line = (ImageView) findViewById(R.id.iv_line);
        cancel = (Button) findViewById(R.id.cancel);
        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);
        if (type == 1) {
            iv_line.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            sure.setText(R.string.ys_dlg_close);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sure:
                SP_Util.setYSTitle(1, this);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.cancel:
                // A package name containing "global" in any letter case treats cancel like
                // confirm; any other package calls ActivityTack's exitApp and closes this screen
                // without setting a result.
                if (getPackageName().toLowerCase().contains("global")) {
                    SP_Util.setYSTitle(1, this);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ActivityTack.getInstanse().exitApp();
                    finish();
                }
                break;
        }
    }
}
