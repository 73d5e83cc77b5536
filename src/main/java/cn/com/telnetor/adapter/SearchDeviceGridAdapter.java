/*
 * Shows Bluetooth devices found by a scan in a grid, one cell per Device from the wandersnail BLE
 * library. Each cell shows the MAC address with colons turned into dashes and the advertised name.
 * A status text tells whether that address already appears in the stored device list
 * GlobalManager.ma.mDeviceVector. A type icon is chosen by looking up the product id decoded from
 * the name in GlobalManager's deviceShowType sets. setList replaces the backing list and redraws
 * the grid.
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
import cn.wandersnail.ble.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchDeviceGridAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The empty list here is replaced by the constructor's argument, so getCount and getView
     * always read the list the caller passed in.
     */
    private List<Device> mVector = new ArrayList<Device>();
    private LayoutInflater mlayoutInflater;

    public SearchDeviceGridAdapter(Context mContext, List<Device> vector) {
        this.mContext = mContext;
        mlayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVector = vector;
    }

    /**
     * Keeps the caller's list reference and then asks the grid to rebind every visible cell.
     */
    public void setList(List<Device> vector) {
        this.mVector = vector;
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
        ViewHolder viewholder = null;
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = mlayoutInflater.inflate(R.layout.gv_alldevice, null);
            viewholder.ll_bg = (LinearLayout) convertView.findViewById(R.id.ll_bg);
            viewholder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
            viewholder.iv_state = (ImageView) convertView.findViewById(R.id.iv_state);
            viewholder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewholder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            viewholder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
            viewholder.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            final Device device = mVector.get(position);
            // Background, dot and text colors are set on every bind because the cell may be a
            // recycled view that showed another device.
            viewholder.ll_bg.setBackgroundResource(R.drawable.common_radius15_all_bg);
            viewholder.iv_state.setImageResource(R.drawable.common_green_point_wh36);
            viewholder.tv_name.setTextColor(mContext.getResources().getColor(R.color.all_text));
            viewholder.tv_state.setTextColor(mContext.getResources().getColor(R.color.all_value));
            viewholder.tv_type.setTextColor(mContext.getResources().getColor(R.color.all_text));
            viewholder.tvDesc.setTextColor(mContext.getResources().getColor(R.color.all_text));
            // Removes the "yg-smart" prefix from the advertised name, leaving the part parsed
            // further down.
            String pid = device.getName().replace("yg-smart", "");
            // The dashed form is the same string compared against stored device ids in the loop
            // below.
            viewholder.tv_name.setText(device.getAddress().replace(":", "-"));
            // Cleared on each bind so a recycled cell shows no leftover description.
            viewholder.tvDesc.setText("");
            boolean isAdd = false;
            // Walks every stored device and sets isAdd when any stored id equals this device's
            // dashed address. For example, address 11:22:33:44:55:66 matches a stored id
            // 11-22-33-44-55-66.
            for (Iterator<DbManager.Device> iterator = GlobalManager.ma.mDeviceVector.iterator(); iterator.hasNext(); ) {
                DbManager.Device bDevice = iterator.next();
                if (bDevice.mParams[DbManager.Device.mDeviceId].equals(device.getAddress().replace(":", "-"))) {
                    isAdd = true;

                }
            }
            // A device not yet stored gets the highlighted "new device" label. A stored one gets
            // the regular text color and the "already added" label.
            if (!isAdd) {
                viewholder.tv_state.setTextColor(mContext.getColor(R.color.slider_s));
                viewholder.tv_state.setText(R.string.found_new_device);
            } else {
                viewholder.tv_state.setTextColor(mContext.getColor(R.color.all_text));
                viewholder.tv_state.setText(R.string.added_re_added);
            }
            // the part of the name after the prefix is a hex product id
            pid = "" + Integer.parseInt(pid, 16);
            viewholder.tv_type.setText(device.getName());
            // The sets are checked in order and the first one containing the id picks the icon.
            // Sets 2, 3 and 4 all map to the same type2 image.
            if (GlobalManager.deviceShowType1.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type1);

            } else if (GlobalManager.deviceShowType2.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type2);

            } else if (GlobalManager.deviceShowType3.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type2);

            } else if (GlobalManager.deviceShowType4.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type2);

            } else if (GlobalManager.deviceShowType5.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type3);

            } else if (GlobalManager.deviceShowType6.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type4);

            } else if (GlobalManager.deviceShowType7.contains(pid)) {
                viewholder.iv_type.setImageResource(R.mipmap.device_type5);

            }
        }
        return convertView;
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag.
     */
    private class ViewHolder {
        ImageView iv_type, iv_state;
        TextView tv_name, tv_type, tv_state, tvDesc;
        LinearLayout ll_bg;
    }


}
