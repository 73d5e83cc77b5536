/*
 * Shows an animated device-light hint before device linking, and moves on to LinkStartActivity
 * once the user confirms. init picks a two-frame image pair from GlobalManager.ma.linkDeviceLight
 * and starts a Timer whose task posts a message every 500 ms to timeHandler, which swaps the
 * frames on the main thread; onDestroy cancels the timer. It also checks location permission and
 * opens a DialogExitApp prompt (request 1002) when the permission is missing, closing itself if
 * the permission is still absent when the prompt returns. The next button opens another
 * DialogExitApp (request 1001), and only RESULT_OK from it launches LinkStartActivity.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.telnetor.R;

import java.util.Timer;
import java.util.TimerTask;

public class LinkBeforeActivity  extends BaseActivity implements View.OnClickListener {

    /** 标题 **/
    private TextView tvTitle;
    /** 返回按钮 **/
    private Button btnBack;
    /** 下一步 **/
    private Button btn_next;

    private ImageView iv_light;
    /**
     * Frame pair in use. The initial empty array is replaced in init by one of the pairs below,
     * and each pair must hold exactly two frames because lightIndex is taken modulo 2.
     */
    private int userImages[] = new int[2] ;
    private int yg01Images[] = {R.mipmap.yg01_light1, R.mipmap.yg01_light2};
    private int yg02Images[] = {R.mipmap.yg02_light1, R.mipmap.yg02_light2};
    private int yg56Images[] = {R.mipmap.yg56_light1, R.mipmap.yg56_light2};
    private int yg57Images[] = {R.mipmap.yg57_light1, R.mipmap.yg57_light2};
    private int yg58Images[] = {R.mipmap.yg58_light1, R.mipmap.yg58_light2};
    private int yg5aImages[] = {R.mipmap.yg5a_light1, R.mipmap.yg5a_light2};
    private int yg59Images[] = {R.mipmap.yg59_light1, R.mipmap.yg59_light2};
    private int otherImages[] = {R.mipmap.yg_other_light1, R.mipmap.yg_other_light2};
    private Timer timer = null;
    /**
     * Index of the frame shown, always 0 or 1 after the first tick.
     */
    private int lightIndex = 0;
    /**
     * Created with no Looper argument while the activity is constructed, so messages posted from
     * the Timer thread are handled on that thread, where ImageView updates are allowed.
     */
    Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //灯光开始闪烁
                    lightIndex ++;
                    // Keeps the index at 0 or 1: from 1, adding 1 gives 2, which wraps to 0, so
                    // frames alternate 1, 0, 1 on successive ticks.
                    lightIndex %= 2;
                    //灯的动画
                    iv_light.setImageResource(userImages[lightIndex]);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_linkbefore;
    }

    /** 初始化界面控件 **/
    private void init() {

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        tvTitle.setText(R.string.adddevice);

        // Codes not matched below fall back to otherImages; "2" and "5" share one pair, and "90",
        // "91" and "92" share another. equals is called on linkDeviceLight, so it must be non-null
        // here.
        iv_light = (ImageView) findViewById(R.id.iv_light);
        //脉动图片
        if (GlobalManager.ma.linkDeviceLight.equals("89"))
            userImages = yg59Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("1"))
            userImages = yg01Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("2") || GlobalManager.ma.linkDeviceLight.equals("5"))
            userImages = yg02Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("86"))
            userImages = yg56Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("87"))
            userImages = yg57Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("88"))
            userImages = yg58Images;
        else if (GlobalManager.ma.linkDeviceLight.equals("90"))
            userImages = yg5aImages;
        else if (GlobalManager.ma.linkDeviceLight.equals("91"))
            userImages = yg5aImages;
        else if (GlobalManager.ma.linkDeviceLight.equals("92"))
            userImages = yg5aImages;
        else
            userImages = otherImages;
        // Shows the first frame at once, since the first timer tick only comes 500 ms later.
        iv_light.setImageResource(userImages[0]);

        //动态判断是否有定位权限
        int permission = getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q ? ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                : ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Apps targeting Android 10 (Q) or higher check fine location, and older targets check
        // coarse location. When it is missing, the prompt opens but init carries on, so the
        // animation still starts behind it.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(LinkBeforeActivity.this, DialogExitApp.class);
            intent.putExtra("type", 144);
            startActivityForResult(intent, 1002);
        }
        if (timer == null) {
            timer = new Timer();
        }
        // Fires after 500 ms and then every 500 ms on the Timer's own thread; it only posts a
        // message, because views must not be touched from that thread.
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                timeHandler.sendMessage(message);
            }
        }, 500, 500);
    }
    @Override
    protected void onDestroy() {
        // init always creates the timer, so it is non-null here; cancelling it stops further ticks
        // once the activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btnBack:// 返回按钮点击事件
                finish();
                break;
            case R.id.btn_next:// 下一步
                // Confirmation dialog of type 10; its answer comes back in onActivityResult as
                // request 1001.
                intent = new Intent(LinkBeforeActivity.this, DialogExitApp.class);
                intent.putExtra("type", 10);
                startActivityForResult(intent, 1001);
                break;
            default:
                break;
        }
    }

    private void mayRequestLocation() {
        // Android 6.0开始的动态权限，这里进行版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 包名：android.permission-group.LOCATION组
            // 定位权限 ACCESS_COARSE_LOCATION、ACCESS_FINE_LOCATION
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 300);
        }
    }

    // 6.0权限监听
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 300, the one mayRequestLocation uses, is handled here; other codes go to the
        // superclass.
        if (requestCode == 300) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults != null && grantResults.length > 0) {
                int result = grantResults[0];
                // 点击拒绝
            } else {
                // 什么都没有获取到
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = null;
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    intent = new Intent(LinkBeforeActivity.this, LinkStartActivity.class);
                    startActivity(intent);
                }
                break;
            // The prompt's own result code is ignored. Permission is checked again with the same
            // target-dependent rule, and the screen closes if it is still not granted.
            case 1002:
                //动态判断是否有定位权限
                int permission2 = getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q ? ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        : ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permission2 != PackageManager.PERMISSION_GRANTED) {
                    this.finish();
                }
                break;
            default:
                break;
        }
    }
}
