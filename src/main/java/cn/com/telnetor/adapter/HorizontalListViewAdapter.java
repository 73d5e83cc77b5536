/*
 * Horizontal list adapter of colour swatches backed by a list of ARGB ints. setSelectIndex and
 * setIsEnabled only change fields, so the caller must refresh the list before a change shows. Each
 * row paints its swatch, frames the selected position and, while disabled, shows a delete mark on
 * every row.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;

import java.util.List;

/**
 * 颜色块横向列表(收藏色、常用色)：选中项加边框，删除模式(isEnabled=false)显示删除标记
 */
public class HorizontalListViewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Packed ARGB colour values, passed unchanged to setBackgroundColor.
     */
    private List<Integer> mList;
    /**
     * -1 matches no position, so no swatch is framed.
     */
    private int selectIndex = -1;
    /**
     * true is normal mode; false is delete mode, in which every row shows the delete mark.
     */
    private boolean isEnabled = true;

    public HorizontalListViewAdapter(Context context, List<Integer> list) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    public void setSelectIndex(int i) {
        selectIndex = i;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_color, null);
            holder = new ViewHolder();
            holder.ll_color_bg = (LinearLayout) convertView.findViewById(R.id.ll_color_bg);
            holder.iv_color = (ImageView) convertView.findViewById(R.id.iv_color);
            holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // For example, 0xFFFF0000 paints the swatch opaque red.
        holder.iv_color.setBackgroundColor(mList.get(position));
        // The selected row's outer layout gets the accent colour around the inner swatch, which
        // forms the frame. Every other row gets a transparent background.
        if (position == selectIndex) {
            holder.ll_color_bg.setBackgroundResource(R.color.all_value);
        } else {
            holder.ll_color_bg.setBackgroundResource(R.color.transparent_background);
        }
        // Visibility is set on every bind, so recycled rows follow the current mode.
        holder.tv_delete.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private class ViewHolder {
        LinearLayout ll_color_bg;
        ImageView iv_color;
        TextView tv_delete;
    }
}
