/*
 * Lists time zone strings with an icon marking the selected one. Each row's label pairs the zone
 * with the entry at the same index in GlobalManager.ma.timeZoneStrList, so that list has to line
 * up with this adapter's list index by index. setSelectTimeZone changes the marked zone and asks
 * the list to rebind its rows.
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
import cn.com.telnetor.activity.GlobalManager;

import java.util.List;

public class TimeZoneAdapter extends BaseAdapter {

    final int mItemlayoutID = R.layout.lv_timezone;
    private LayoutInflater mInflater;
    private List<String> mVector;
    private String selectTimeZone;

    public TimeZoneAdapter(Context context, List<String> vector, String selectTimeZone) {
        mInflater = LayoutInflater.from(context);
        this.mVector = vector;
        this.selectTimeZone = selectTimeZone;
    }

    public void setSelectTimeZone(String selectTimeZone) {
        this.selectTimeZone = selectTimeZone;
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
        // Reuses a recycled row's cached child views from its tag, and inflates and caches them
        // only for a new row.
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
            String timeZone = mVector.get(position);
            // Position 3 shows mVector's third-index entry followed by timeZoneStrList's entry at
            // index 3 in parentheses. A shorter timeZoneStrList makes get throw
            // IndexOutOfBoundsException.
            viewholder.tv_timezone.setText(timeZone + "(" + GlobalManager.ma.timeZoneStrList.get(position) + ")");
            // Exact string match against the selected zone. Both branches set an image, so a
            // recycled row does not keep an old mark.
            if (timeZone.equals(selectTimeZone)) {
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
