/*
 * Shows five sound choices for a device, marks the one passed in as "music", and returns the
 * user's pick to the caller. Tapping a row plays that sound on the device at once. Tapping a label
 * ends the screen with the chosen index as the "type" result. Every device command uses the same
 * sendByte call, with the id and class taken from the "device" extra, so that extra must be
 * present before any click or teardown. When the screen is destroyed it sends index 255 to the
 * device.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;

public class DialogTimingMusic extends BaseActivity implements View.OnClickListener{

    /**
     * Device received from the caller; its mParams entries at mDeviceId and mDeviceClass address
     * every command this screen sends.
     */
    private DbManager.Device mDevice;

    /**
     * Index 0 to 4 of the sound selected when the screen opened; it only decides which check icon
     * starts visible, and select does not update it.
     */
    private int music = 0;

    private LinearLayout ll_one,ll_two,ll_three,ll_four,ll_five;

    private TextView tv_selectone,tv_selecttwo,tv_selectthree,tv_selectfour,tv_selectfive;

    private ImageView iv_selectone,iv_selecttwo,iv_selectthree,iv_selectfour,iv_selectfive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from the launching intent's extras; getExtras() is null if the intent
        // has none, and getInt returns 0 for a missing "music" key, which preselects the first
        // row.
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        music = getIntent().getExtras().getInt("music");
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_timingmusic;
    }

    private void init(){
        ll_one = (LinearLayout) findViewById(R.id.ll_one);
        ll_two = (LinearLayout) findViewById(R.id.ll_two);
        ll_three = (LinearLayout) findViewById(R.id.ll_three);
        ll_four = (LinearLayout) findViewById(R.id.ll_four);
        ll_five = (LinearLayout) findViewById(R.id.ll_five);
        tv_selectone = (TextView) findViewById(R.id.tv_selectone);
        tv_selecttwo = (TextView) findViewById(R.id.tv_selecttwo);
        tv_selectthree = (TextView) findViewById(R.id.tv_selectthree);
        tv_selectfour = (TextView) findViewById(R.id.tv_selectfour);
        tv_selectfive = (TextView) findViewById(R.id.tv_selectfive);
        iv_selectone = (ImageView) findViewById(R.id.iv_selectone);
        iv_selecttwo = (ImageView) findViewById(R.id.iv_selecttwo);
        iv_selectthree = (ImageView) findViewById(R.id.iv_selectthree);
        iv_selectfour = (ImageView) findViewById(R.id.iv_selectfour);
        iv_selectfive = (ImageView) findViewById(R.id.iv_selectfive);

        ll_one.setOnClickListener(this);
        ll_two.setOnClickListener(this);
        ll_three.setOnClickListener(this);
        ll_four.setOnClickListener(this);
        ll_five.setOnClickListener(this);

        tv_selectone.setOnClickListener(this);
        tv_selecttwo.setOnClickListener(this);
        tv_selectthree.setOnClickListener(this);
        tv_selectfour.setOnClickListener(this);
        tv_selectfive.setOnClickListener(this);

        // Only values 0 to 4 show a check icon; any other value leaves all five icons as the
        // layout defines them.
        switch (music){
            case  0:
                iv_selectone.setVisibility(View.VISIBLE);
                break;
            case  1:
                iv_selecttwo.setVisibility(View.VISIBLE);
                break;
            case  2:
                iv_selectthree.setVisibility(View.VISIBLE);
                break;
            case  3:
                iv_selectfour.setVisibility(View.VISIBLE);
                break;
            case  4:
                iv_selectfive.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Rows preview a sound on the device, the text labels pick it
        switch (view.getId()){
            case R.id.ll_one:
                playmusic(0);
                break;
            case R.id.ll_two:
                playmusic(1);
                break;
            case R.id.ll_three:
                playmusic(2);
                break;
            case R.id.ll_four:
                playmusic(3);
                break;
            case R.id.ll_five:
                playmusic(4);
                break;
            case R.id.tv_selectone:
                select(0);
                break;
            case R.id.tv_selecttwo:
                select(1);
                break;
            case R.id.tv_selectthree:
                select(2);
                break;
            case R.id.tv_selectfour:
                select(3);
                break;
            case R.id.tv_selectfive:
                select(4);
                break;
        }
    }

    /**
     * Sends the command SendByteUtil builds for sound index i; the screen stays open, so several
     * rows can be previewed one after another before a label is picked.
     */
    private void playmusic(int i){
        GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getSetMusic(i), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    /**
     * Moves the check icon from the starting sound to index i, puts i under "type" on the
     * launching intent, returns it with RESULT_OK and closes, which leads to onDestroy sending the
     * 255 command. For example, opened with music 2, tapping the fourth label hides
     * iv_selectthree, shows iv_selectfour and returns type 3.
     */
    private void select(int i){
        switch (music){
            case  0:
                iv_selectone.setVisibility(View.INVISIBLE);
                break;
            case  1:
                iv_selecttwo.setVisibility(View.INVISIBLE);
                break;
            case  2:
                iv_selectthree.setVisibility(View.INVISIBLE);
                break;
            case  3:
                iv_selectfour.setVisibility(View.INVISIBLE);
                break;
            case  4:
                iv_selectfive.setVisibility(View.INVISIBLE);
                break;
        }
        switch (i){
            case  0:
                iv_selectone.setVisibility(View.VISIBLE);
                break;
            case  1:
                iv_selecttwo.setVisibility(View.VISIBLE);
                break;
            case  2:
                iv_selectthree.setVisibility(View.VISIBLE);
                break;
            case  3:
                iv_selectfour.setVisibility(View.VISIBLE);
                break;
            case  4:
                iv_selectfive.setVisibility(View.VISIBLE);
                break;
        }
        // Reusing the launching intent keeps its other extras, such as "device" and "music", in
        // the result alongside "type".
        Intent intent = getIntent();
        intent.putExtra("type", i);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Runs whenever the activity is destroyed, whether after select or any other close, and needs
     * mDevice set by onCreate.
     */
    @Override
    protected void onDestroy() {
        // 255 stops the preview playback
        GlobalManager.ma.mControlUtil.sendByte(SendByteUtil.getSetMusic(255), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
        super.onDestroy();
    }
}
