/*
 * Lists the time zones held in GlobalManager.ma.timeZoneList, highlights the current one, scrolls
 * to it shortly after start-up, and returns the tapped entry as a String under "type" with
 * RESULT_OK. The incoming int "type" chooses the mode. With 0, the shared
 * GlobalManager.ma.nowTimeZone is both the highlighted value and the one updated on a tap. Any
 * other value uses the "nowTimeZone" extra and leaves the shared field untouched.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.TimeZoneAdapter;

public class DialogTimeZone extends BaseActivity {

    private ListView lv_timezone;              //列表
    private TimeZoneAdapter mAdapter;
    private int type = 0;           //区分是哪一个修改
    private String nowTimeZone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getExtras().getInt("type");
        nowTimeZone = getIntent().getExtras().getString("nowTimeZone");
        init();
    }

    private void init() {
        lv_timezone = (ListView) findViewById(R.id.lv_timezone);

        lv_timezone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = getIntent();
                if (type == 0) {
                    GlobalManager.ma.nowTimeZone = GlobalManager.ma.timeZoneList.get(position);
                }
                // Reuses the "type" key for the result, replacing the incoming int with the zone
                // string. Because position indexes timeZoneList directly, the list order must
                // match what the adapter shows.
                intent.putExtra("type", GlobalManager.ma.timeZoneList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        if (type == 0) {
            mAdapter = new TimeZoneAdapter(DialogTimeZone.this, GlobalManager.ma.timeZoneList, GlobalManager.ma.nowTimeZone);
        } else {
            mAdapter = new TimeZoneAdapter(DialogTimeZone.this, GlobalManager.ma.timeZoneList, nowTimeZone);
        }
        lv_timezone.setAdapter(mAdapter);
        //刷新到当前选中项
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                for (int i = 0; i < GlobalManager.ma.timeZoneList.size(); i++) {
                    String strT = GlobalManager.ma.timeZoneList.get(i);
                    if (nowTimeZone.equals(strT)) {
                        lv_timezone.setSelectionFromTop(i, 0);
                    }
                }
            }
        };
        Message msg = new Message();
        // The scroll runs 300 ms later on this thread's looper, after onCreate has returned. It
        // matches against the "nowTimeZone" extra even in mode 0, and because the loop has no
        // break, the last equal entry wins.
        handler.sendMessageDelayed(msg, 300);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_time_zone;
    }

}
