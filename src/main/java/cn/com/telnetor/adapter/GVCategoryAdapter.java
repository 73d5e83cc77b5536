/*
 * Grid adapter listing the device models of one category; each cell shows the model's icon
 * resource and its name. The adapter holds the passed vector by reference, so changes to it appear
 * after notifyDataSetChanged. getCount calls size() directly, so the vector must not be null.
 */
package cn.com.telnetor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.DeviceType;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.Vector;

/**
 * 某一分类下可添加的设备型号：图标和型号名称
 */
public class GVCategoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	// viewholer数据
	final int mItemlayoutID = R.layout.item_gv_category;

	// 设备型号
	private Vector<DeviceType> mVector;

	/**
	 * Only the inflater is taken from the activity; no other reference to it is kept.
	 */
	public GVCategoryAdapter(Activity c, Vector<DeviceType> vector) {
		mInflater = LayoutInflater.from(c);
		this.mVector = vector;
	}

	@Override
	public int getCount() {
		return mVector.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (null == convertView) {
			convertView = mInflater.inflate(mItemlayoutID, null);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon); // 型号图标
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name); // 型号名称
			convertView.setTag(holder); // 将Holder存储到convertView中
		} else {
			holder = (ViewHolder) convertView.getTag(); // 从convertView中获取Holder
		}

		if (null != mVector) {
			DeviceType deviceType = mVector.get(position);
			// getIcon holds a resource id that is passed straight to setImageResource.
			holder.iv_icon.setImageResource(deviceType.getIcon());
			// 名称为空时按设备类型编码取型号名称
			String name = deviceType.getName();
			// A null name is handled the same as an empty one, so a DeviceType built with either
			// gets its label from the type code.
			if (name == null || name.equals("")) {
				name = TypeFormatUtil.getNameByType(deviceType.getType());
			}
			holder.tv_name.setText(name);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
	}
}
