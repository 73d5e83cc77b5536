/*
 * Category picker for adding a device, with a left list of category headings and a right list of
 * device types grouped under them. initData builds mVector of heading strings and mCategoryMap
 * from each heading to its DeviceType entries, then checks location permission; initView binds
 * both adapters to that data. The Handler given to CategoryTypeAdapter scrolls the right list to
 * the position in msg.what. Scrolling the right list moves the heading selection, and selectTime
 * keeps those two from fighting. A BLE rescan starts as the screen opens, and request codes 1002
 * and 1030 handle the permission and link-mode results.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.CategoryAdapter;
import cn.com.telnetor.adapter.CategoryTypeAdapter;
import cn.com.telnetor.entity.DeviceType;
import cn.com.telnetor.util.BleControlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CategoryActivity extends BaseComponentActivity implements View.OnClickListener {

    private Button btnBack;//返回
    private TextView tvTitle;
    private ListView lv_categorytype, lv_category;

    private Handler handler;

    private Vector<String> mVector;
    private Map<String, Vector<DeviceType>> mCategoryMap;

    private CategoryAdapter cAdapter;
    private CategoryTypeAdapter ctAdapter;

    /**
     * Time of the last heading-driven scroll; onScroll ignores events for 500 ms after it.
     */
    long selectTime = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();

        //一进来就刷新一次
        BleControlUtil.getInstance().reScanDevice();
    }

    private void initData() {

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Stamping selectTime before scrolling makes the scroll listener skip the events
                // this smooth scroll produces, so the tapped heading stays selected.
                selectTime = System.currentTimeMillis();
                lv_category.smoothScrollToPosition(msg.what);
            }

        };

        // mCategoryMap's keys are the heading strings stored in mVector, so a heading's place in
        // mVector sets its index; two headings with the same text would share one map entry.
        mCategoryMap = new HashMap<String, Vector<DeviceType>>();
        mVector = new Vector<String>();

        mVector.add(getString(R.string.cartegorytype1));
        Vector<DeviceType> cv = new Vector<DeviceType>();
        // Each entry takes an icon resource, an empty string, an int and a string code; the first
        // group mixes ints 0, 2, 3 and 4.
        cv.add(new DeviceType(R.mipmap.device_type1, "", 0, "1"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 0, "2"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 0, "5"));


        cv.add(new DeviceType(R.mipmap.device_type2, "", 2, "86"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 2, "87"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 2, "88"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 2, "89"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 2, "90"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 3, "91"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 4, "92"));


        cv.add(new DeviceType(R.mipmap.device_type2, "", 3, "123"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 4, "124"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 3, "139"));
        cv.add(new DeviceType(R.mipmap.device_type2, "", 4, "140"));

        // Keying with mVector.get(0) uses exactly the heading string just added.
        mCategoryMap.put(mVector.get(0), cv);

        mVector.add(getString(R.string.cartegorytype2));
        Vector<DeviceType> ctv2 = new Vector<DeviceType>();
        ctv2.add(new DeviceType(R.mipmap.device_type3, "", 2, "80"));

        mCategoryMap.put(mVector.get(1), ctv2);

        mVector.add(getString(R.string.cartegorytype3));
        Vector<DeviceType> ctv3 = new Vector<DeviceType>();
        ctv3.add(new DeviceType(R.mipmap.device_type4, "", 2, "81"));
        ctv3.add(new DeviceType(R.mipmap.device_type5, "", 2, "82"));

        mCategoryMap.put(mVector.get(2), ctv3);

        // Apps targeting below Android 10 check coarse location and newer targets check fine
        // location; if it is not granted, a dialog of type 14 opens under request code 1002.
        BleControlUtil.getInstance().checkPermissions(CategoryActivity.this);
        int permission;
        if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
            permission = ContextCompat.checkSelfPermission(CategoryActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            permission = ContextCompat.checkSelfPermission(CategoryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permission != PackageManager.PERMISSION_GRANTED) {//未授权  
            Intent i = new Intent(this, DialogExitApp.class);
            i.putExtra("type", 14);
            startActivityForResult(i, 1002);
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        // Marks the shared link mode as 0 (add mode) for the link screens opened later.
        GlobalManager.ma.linkDeviceAddOrUpdate = 0;//添加模式
        lv_categorytype = (ListView) findViewById(R.id.lv_categorytype);
        lv_category = (ListView) findViewById(R.id.lv_category);
        tvTitle.setText(R.string.adddevice);
        // Both adapters share mVector, so heading positions mean the same thing in both lists.
        ctAdapter = new CategoryTypeAdapter(this, mVector, handler);
        cAdapter = new CategoryAdapter(this, mVector, mCategoryMap);
        lv_categorytype.setAdapter(ctAdapter);
        lv_category.setAdapter(cAdapter);
        lv_category.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = lv_category.getChildAt(0);
                // Within 500 ms of a heading tap the listener does nothing, so the programmatic
                // scroll cannot change the selection.
                if (System.currentTimeMillis() - selectTime < 500l) {
                    return;
                }
                // At the very top, with the first row less than 20 px above the edge, the first
                // heading is selected.
                if (firstVisibleItem == 0 && firstView != null && firstView.getTop() > -20) {
                    ctAdapter.setSelectIndex(0);
                    return;
                } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    View bView = lv_category.getChildAt(lv_category.getChildCount() - 1);
                    if (bView != null && bView.getBottom() < lv_category.getHeight() + 20) {
                        ctAdapter.setSelectIndex(totalItemCount - 1);
                        return;
                    }
                } else {
                    // Otherwise the right list's first visible position is used directly as the
                    // heading index.
                    ctAdapter.setSelectIndex(firstVisibleItem);
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q) {
                    ContextCompat.checkSelfPermission(CategoryActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                } else {
                    ContextCompat.checkSelfPermission(CategoryActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case 1030:
                // For request 1030, RESULT_OK clears onlyBle and opens LinkStartActivity; any
                // other result sets onlyBle and opens LinkByBleActivity.
                if (resultCode == Activity.RESULT_OK) {
                    GlobalManager.ma.onlyBle = false;
                    startActivity(new Intent(CategoryActivity.this, LinkStartActivity.class));
                } else {
                    GlobalManager.ma.onlyBle = true;
                    startActivity(new Intent(CategoryActivity.this, LinkByBleActivity.class));
                }
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_category;
    }

}
