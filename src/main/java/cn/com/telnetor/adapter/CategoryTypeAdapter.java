/*
 * Shows a selectable list of category names with one selected index. The selected row gets
 * common_bg, the rows directly below and above it get rounded backgrounds, and the rest are white.
 * Tapping a name selects it, redraws the list and sends the handler a Message whose what is the
 * new index. setSelectIndex moves the selection without messaging the handler.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.telnetor.R;

import java.util.Vector;

public class CategoryTypeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	// viewholer数据
	final int mItemlayoutID = R.layout.lv_categorytype;

	// 设备分类
	private Vector<String> mVector;

	// handler数据
	private Handler handler;

    /**
     * Starts at 0, so the first row is selected until a tap or setSelectIndex changes it.
     */
    private int selectIndex = 0;

	public CategoryTypeAdapter(Context c, Vector<String> vector, Handler handler) {
		mInflater = LayoutInflater.from(c);

		this.mVector = vector;

		this.handler = handler;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (null == convertView)

		{
			convertView = mInflater.inflate(mItemlayoutID, null);

			holder = new ViewHolder();

            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            // 分类名称

			convertView.setTag(holder); // 将Holder存储到convertView中

		} else {
			holder = (ViewHolder) convertView.getTag(); // 从convertView中获取Holder

		}

		if (null != mVector) // 获取该item对应的数据

		{
            // With selectIndex 2, row 2 gets common_bg, row 3 the last_bg_h drawable, row 1 the
            // first_bg_h drawable and the others white; every branch sets a background, so
            // recycled rows keep no stale one.
            if(selectIndex == position){
                holder.tv_name.setBackgroundResource(R.color.common_bg);
            }
            else if (selectIndex == position - 1)
            {
                holder.tv_name.setBackgroundResource(R.drawable.common_radius15_last_bg_h);
            }
            else if (selectIndex == position + 1){
                holder.tv_name.setBackgroundResource(R.drawable.common_radius15_first_bg_h);
            }
            else{
                holder.tv_name.setBackgroundResource(R.color.white_ff);
            }
			// 名称
			holder.tv_name.setText(mVector.get(position));

            holder.tv_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is updated before redrawing so the new backgrounds apply, and
                    // msg.what passes it to the handler's owner.
                    selectIndex = position;
                    notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = selectIndex;
                    handler.sendMessage(msg);
                }
            });
		}

		return convertView;
	}

    /**
     * Redraws only when the index actually changes and sends no handler message.
     */
    public void setSelectIndex(int i){
        if(i != selectIndex){
            selectIndex = i;
            notifyDataSetChanged();
        }
    }

	private class ViewHolder {
		TextView tv_name;
	}

}
