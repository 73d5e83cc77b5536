/*
 * List adapter for watering records. Each row shows a WaterHistory's time, switch id and status
 * exactly as stored, taken from the vector by position. Only the status colour depends on the
 * value.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.WaterHistory;

import java.util.Vector;

/**
 * 浇水记录：时间、开关、状态(ON为绿色)
 */
public class WaterHistoryAdapter extends BaseAdapter {
    /**
     * Layout inflated only when no recycled row is available.
     */
    final int mItemlayoutID = R.layout.item_water_history;
    private Context mContext;
    private LayoutInflater mInflater;
    private Vector<WaterHistory> mVector;

    public WaterHistoryAdapter(Context c, Vector<WaterHistory> vector) {
        mInflater = LayoutInflater.from(c);
        mVector = vector;
        mContext = c;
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
        ViewHolder holder;
        // New rows cache their three TextViews in a holder. Recycled rows read it back from the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(mItemlayoutID, null);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_switch = (TextView) convertView.findViewById(R.id.tv_switch);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            WaterHistory history = mVector.get(position);
            holder.tv_time.setText(history.getTime());
            holder.tv_switch.setText(history.getSwitchId());
            // Status text is shown as stored, for example ON or OFF.
            holder.tv_status.setText(history.getStatus());
            // The check ignores case, so "on" also gets the accent colour. A null status or any
            // other text gets the normal text colour. Both branches set the colour, so recycled
            // rows never keep a stale one.
            if ("ON".equalsIgnoreCase(history.getStatus())) {
                holder.tv_status.setTextColor(mContext.getResources().getColor(R.color.all_value));
            } else {
                holder.tv_status.setTextColor(mContext.getResources().getColor(R.color.all_text));
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tv_time;
        TextView tv_switch;
        TextView tv_status;
    }
}
