/*
 * Shows a list of phone area codes supplied by the caller and returns the one tapped. onCreate
 * reads the current code "nowArea" and the list "areaList", whose maps are read through their
 * "phone_code" key, before init builds the adapter and the click handling. After a short delay the
 * list scrolls to the current code.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.PhoneAreaAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DialogPhoneArea extends BaseActivity {

    private String nowArea = "";
    private TextView tv_title;
    private ListView lv_area;
    /**
     * Replaced in onCreate by the caller's list. The click listener and the scroll handler both
     * index into it by position.
     */
    private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
    private PhoneAreaAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nowArea = getIntent().getExtras().getString("nowArea");
        mapList = (List<Map<String, String>>) getIntent().getSerializableExtra("areaList");

        init();
    }


    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_time_zone;
    }


    private void init() {
        lv_area = (ListView) findViewById(R.id.lv_timezone);
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_title.setText(R.string.phone_area_title);

        lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = getIntent();
                // Returned under the same key "nowArea" it arrived with, holding the tapped item's
                // "phone_code" value.
                intent.putExtra("nowArea", mapList.get(position).get("phone_code"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mAdapter = new PhoneAreaAdapter(this, mapList, nowArea);
        lv_area.setAdapter(mAdapter);

        // scroll to the current area after a short delay so the list is laid out
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loop does not stop at a match, so if several items share the code, the last
                // one ends up at the top. nowArea must be non-null, because equals is called on
                // it.
                for (int i = 0; i < mapList.size(); i++) {
                    String phone_code_item = mapList.get(i).get("phone_code");
                    if (nowArea.equals(phone_code_item)) {
                        lv_area.setSelectionFromTop(i, 0);
                    }
                }
            }
        };
        mHandler.sendMessageDelayed(new Message(), 300);
    }

}
