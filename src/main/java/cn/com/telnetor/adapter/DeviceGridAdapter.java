/*
 * Binds a vector of DbManager.Device records to grid cells inflated from gv_alldevice, caching
 * child views in a holder kept as the view's tag. Each bind first rewrites the device's state from
 * GlobalManager's linkMap. It then styles the cell as online or offline, builds the cell's title
 * from the type code and the device class, and picks an icon from the deviceShowType sets. The
 * Device objects are edited in place, and the vector is the caller's own, not a copy.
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
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.Vector;

/**
 * Grid adapter showing one cell per device, with online or offline styling, a name built from type
 * and link, and an icon chosen by the device type code in mParams[mDeviceType].
 */
public class DeviceGridAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mlayoutInflater;
    /**
     * Replaced by the constructor argument, so the grid reads the caller's vector directly.
     */
    private Vector<DbManager.Device> mVector = new Vector<>();

    public DeviceGridAdapter(Context context, Vector<DbManager.Device> vector) {
        this.mContext = context;
        this.mlayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position serves as the id, so ids follow grid slots rather than devices.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated only when no recycled view is offered, and later binds recover the holder
            // from the tag.
            convertView = mlayoutInflater.inflate(R.layout.gv_alldevice, null);
            viewHolder.ll_bg = (LinearLayout) convertView
                    .findViewById(R.id.ll_bg);
            viewHolder.iv_type = (ImageView) convertView
                    .findViewById(R.id.iv_type);
            viewHolder.iv_state = (ImageView) convertView
                    .findViewById(R.id.iv_state);

            viewHolder.tv_name = (TextView) convertView
                    .findViewById(R.id.tv_name);
            viewHolder.tv_type = (TextView) convertView
                    .findViewById(R.id.tv_type);
            viewHolder.tv_state = (TextView) convertView
                    .findViewById(R.id.tv_state);
            viewHolder.tvDesc = (TextView) convertView
                    .findViewById(R.id.tvDesc);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            DbManager.Device device = mVector.get(position);

            // Same link-state rule as the list adapter. mParams[mDeviceState] is rewritten from linkMap on
            // every bind, giving "0" only when the map holds 1, and "1" otherwise, including when
            // the key is missing.
            if (GlobalManager.ma.linkMap.containsKey(device.mParams[DbManager.Device.mDeviceId])) {
                int link = GlobalManager.ma.linkMap.get(device.mParams[DbManager.Device.mDeviceId]);
                if (link == 1)
                {
                    device.mParams[DbManager.Device.mDeviceState] = "0";
                } else {
                    device.mParams[DbManager.Device.mDeviceState] = "1";
                }
            } else {
                device.mParams[DbManager.Device.mDeviceState] = "1";
            }

            // Only the exact string "1" gets offline styling. Because the block above writes only
            // "0" or "1", every other case is online. Background, dot, text colours and state text
            // all switch together, so a recycled cell never mixes the two looks.
            if (device.mParams[DbManager.Device.mDeviceState].equals("1")) {
                viewHolder.ll_bg.setBackgroundResource(R.drawable.common_radius15_all_bg);
                viewHolder.iv_state.setImageResource(R.drawable.common_red_point);
                viewHolder.tv_name.setTextColor(mContext.getResources().getColor(R.color.all_text));

                viewHolder.tv_state.setTextColor(mContext.getResources().getColor(R.color.all_value));
                viewHolder.tv_type.setTextColor(mContext.getResources().getColor(R.color.all_text));
                viewHolder.tvDesc.setTextColor(mContext.getResources().getColor(R.color.all_text));
                viewHolder.tv_state.setText(R.string.device_offline);

            } else {
                viewHolder.ll_bg.setBackgroundResource(R.drawable.common_radius15_online_bg);
                viewHolder.iv_state.setImageResource(R.drawable.common_white_point);
                viewHolder.tv_name.setTextColor(mContext.getResources().getColor(R.color.white_ff));
                viewHolder.tv_state.setTextColor(mContext.getResources().getColor(R.color.white_ff));
                viewHolder.tv_type.setTextColor(mContext.getResources().getColor(R.color.white_ff));
                viewHolder.tvDesc.setTextColor(mContext.getResources().getColor(R.color.white_ff));
                viewHolder.tv_state.setText(R.string.device_online);
            }
            // tv_type carries the device's own name, while tv_name below gets the type-based
            // title.
            viewHolder.tv_type.setText(device.mParams[DbManager.Device.mDeviceName]);
            // tvDesc is cleared on every bind, so recycled cells show no leftover description.
            viewHolder.tvDesc.setText("");

            String prefix = "";
            // Type codes "92", "124" and "140" get an "EE " prefix inside the brackets, and all
            // others get none.
            if (device.mParams[DbManager.Device.mDeviceType].equals("92")||device.mParams[DbManager.Device.mDeviceType].equals("124")||device.mParams[DbManager.Device.mDeviceType].equals("140")){
                prefix = "EE ";
            }

            // The class text is upper-cased and only "WIFI" is rewritten. For example, class
            // "wifi" with type "124" gives the type's name followed by " (EE Wi-Fi)", and class
            // "ble" with any other type gives " (BLE)".
            String link = device.mParams[DbManager.Device.mDeviceClass].toUpperCase();
            if (link.equals("WIFI")){
                link = "Wi-Fi";
            }
            // The text before the brackets is whatever TypeFormatUtil returns for the raw type
            // code.
            viewHolder.tv_name.setText(
                           TypeFormatUtil.getNameLimitByType(device.mParams[DbManager.Device.mDeviceType]) + " (" + prefix + link + ")");

            // Checked in the same order as the list adapter, so the first matching set wins, and
            // sets 2, 3 and 4 share the device_type2 icon. A code in none of the sets leaves the
            // icon the view already had.
            if (GlobalManager.deviceShowType1.contains(device.mParams[DbManager.Device.mDeviceType])) {

                viewHolder.iv_type.setImageResource(R.mipmap.device_type1);

            } else if (GlobalManager.deviceShowType2.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type2);
            } else if (GlobalManager.deviceShowType3.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type2);
            } else if (GlobalManager.deviceShowType4.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type2);
            } else if (GlobalManager.deviceShowType5.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type3);
            } else if (GlobalManager.deviceShowType6.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type4);
            } else if (GlobalManager.deviceShowType7.contains(device.mParams[DbManager.Device.mDeviceType])) {
                viewHolder.iv_type.setImageResource(R.mipmap.device_type5);
            }
        }
        return convertView;
    }

    /**
     * Holds the cell's child views so that a recycled cell skips the lookups.
     */
    private class ViewHolder {
        LinearLayout ll_bg;
        ImageView iv_type, iv_state;
        TextView tv_type, tv_name, tv_state, tvDesc;
    }
}
