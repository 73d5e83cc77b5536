/*
 * Lets the user pick any set of weekdays as checkboxes and returns them packed into one int under
 * "type". onCreate unpacks the incoming mask into seven 0/1 fields, and init draws each checkbox
 * from its field. Each tap flips one field and its icon. "sure" packs the fields back with
 * getType, while "cancel" returns RESULT_CANCELED with no data.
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

public class DialogTimingRepeats extends BaseActivity implements View.OnClickListener{


    private LinearLayout ll_one,ll_two,ll_three,ll_four,ll_five,ll_six,ll_seven;

    private ImageView iv_one_select,iv_two_select,iv_three_select,iv_four_select,iv_five_select,iv_six_select,iv_seven_select;

    private Button cancel,sure;

    /**
     * One flag per weekday, always 0 or 1: set from the mask in onCreate, flipped by taps, and
     * multiplied into its bit by getType.
     */
    private int monday = 0;
    private int tuesday = 0;
    private int wednesday = 0;
    private int thursday = 0;
    private int friday = 0;
    private int saturday = 0;
    private int sunday = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "type" reads as 0, leaving every day unchecked. Bit 0 and bits above 7 are
        // never tested, so an input of 1 opens with nothing checked and those bits never reach the
        // result.
        int type = getIntent().getExtras().getInt("type");
        // Each test keeps one bit; for example 62 (0b00111110) sets monday through friday to 1 and
        // leaves saturday and sunday at 0.
        if((type & 0x02) == 0x02){
            monday = 1;
        }
        if((type & 0x04) == 0x04){
            tuesday = 1;
        }
        if((type & 0x08) == 0x08){
            wednesday = 1;
        }
        if((type & 0x10) == 0x10){
            thursday = 1;
        }
        if((type & 0x20) == 0x20){
            friday = 1;
        }
        if((type & 0x40) == 0x40){
            saturday = 1;
        }
        if((type & 0x80) == 0x80){
            sunday = 1;
        }
        // init must run after the flags are set, since it draws the checkboxes from them.
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_timingrepeats;
    }

    private void init(){
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        ll_five = (LinearLayout) findViewById(R.id.ll_five);
        ll_six = (LinearLayout) findViewById(R.id.ll_six);
        ll_seven = (LinearLayout) findViewById(R.id.ll_seven);
        cancel = (Button) findViewById(R.id.cancel);
        sure = (Button) findViewById(R.id.sure);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);
        iv_six_select = (ImageView) findViewById(R.id.iv_six_select);
        iv_seven_select = (ImageView) findViewById(R.id.iv_seven_select);
        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);
        ll_six.setOnClickListener(this);
        ll_seven.setOnClickListener(this);
        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);
        iv_one_select.setOnClickListener(this);
        iv_two_select.setOnClickListener(this);
        iv_three_select.setOnClickListener(this);
        iv_four_select.setOnClickListener(this);
        iv_five_select.setOnClickListener(this);
        iv_six_select.setOnClickListener(this);
        iv_seven_select.setOnClickListener(this);
        // The initial icons mirror the flags with the same test onClick repeats after each toggle.
        if(monday == 0){
            iv_one_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_one_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(tuesday == 0){
            iv_two_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_two_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(wednesday == 0){
            iv_three_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_three_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(thursday == 0){
            iv_four_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_four_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(friday == 0){
            iv_five_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_five_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(saturday == 0){
            iv_six_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_six_select.setImageResource(R.drawable.checkbox_selected);
        }
        if(sunday == 0){
            iv_seven_select.setImageResource(R.drawable.checkbox_unselected);
        }else{
            iv_seven_select.setImageResource(R.drawable.checkbox_selected);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel:
                // No intent is attached, so the caller gets no "type" extra on cancel.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.sure:
                // The launching intent is reused, so the packed mask replaces the "type" value it
                // arrived with.
                Intent intent = getIntent();
                intent.putExtra("type", getType());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.ll_one:
            case R.id.iv_one_select:
                // Increment then modulo 2 flips the flag, 0 to 1 and 1 to 0. Row and icon share
                // this case, so tapping either toggles once, and nothing is returned until "sure".
                ++monday;
                monday %= 2;
                if(monday == 0){
                    iv_one_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_one_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_two:
            case R.id.iv_two_select:
                ++tuesday;
                tuesday %= 2;
                if(tuesday == 0){
                    iv_two_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_two_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_three:
            case R.id.iv_three_select:
                ++wednesday;
                wednesday %= 2;
                if(wednesday == 0){
                    iv_three_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_three_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_four:
            case R.id.iv_four_select:
                ++thursday;
                thursday %= 2;
                if(thursday == 0){
                    iv_four_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_four_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_five:
            case R.id.iv_five_select:
                ++friday;
                friday %= 2;
                if(friday == 0){
                    iv_five_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_five_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_six:
            case R.id.iv_six_select:
                ++saturday;
                saturday %= 2;
                if(saturday == 0){
                    iv_six_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_six_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
            case R.id.ll_seven:
            case R.id.iv_seven_select:
                ++sunday;
                sunday %= 2;
                if(sunday == 0){
                    iv_seven_select.setImageResource(R.drawable.checkbox_unselected);
                }else{
                    iv_seven_select.setImageResource(R.drawable.checkbox_selected);
                }
                break;
        }
    }

    // Weekday bit mask: bit 1 = Monday ... bit 7 = Sunday
    private int getType(){
        // Because each flag is 0 or 1, the sum equals a bitwise OR; Monday, Wednesday and Sunday
        // give 0x02 + 0x08 + 0x80 = 138. Bit 0 is always clear, so the result is an even number
        // from 0 to 254.
        return monday*0x02 + tuesday*0x04 + wednesday*0x08 + thursday*0x10 +
                friday*0x20 + saturday*0x40 + sunday*0x80 ;
    }

}
