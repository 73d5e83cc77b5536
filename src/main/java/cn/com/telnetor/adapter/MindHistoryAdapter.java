/*
 * List adapter for the trigger records of panel configurations. Each row turns a MindHistory into
 * text through string resources: the time, the sensor name or id, the value type name with the
 * value and unit, the triggered device name or id followed by the switches decoded from a bit
 * mask, and the duration. Null fields show as blank text. A number that cannot be parsed leaves
 * its part blank instead of failing the row.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.MindHistory;
import cn.com.telnetor.util.TimeUtil;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.Vector;

/**
 * 面板配置触发记录：时间、传感器及触发值、被启动的设备及开关、持续时间
 */
public class MindHistoryAdapter extends BaseAdapter {
    final int mItemlayoutID = R.layout.item_mind_history;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so records the caller adds later appear after notifyDataSetChanged.
     */
    private Vector<MindHistory> mVector;

    public MindHistoryAdapter(Context c, Vector<MindHistory> vector) {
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
        if (convertView == null) {
            convertView = mInflater.inflate(mItemlayoutID, null);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_sensor = (TextView) convertView.findViewById(R.id.tv_sensor);
            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            holder.tv_device = (TextView) convertView.findViewById(R.id.tv_device);
            holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            MindHistory history = mVector.get(position);
            holder.tv_time.setText(nvl(history.getTime()));

            // 设备不在列表中时显示设备id
            String sensorName = history.getSensorName() != null ? history.getSensorName() : nvl(history.getSensorDeviceId());
            // nvl turns a missing id into an empty string, so the format argument never prints as
            // the word null.
            holder.tv_sensor.setText(mContext.getString(R.string.item_mind_history_sensor, sensorName));

            // Both lookups use the same sensorValueType key. Their results go through nvl in case
            // either has no match.
            String typeName = TypeFormatUtil.getTypeByKey(history.getSensorValueType());
            String unit = TypeFormatUtil.getUnitByKey(history.getSensorValueType());
            holder.tv_value.setText(mContext.getString(R.string.item_mind_history_value,
                    nvl(typeName), nvl(history.getSensorValue()), nvl(unit)));

            // 触发开关：每一位对应一个开关 k1..k4
            StringBuilder ks = new StringBuilder();
            try {
                // triggerSwitch is a decimal bit mask read low bit first. For example, "5" is
                // binary 0101 and gives " K1 K3". Only the low four bits are tested, so higher
                // bits are ignored.
                int k = Integer.parseInt(history.getTriggerSwitch());
                for (int i = 0; i < 4; i++) {
                    if ((k & (1 << i)) != 0) {
                        ks.append(" K").append(i + 1);
                    }
                }
            } catch (Exception e) {
            }
            // If the mask was null or not a number, ks stays empty and the name stands alone. For
            // example, name Pump with mask 3 gives "Pump K1 K2".
            String deviceName = history.getDeviceName() != null ? history.getDeviceName() : nvl(history.getTriggerDeviceId());
            holder.tv_device.setText(mContext.getString(R.string.item_mind_history_device, deviceName + ks));

            String duration = "";
            try {
                // The duration is in seconds. If TimeUtil returns an empty string, the plain
                // seconds resource is used instead. A null or non-numeric duration leaves the text
                // empty.
                int seconds = Integer.parseInt(history.getTriggerDuration());
                duration = TimeUtil.getOptShowTime(seconds, mContext);
                if (duration.equals("")) {
                    duration = mContext.getString(R.string.item_mind_history_seconds, seconds);
                }
            } catch (Exception e) {
            }
            holder.tv_duration.setText(mContext.getString(R.string.item_mind_history_duration, duration));
        }
        return convertView;
    }

    /**
     * Maps null to an empty string so that format arguments show as blank text and not as null.
     */
    private String nvl(String s) {
        return s == null ? "" : s;
    }

    private class ViewHolder {
        TextView tv_time;
        TextView tv_sensor;
        TextView tv_value;
        TextView tv_device;
        TextView tv_duration;
    }
}
