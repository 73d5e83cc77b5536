/*
 * Lets the user pick one of five levels (100, 80, 60, 40 or 20) for a device setting and returns
 * it to the caller. onCreate reads the "mdk" and "type" string extras and sets the title from
 * type. init then marks the row that matches the current level. A tap on any row highlights it,
 * stores the chosen level as an int "mdk" together with the possibly remapped type in the
 * launching intent, and finishes with RESULT_OK, so the dialog closes after a single choice.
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
 * MDK设置界面
 */

public class DialogMDK extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_one;
    private LinearLayout ll_two;
    private LinearLayout ll_three;
    private LinearLayout ll_four;
    private LinearLayout ll_five;
    private ImageView iv_one_select;
    private ImageView iv_two_select;
    private ImageView iv_three_select;
    private ImageView iv_four_select;
    private ImageView iv_five_select;
    /**
     * Current level as a string. It must be empty or a decimal integer, because init passes any
     * non-empty value to Integer.parseInt.
     */
    private String mdk;
    /**
     * Must be present, because equals is called on it directly. It is returned unchanged, except
     * that "3" is replaced by "1".
     */
    private String type;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mdk = getIntent().getExtras().getString("mdk");
        type = getIntent().getExtras().getString("type");
        // The title is chosen here, before init runs, from the raw type value.
        title = (TextView) findViewById(R.id.title);
        if (type.equals("1")) {
            title.setText(R.string.devicesetting_mdk1);
        } else if (type.equals("2")) {
            title.setText(R.string.devicesetting_mdk2);
        } else if (type.equals("3")) {
            title.setText(R.string.water_pump);
        } else if (type.equals("4")) {
            title.setText(R.string.devicesetting_mdk3);
        } else if (type.equals("5")) {
            title.setText(R.string.devicesetting_mdk4);
        }
        // Type "3" shares its returned code with "1": the title above still shows the water pump
        // text, but the caller receives "1". This step must stay after the title branch, or "3"
        // would get the "1" title.
        if (type.equals("3")){
            type = "1";
        }
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_mdk;
    }

    /**
     * Binds the five rows and their marks. It must run after mdk is read, because it highlights
     * the current level.
     */
    private void init() {

        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        ll_five = (LinearLayout) findViewById(R.id.ll_five);
        iv_one_select = (ImageView) findViewById(R.id.iv_one_select);
        iv_two_select = (ImageView) findViewById(R.id.iv_two_select);
        iv_three_select = (ImageView) findViewById(R.id.iv_three_select);
        iv_four_select = (ImageView) findViewById(R.id.iv_four_select);
        iv_five_select = (ImageView) findViewById(R.id.iv_five_select);

        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);

        // An empty string means there is no current level, so no mark is changed. Levels map to
        // rows in descending order: 100 is row one, 80 row two, 60 row three, 40 row four and 20
        // row five. Any other number, such as 50, matches no case and leaves the marks as the
        // layout draws them.
        if(!mdk.equals("")){
            switch (Integer.parseInt(mdk)) {
                case 20:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                    break;
                case 40:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 60:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 80:
                    iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
                case 100:
                    iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                    iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                    iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The result goes into the launching intent, so the caller's extras come back alongside
        // the new ones. The outgoing "mdk" is an int, unlike the incoming string.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.ll_one:
                iv_one_select.setImageResource(R.drawable.linkwifi_selected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("mdk", 100);
                break;
            case R.id.ll_two:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_selected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("mdk", 80);
                break;
            case R.id.ll_three:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_selected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("mdk", 60);
                break;
            case R.id.ll_four:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_selected);
                iv_five_select.setImageResource(R.drawable.linkwifi_unselected);
                intent.putExtra("mdk", 40);
                break;
            case R.id.ll_five:
                iv_one_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_two_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_three_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_four_select.setImageResource(R.drawable.linkwifi_unselected);
                iv_five_select.setImageResource(R.drawable.linkwifi_selected);
                intent.putExtra("mdk", 20);
                break;
            default:
                break;
        }
        // Every click reaches this point, so the dialog closes after one tap. For example, tapping
        // row three returns mdk 60 together with the type settled in onCreate.
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        finish();
    }
}
