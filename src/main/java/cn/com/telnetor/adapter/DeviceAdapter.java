/*
 * Binds a vector of DbManager.Device records to list rows, each showing a picture, name, user,
 * online icon and four labelled reading slots, plus three optional extra rows. getView inflates
 * lv_device only when no recycled view is offered, caches its children in a ViewHolder kept as the
 * view's tag, and then binds the data. Before drawing, each bind recomputes the device's state
 * from GlobalManager's linkMap and writes it into the Device. The device type code then selects,
 * through a chain of set lookups in GlobalManager, which parameter indices and label strings fill
 * the slots, and the first set that holds the code wins.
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
import cn.com.telnetor.util.DbManager;

import java.util.Vector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * List adapter for one row per device. It shows the name, user, online state, picture and a set of
 * readings whose labels and parameter indices depend on the device type code in mParams[mDeviceType].
 */
public class DeviceAdapter extends BaseAdapter {

    /**
     * Used only in the constructor to obtain the inflater.
     */
    private Context mContext;
    private LayoutInflater mlayoutInflater;
    /**
     * The empty vector is replaced by the constructor's argument, so the adapter reads the
     * caller's own vector rather than a copy, and devices added to or removed from it show on the
     * next redraw.
     */
    private Vector<DbManager.Device> mVector = new Vector<>();

    public DeviceAdapter(Context context, Vector<DbManager.Device> vector) {
        this.mContext = context;
        this.mlayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVector = vector;
    }

    @Override
    public int getCount() {
        // The row count follows the vector's current size at each call.
        return mVector.size();
    }

    @Override
    public Object getItem(int position) {
        return mVector.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than a device, and after
        // the vector is reordered the same id points at another device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView means no recycled row is available, and only then is the layout
        // inflated and its children looked up.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating without a parent drops the layout_ attributes on the layout's root
            // element, and the list assigns its own params.
            convertView = mlayoutInflater.inflate(R.layout.lv_device, null);
            viewHolder.iv_deviceimage = (ImageView) convertView
                    .findViewById(R.id.iv_deviceimage);
            viewHolder.iv_health_value1 = (ImageView) convertView
                    .findViewById(R.id.iv_health_value1);
            viewHolder.iv_health_value2 = (ImageView) convertView
                    .findViewById(R.id.iv_health_value2);
            viewHolder.iv_health_value3 = (ImageView) convertView
                    .findViewById(R.id.iv_health_value3);
            viewHolder.iv_health_value4 = (ImageView) convertView
                    .findViewById(R.id.iv_health_value4);
            viewHolder.iv_health_value5 = (ImageView) convertView
                    .findViewById(R.id.iv_health_value5);
            viewHolder.tv_devicename = (TextView) convertView
                    .findViewById(R.id.tv_devicename);
            viewHolder.tv_deviceuser = (TextView) convertView
                    .findViewById(R.id.tv_deviceuser);
            viewHolder.iv_devicestate = (ImageView) convertView
                    .findViewById(R.id.iv_devicestate);
            viewHolder.tv_temp_value = (TextView) convertView
                    .findViewById(R.id.tv_temp_value);
            viewHolder.tv_waterline_value = (TextView) convertView
                    .findViewById(R.id.tv_waterline_value);
            viewHolder.tv_humidity_value = (TextView) convertView
                    .findViewById(R.id.tv_humidity_value);
            viewHolder.tv_lighting_value = (TextView) convertView
                    .findViewById(R.id.tv_lighting_value);

            viewHolder.tv_temp = (TextView) convertView
                    .findViewById(R.id.tv_temp);
            viewHolder.tv_waterline = (TextView) convertView
                    .findViewById(R.id.tv_waterline);
            viewHolder.tv_lighting = (TextView) convertView
                    .findViewById(R.id.tv_lighting);
            viewHolder.tv_humidity = (TextView) convertView
                    .findViewById(R.id.tv_humidity);

            // Pairs 5 to 7 are extra title and value rows that only some device types use, and
            // every bind hides them first.
            viewHolder.tv_title_5 = convertView
                    .findViewById(R.id.tv_title_5);
            viewHolder.tv_title_6 = convertView
                    .findViewById(R.id.tv_title_6);
            viewHolder.tv_title_7 = convertView
                    .findViewById(R.id.tv_title_7);

            viewHolder.tv_value_5 = convertView
                    .findViewById(R.id.tv_value_5);
            viewHolder.tv_value_6 = convertView
                    .findViewById(R.id.tv_value_6);
            viewHolder.tv_value_7 = convertView
                    .findViewById(R.id.tv_value_7);

            // Storing the holder as the tag is what lets the else branch recover it from a
            // recycled view.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            // This Device is edited in place below (state, and possibly health), so any other code
            // holding the same object sees those writes.
            DbManager.Device device = mVector.get(position);

            // Link state is recomputed from linkMap on every bind and written back into the shared
            // Device, so mParams[mDeviceState] always reflects the map at draw time. "0" means online only
            // when the map holds 1 for this key; any other value or a missing key gives "1"
            // (offline).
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

            // One drawable serves as the placeholder while loading and as the fallback on failure,
            // so a bad or empty URL still shows devicedetails_image1. Memory caching lets rows
            // scrolled back into view reuse loaded pictures, and the options are rebuilt on every
            // bind.
            ImageOptions options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.devicedetails_image1)
                    .setUseMemCache(true)
                    .setFailureDrawableId(R.drawable.devicedetails_image1).build();

