/*
 * Feeds a list of area entries, each a map with "name" and "phone_code" keys, to a list view,
 * showing each row as the code followed by the name in parentheses. The row whose code equals the
 * stored selected code shows a selected icon, and every other row shows an unselected one.
 * setSelectArea swaps that code and asks the list to rebind its rows, so the marker moves without
 * rebuilding the list.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;

import java.util.List;
import java.util.Map;

public class PhoneAreaAdapter extends BaseAdapter {

    /**
     * Row layout with a text view and a select icon, the same layout TimeZoneAdapter uses.
     */
    final int mItemlayoutID = R.layout.lv_timezone;
    private LayoutInflater mInflater;
    private List<Map<String, String>> mVector;
    private String selectArea;

    public PhoneAreaAdapter(Context context, List<Map<String, String>> vector, String selectArea) {
        mInflater = LayoutInflater.from(context);
        this.mVector = vector;
        this.selectArea = selectArea;
    }
    public void setSelectArea(String selectArea) {
        this.selectArea = selectArea;
        notifyDataSetChanged();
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
        // A fresh row is inflated once and its child views are cached in a ViewHolder kept as the
        // view's tag, so later binds of a recycled row skip the findViewById lookups.
        ViewHolder viewholder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemlayoutID, null);
            viewholder = new ViewHolder();
            viewholder.tv_timezone = (TextView) convertView.findViewById(R.id.tv_timezone);
            viewholder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(viewholder);

        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            String name = mVector.get(position).get("name");
            String code = mVector.get(position).get("phone_code");
            viewholder.tv_timezone.setText(code + "(" + name + ")");
            // Compares against the code, not the name: with selectArea "86", only the row whose
            // phone_code is "86" gets the selected image. Both branches set an image, so a
            // recycled row never keeps the mark from the row it showed before.
            if (code.equals(selectArea)) {
                viewholder.iv_select.setImageResource(R.drawable.linkwifi_selected);
            } else {
                viewholder.iv_select.setImageResource(R.drawable.linkwifi_unselected);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tv_timezone;
        ImageView iv_select;
    }
}
