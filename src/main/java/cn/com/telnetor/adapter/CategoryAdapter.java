/*
 * Shows device categories as a list in which each row holds a category name and a grid of that
 * category's device types, looked up by name in the category map. Tapping a grid cell stores the
 * chosen type, its sdk type and linkOrAdd = 0 in GlobalManager.ma. It then opens a screen chosen
 * by sdk type: LinkByBleActivity for CategoryBle, DialogExitApp for a result for
 * CategoryBleAndWifi, and LinkBeforeActivity otherwise. Each grid is given a fixed height and
 * blocks move gestures, so it shows all its items inside the outer list.
 */
package cn.com.telnetor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.activity.DialogExitApp;
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.activity.LinkBeforeActivity;
import cn.com.telnetor.activity.LinkByBleActivity;
import cn.com.telnetor.entity.DeviceType;
import cn.com.telnetor.util.DensityUtil;

import java.util.Map;
import java.util.Vector;

public class CategoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

    // 设备分类数据
    private Vector<String> mVector;

    /**
     * Every name in mVector needs an entry here, because getView uses the looked-up vector's size.
     */
    private Map<String, Vector<DeviceType>> mCategoryMap;

    // viewholer数据
	final int mItemlayoutID = R.layout.lv_category;

    private Activity context;

	/**
	 * Takes an Activity rather than a Context because startActivityForResult is needed.
	 */
	public CategoryAdapter(Activity c, Vector<String> vector, Map<String, Vector<DeviceType>> mCategoryMap) {
		mInflater = LayoutInflater.from(c);

        this.mCategoryMap = mCategoryMap;

        this.mVector = vector;

        context = c;
	}

	@Override
	public int getCount() {
		return  mVector.size();
	}

	@Override
	public Object getItem(int position) {
		return mVector.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (null == convertView)

		{
			convertView = mInflater.inflate(mItemlayoutID, null);

			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name); // 分类名称

            holder.gv_category = (GridView) convertView.findViewById(R.id.gv_category); // 设备列表

			convertView.setTag(holder); // 将Holder存储到convertView中

		} else {
			holder = (ViewHolder) convertView.getTag(); // 从convertView中获取Holder

		}

		if (null != mVector) // 获取该item对应的数据

		{
            // 设备类型名称
            holder.tv_name.setText(mVector.get(position));

            // 该类型下的设备列表
            Vector<DeviceType> mDeviceVector= mCategoryMap.get(mVector.get(position));

            // A fresh grid adapter is built on every bind, so a recycled row always shows its
            // current category.
            GVCategoryAdapter mGVCategoryAdapter = new GVCategoryAdapter(context,
                    mDeviceVector);
            holder.gv_category.setAdapter(mGVCategoryAdapter);

            holder.gv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position0, long id) {

                    // position is the outer category row and position0 the grid cell; for example,
                    // row 1, cell 2 reads mCategoryMap.get(mVector.get(1)).get(2).
                    int mSdkType = mCategoryMap.get(mVector.get(position)).get(position0).getSdkType();

                    // LinkBeforeActivity is the default target; sdk types 3 and 4 replace it, and
                    // the two checks cannot both match.
                    Intent intent = new Intent(context, LinkBeforeActivity.class);
                    if( mSdkType == CategoryBle )
                    {
                        intent = new Intent(context, LinkByBleActivity.class);
                    }
                    if( mSdkType == CategoryBleAndWifi ){
                        intent = new Intent(context, DialogExitApp.class);
                    }

                    GlobalManager.ma.linkDeviceLight = mCategoryMap.get(mVector.get(position)).get(position0).getType();

                    GlobalManager.ma.linkDeviceType = mSdkType;

                    GlobalManager.ma.linkOrAdd = 0 ;

                    // The combined BLE and Wi-Fi case opens DialogExitApp with extra type 13 and
                    // request code 1030, so the hosting activity's onActivityResult receives the
                    // outcome.
                    if( mSdkType == CategoryBleAndWifi )
                    {
                        intent.putExtra("type", 13);
                        context.startActivityForResult(intent, 1030);
                    }
                    else
                    {
                        context.startActivity(intent);
                    }
                }
            });
            ViewGroup.LayoutParams param = holder.gv_category.getLayoutParams();
            // Height is 68 dp per device type, converted to pixels; 3 types give dip2px(context,
            // 204).
            param.height = DensityUtil.dip2px(context, 68 * mDeviceVector.size());
            holder.gv_category.setLayoutParams(param);

            // Consuming ACTION_MOVE stops the grid from scrolling, while down and up events still
            // pass through, so cell clicks keep working.
            holder.gv_category.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true; //禁止GridView滚动
                    }
                    return false;
                }
            });
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tv_name;

        GridView gv_category;
	}

	/**
	 * Sdk type values compared with DeviceType.getSdkType; only CategoryBle and CategoryBleAndWifi
	 * change the target screen.
	 */
	public static final int CategoryOne = 0;

	public static final int CategoryOne2 = 1;

    public static final int CategoryLe = 2;

    public static final int CategoryBle = 3;

    public static final int CategoryBleAndWifi = 4;

}
