/*
 * Shows three on/off options whose starting states come from the "haslight", "hasremind" and
 * "haswater" extras, lets the user toggle them, and returns all three on confirm. The "type" extra
 * only changes the layout. Each toggle writes 0 or 1 to its flag and sets the matching checkbox
 * icon in the same step, so field and icon agree.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.telnetor.R;

public class DialogTimingType extends BaseActivity implements View.OnClickListener{

    private LinearLayout ll_one,ll_two,ll_three;

    private ImageView iv_one_select,iv_two_select,iv_three_select;

    private ImageView two_line;

    private Button cancel,sure;

    /**
     * Flags read from the caller; only the value 1 draws a checked box, and getInt yields 0 for a
     * missing key.
     */
    private int haslight = 0;
    private int hasremind = 0;
    private int haswater = 0;
    /**
     * Read only for layout in init and not put into the result, though it stays on the reused
     * intent.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        haslight = getIntent().getExtras().getInt("haslight");
        hasremind = getIntent().getExtras().getInt("hasremind");
        haswater = getIntent().getExtras().getInt("haswater");
        type = getIntent().getExtras().getInt("type");
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_timingtype;
    }

    private void init(){
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        two_line = (ImageView) findViewById(R.id.two_line);
        cancel = (Button) findViewById(R.id.cancel);
        sure = (Button) findViewById(R.id.sure);
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);
        iv_one_select.setOnClickListener(this);
        iv_two_select.setOnClickListener(this);
        iv_three_select.setOnClickListener(this);
        if(haslight == 1){
            iv_one_select.setImageResource(R.drawable.checkbox_selected);
        }else{
            iv_one_select.setImageResource(R.drawable.checkbox_unselected);
        }
        if(hasremind == 1){
            iv_two_select.setImageResource(R.drawable.checkbox_selected);
        }else{
            iv_two_select.setImageResource(R.drawable.checkbox_unselected);
        }
        if(haswater == 1){
            iv_three_select.setImageResource(R.drawable.checkbox_selected);
        }else{
            iv_three_select.setImageResource(R.drawable.checkbox_unselected);
        }
        // Type 1 hides the reminder option
        if(type == 1){
            // Only the row and its separator are hidden; hasremind keeps its incoming value and is
            // still returned on confirm.
            two_line.setVisibility(View.GONE);
            ll_two.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                // No data is attached on cancel, so toggles made here are not passed back.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.sure:
                // All three flags go back on the launching intent, overwriting the values it
                // brought.
                Intent intent = getIntent();
                intent.putExtra("haslight", haslight);
                intent.putExtra("hasremind", hasremind);
                intent.putExtra("haswater", haswater);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_one:
            case R.id.iv_one_select:
                // Any value other than 0, such as 2 from the caller, counts as on here, so the
                // first tap sets it to 0.
                if(haslight == 0){
                    haslight = 1;
                    iv_one_select.setImageResource(R.drawable.checkbox_selected);
                }else{
                    haslight = 0;
                    iv_one_select.setImageResource(R.drawable.checkbox_unselected);
                }
                break;
            case R.id.ll_two:
            case R.id.iv_two_select:
                if(hasremind == 0){
                    hasremind = 1;
                    iv_two_select.setImageResource(R.drawable.checkbox_selected);
                }else{
                    hasremind = 0;
                    iv_two_select.setImageResource(R.drawable.checkbox_unselected);
                }
                break;
            case R.id.ll_three:
            case R.id.iv_three_select:
                if(haswater == 0){
                    haswater = 1;
                    iv_three_select.setImageResource(R.drawable.checkbox_selected);
                }else{
                    haswater = 0;
                    iv_three_select.setImageResource(R.drawable.checkbox_unselected);
                }
                break;
        }
    }
}