            x.image().bind(viewHolder.iv_deviceimage, device.mParams[DbManager.Device.mDevice_url], options);
            viewHolder.tv_devicename.setText(device.mParams[DbManager.Device.mDeviceName]);
            viewHolder.tv_deviceuser.setText(device.mParams[DbManager.Device.mDeviceUserNick]);

            // Reads back the state just written, so the icon follows linkMap: a map value of 1
            // shows device_online, and anything else, or no entry, shows device_offline.
            if (device.mParams[DbManager.Device.mDeviceState].equals("0")) {
                viewHolder.iv_devicestate
                        .setImageResource(R.drawable.device_online);
            } else {
                viewHolder.iv_devicestate
                        .setImageResource(R.drawable.device_offline);
            }

            // Extra rows are hidden on every bind because views are recycled, so a row that last
            // showed a type-6 or type-7 device would otherwise keep its extra rows for a device
            // that has none. Only those two branches turn them back on.
            viewHolder.tv_title_5.setVisibility(View.GONE);
            viewHolder.tv_title_6.setVisibility(View.GONE);
            viewHolder.tv_title_7.setVisibility(View.GONE);

            viewHolder.tv_value_5.setVisibility(View.GONE);
            viewHolder.tv_value_6.setVisibility(View.GONE);
            viewHolder.tv_value_7.setVisibility(View.GONE);

