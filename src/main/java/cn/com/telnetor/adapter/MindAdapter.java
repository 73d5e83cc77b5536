/*
 * Shows a list of linkage rules, each pairing a sensor device and a condition with a trigger
 * device and the switches it drives. getView fills one row per DeviceMind: the sensor category
 * picked from its value type, the names, images and condition text, and four switch blocks shown
 * or hidden from the bits of the trigger switch value.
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
import cn.com.telnetor.entity.DeviceMind;

import java.util.Vector;

public class MindAdapter extends BaseAdapter {
    final int mItemlayoutID = R.layout.lv_mind;
    private Context mContext;
    private LayoutInflater mInflater;
    private Vector<DeviceMind> mVector;

    public MindAdapter(Context c, Vector<DeviceMind> itemvector) {
        mInflater = LayoutInflater.from(c);
        mVector = itemvector;
        mContext = c;
    }

    public int getCount() {
        return mVector.size();
    }

    public Object getItem(int position) {
        return mVector.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // New rows are inflated and their children cached; recycled rows reuse the holder from
            // the tag.
            convertView = mInflater.inflate(mItemlayoutID, null);
            holder = new ViewHolder();

            holder.iv_sensor_image = (ImageView) convertView.findViewById(R.id.iv_sensor_image);
            holder.iv_device_image = (ImageView) convertView.findViewById(R.id.iv_device_image);
            holder.iv_sensor_condition=(ImageView)convertView.findViewById(R.id.iv_sensor_condition);


            holder.tv_sensor_name = (TextView) convertView.findViewById(R.id.tv_sensor_name);
            holder.tv_sensor_type = (TextView) convertView.findViewById(R.id.tv_sensor_type);
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.tv_device_type = (TextView) convertView.findViewById(R.id.tv_device_type);
            holder.tv_sensor_condition=(TextView) convertView.findViewById(R.id.tv_sensor_condition);
            holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);

            holder.ll_k1=(LinearLayout) convertView.findViewById(R.id.ll_k1);
            holder.ll_k2=(LinearLayout) convertView.findViewById(R.id.ll_k2);
            holder.ll_k3=(LinearLayout) convertView.findViewById(R.id.ll_k3);
            holder.ll_k4=(LinearLayout) convertView.findViewById(R.id.ll_k4);
            holder.ll_k12=(LinearLayout) convertView.findViewById(R.id.ll_k12);
            holder.ll_k34=(LinearLayout) convertView.findViewById(R.id.ll_k34);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            DeviceMind dmind = mVector.get(position);
            holder.tv_name.setText(dmind.getMindName());
            // Numeric sensor value types 10 to 14 get category 5, and any other number gets
            // category 4; for example, "12" gives category 5 and "3" category 4. A non-numeric
            // value throws NumberFormatException out of getView.
            if(dmind.getSensorValueType()!=null&&!dmind.getSensorValueType().equals("")){
                int sensortype=Integer.parseInt(dmind.getSensorValueType());
                if(sensortype>9&&sensortype<15){
                    holder.iv_sensor_image.setImageResource(R.mipmap.device_type5);
                    holder.tv_sensor_type.setText(R.string.cartegory5);
                }else{
                    holder.iv_sensor_image.setImageResource(R.mipmap.device_type4);
                    holder.tv_sensor_type.setText(R.string.cartegory4);
                }
            }else{
                // With no value type, both are cleared so a recycled row does not keep the
                // previous rule's category.
                holder.iv_sensor_image.setImageDrawable(null);
                holder.tv_sensor_type.setText("");
            }


            holder.tv_sensor_name.setText(dmind.getSensorDeviceName());
            holder.tv_device_name.setText(dmind.getTriggerDeviceName());
            holder.iv_device_image.setImageResource(dmind.getTriggerImage());
            // The condition text is the type name, the string_show text, the memo and the unit,
            // joined in that order.
            holder.tv_sensor_condition.setText(dmind.getTypeName() + mContext.getResources().getString(R.string.string_show) + dmind.getMemo() + dmind.getUnit() );
            holder.iv_sensor_condition.setImageResource(dmind.getConditionImage());
            holder.tv_device_type.setText(dmind.getTriggerTypeName());
            // A null or empty trigger switch skips all six visibility updates below.
            if(dmind.getTriggerSwitch()!=null&&!dmind.getTriggerSwitch().equals("")){
                // each bit of the trigger switch value selects one of the switches k1..k4
                int k=Integer.parseInt(dmind.getTriggerSwitch());

               // Masks 1, 2, 4 and 8 test k1 to k4 in turn; for example, k = 5 (binary 0101) shows
               // k1 and k3 and hides k2 and k4.
               int k1= k&1;
                if(k1==1){//k1
                    holder.ll_k1.setVisibility(View.VISIBLE);
                }else{
                    holder.ll_k1.setVisibility(View.GONE);
                }
                int k2= k&2;
                if(k2==2){
                    holder.ll_k2.setVisibility(View.VISIBLE);


                }else{
                    holder.ll_k2.setVisibility(View.GONE);

                }
                int k3= k&4;
                if(k3==4){
                    holder.ll_k3.setVisibility(View.VISIBLE);
                }else{
                    holder.ll_k3.setVisibility(View.GONE);
                }
                int k4= k&8;
                if(k4==8){
                    holder.ll_k4.setVisibility(View.VISIBLE);
                }else{
                    holder.ll_k4.setVisibility(View.GONE);
                }

                // The k12 container appears when either of its switches is on, and k34 likewise;
                // with k = 5 both show, and with k = 2 only k12 does.
                if(k1==1||k2==2){
                    holder.ll_k12.setVisibility(View.VISIBLE);
                }else{
                    holder.ll_k12.setVisibility(View.GONE);

                }
                if(k3==4||k4==8){
                    holder.ll_k34.setVisibility(View.VISIBLE);
                }else{
                    holder.ll_k34.setVisibility(View.GONE);
                }

            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views, including the four switch blocks and their two containers.
     */
    private class ViewHolder {
        ImageView iv_sensor_image;
        ImageView iv_device_image;
        ImageView iv_sensor_condition;

        TextView tv_sensor_name;
        TextView tv_sensor_type;
        TextView tv_device_name;
        TextView tv_device_type;
        TextView tv_sensor_condition;
        TextView tv_name;

        LinearLayout ll_k1;
        LinearLayout ll_k2;
        LinearLayout ll_k3;
        LinearLayout ll_k4;
        LinearLayout ll_k12;
        LinearLayout ll_k34;

    }
}