            // Branch order matters: a code found in deviceShowType1 never reaches the later
            // checks, including the literal "4" test.
            if (GlobalManager.deviceShowType1.contains(device.mParams[DbManager.Device.mDeviceType])) {

                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceTemp]);
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceWaterLine]);
                viewHolder.tv_humidity_value.setText(device.mParams[DbManager.Device.mDeviceHumidity]);
                viewHolder.tv_lighting_value.setText(device.mParams[DbManager.Device.mDeviceLighting]);

                viewHolder.tv_temp.setText(R.string.device_temp);
                viewHolder.tv_waterline.setText(R.string.device_waterline);
                viewHolder.tv_humidity.setText(R.string.device_humidity);
                viewHolder.tv_lighting.setText(R.string.device_light);

                // An empty health string is written back into the Device as "5", so it parses and
                // later binds read "5" as well. Any other text that is not a whole number makes
                // parseInt throw NumberFormatException.
                if (device.mParams[DbManager.Device.mDeviceHealth].equals("")) {
                    device.mParams[DbManager.Device.mDeviceHealth] = "5";
                }
                int health = Integer.parseInt(device.mParams[DbManager.Device.mDeviceHealth]);
                // Health counts lit bars from the left. For example, "3" turns icons 1 to 3 on and
                // 4 and 5 off, while "0" turns all five off. A value outside 0 to 5 matches no
                // case, so the icons keep what they showed before.
                switch (health) {
                    case 0:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_off);
                        break;
                    case 1:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_off);
                        break;
                    case 2:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_off);
                        break;
                    case 3:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_off);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_off);
                        break;
                    case 4:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_off);
                        break;
                    case 5:
                        viewHolder.iv_health_value1
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value2
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value3
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value4
                                .setImageResource(R.drawable.device_health_on);
                        viewHolder.iv_health_value5
                                .setImageResource(R.drawable.device_health_on);
                        break;

                }

            } else if (GlobalManager.deviceShowType2.contains(device.mParams[DbManager.Device.mDeviceType])) {
                // The four Vcc name fields reuse the same four text views under labels device_k1
                // to device_k4. Vcc3 goes to the lighting view and Vcc4 to the humidity view,
                // matching the label order below.
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceVcc1name]);
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceVcc2name]);
                viewHolder.tv_lighting_value.setText(device.mParams[DbManager.Device.mDeviceVcc3name]);
                viewHolder.tv_humidity_value.setText(device.mParams[DbManager.Device.mDeviceVcc4name]);

                viewHolder.tv_temp.setText(R.string.device_k1);
                viewHolder.tv_waterline.setText(R.string.device_k2);
                viewHolder.tv_lighting.setText(R.string.device_k3);
                viewHolder.tv_humidity.setText(R.string.device_k4);
            }else if (device.mParams[DbManager.Device.mDeviceType].equals("4")) {

                // Type code "4" gets the same four readings and labels as deviceShowType1, but
                // this branch does not touch the health bars.
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceTemp]);
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceWaterLine]);
                viewHolder.tv_humidity_value.setText(device.mParams[DbManager.Device.mDeviceHumidity]);
                viewHolder.tv_lighting_value.setText(device.mParams[DbManager.Device.mDeviceLighting]);

                viewHolder.tv_temp.setText(R.string.device_temp);
                viewHolder.tv_waterline.setText(R.string.device_waterline);
                viewHolder.tv_humidity.setText(R.string.device_humidity);
                viewHolder.tv_lighting.setText(R.string.device_light);
            }else if (GlobalManager.deviceShowType3.contains(device.mParams[DbManager.Device.mDeviceType])) {
                // Only two slots are used here. The other two values and labels are set to empty
                // text so that a recycled row does not keep readings from a previous device.
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceVcc1name]);
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceVcc2name]);
                viewHolder.tv_lighting_value.setText("");
                viewHolder.tv_humidity_value.setText("");

                viewHolder.tv_temp.setText(R.string.device_k1);
                viewHolder.tv_waterline.setText(R.string.device_k2);
                viewHolder.tv_lighting.setText("");
                viewHolder.tv_humidity.setText("");
            }else if (GlobalManager.deviceShowType4.contains(device.mParams[DbManager.Device.mDeviceType])) {
                // Only one slot is filled, with Vcc1 under label device_k1, and the rest are
                // blanked for the same recycling reason.
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceVcc1name]);
                viewHolder.tv_waterline_value.setText("");
                viewHolder.tv_lighting_value.setText("");
                viewHolder.tv_humidity_value.setText("");

                viewHolder.tv_temp.setText(R.string.device_k1);
                viewHolder.tv_waterline.setText("");
                viewHolder.tv_lighting.setText("");
                viewHolder.tv_humidity.setText("");
            }else if (GlobalManager.deviceShowType5.contains(device.mParams[DbManager.Device.mDeviceType])) {
                // All four slots and labels are blanked, so the row shows only the picture, name,
                // user and state.
                viewHolder.tv_temp_value.setText("");
                viewHolder.tv_waterline_value.setText("");
                viewHolder.tv_lighting_value.setText("");
                viewHolder.tv_humidity_value.setText("");

                viewHolder.tv_temp.setText("");
                viewHolder.tv_waterline.setText("");
                viewHolder.tv_lighting.setText("");
                viewHolder.tv_humidity.setText("");
            } else if (GlobalManager.deviceShowType6.contains(device.mParams[DbManager.Device.mDeviceType])) {

                // Units are appended as literal text, so an empty reading shows only the unit. For
                // example, soil temperature "21" and moisture "40" display as "21℃" and "40%".
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceSoilTemp] + "℃");
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceSoilmoisture] + "%");

                // Three readings share one slot, each followed by "mg/L" and joined by commas, so
                // values "12", "5" and "8" give "12mg/L,5mg/L,8mg/L".
                viewHolder.tv_lighting_value.setText(device.mParams[DbManager.Device.mDeviceD] + "mg/L,"
                        + device.mParams[DbManager.Device.mDeviceL] + "mg/L," + device.mParams[DbManager.Device.mDeviceJ] + "mg/L");
                viewHolder.tv_humidity_value.setText(device.mParams[DbManager.Device.mDevicePH]);

                viewHolder.tv_temp.setText(R.string.soil_temp);
                viewHolder.tv_waterline.setText(R.string.soil_moisture);
                viewHolder.tv_lighting.setText(R.string.soil_danlinjia);
                viewHolder.tv_humidity.setText(R.string.soil_ph);

                // This is the only branch that shows all three extra rows. It fills them from the
                // DianDao, TDS and YanDu parameters, and only the first gets a "%" suffix.
                viewHolder.tv_title_5.setVisibility(View.VISIBLE);
                viewHolder.tv_title_6.setVisibility(View.VISIBLE);
                viewHolder.tv_title_7.setVisibility(View.VISIBLE);

                viewHolder.tv_value_5.setVisibility(View.VISIBLE);
                viewHolder.tv_value_6.setVisibility(View.VISIBLE);
                viewHolder.tv_value_7.setVisibility(View.VISIBLE);

                viewHolder.tv_title_5.setText(R.string.soil_diandao);
                viewHolder.tv_title_6.setText(R.string.soil_tds);
                viewHolder.tv_title_7.setText(R.string.soil_yandu);

                viewHolder.tv_value_5.setText(device.mParams[DbManager.Device.mDeviceDianDao] + "%");
                viewHolder.tv_value_6.setText(device.mParams[DbManager.Device.mDeviceTDS]);
                viewHolder.tv_value_7.setText(device.mParams[DbManager.Device.mDeviceYanDu]);
            } else if (GlobalManager.deviceShowType7.contains(device.mParams[DbManager.Device.mDeviceType])) {

                // View names don't match content here. The waterline view shows humidity with "%",
                // the lighting view shows the ultraviolet reading, and the humidity view shows CO2
                // with "ppm", so "450" becomes "450ppm".
                viewHolder.tv_temp_value.setText(device.mParams[DbManager.Device.mDeviceTemp] + "℃");
                viewHolder.tv_waterline_value.setText(device.mParams[DbManager.Device.mDeviceHumidity] + "%");
                viewHolder.tv_lighting_value.setText(device.mParams[DbManager.Device.mDeviceUltraviolet]);
                viewHolder.tv_humidity_value.setText(device.mParams[DbManager.Device.mDeviceCO2] + "ppm");

                viewHolder.tv_temp.setText(R.string.air_temp);
                viewHolder.tv_waterline.setText(R.string.air_moisture);
                viewHolder.tv_lighting.setText(R.string.air_ultraviolet);
                viewHolder.tv_humidity.setText(R.string.air_co2);

                // Only extra row 5 is shown and it carries the lighting reading. Rows 6 and 7 stay
                // hidden from the reset above.
                viewHolder.tv_title_5.setVisibility(View.VISIBLE);
                viewHolder.tv_value_5.setVisibility(View.VISIBLE);
                viewHolder.tv_title_5.setText(R.string.air_light);
                viewHolder.tv_value_5.setText(device.mParams[DbManager.Device.mDeviceLighting]);
            }
        }
        return convertView;
    }

    /**
     * One holder exists per inflated row view and is kept as its tag, so a recycled row's child
     * views are reused without another lookup pass.
     */
    private class ViewHolder {
        ImageView iv_deviceimage, iv_devicestate, iv_health_value1,
                iv_health_value2, iv_health_value3, iv_health_value4,
                iv_health_value5;
        TextView tv_devicename, tv_deviceuser, tv_temp_value,
                tv_waterline_value, tv_humidity_value, tv_lighting_value,
                tv_temp, tv_waterline, tv_lighting, tv_humidity,
                tv_title_5, tv_title_6, tv_title_7,
                tv_value_5, tv_value_6, tv_value_7;
    }
}
