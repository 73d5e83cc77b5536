/*
 * Lists stored devices (DbManager.Device records) in a list view. Each row shows a picture loaded
 * by xUtils from the device's URL, the device name and the owner's nickname, all read from the
 * record's mParams array by DbManager.Device index constants. The accept and reject buttons in the
 * row layout are tagged with their device and hidden on every bind.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import java.util.Vector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SelectDeviceAdapter extends BaseAdapter {
    private Context mContext;
    private Vector<DbManager.Device> mVector = new Vector<DbManager.Device>();
    private LayoutInflater mlayoutInflater;
    private SelectDeviceAdapter mAdapter;

    public SelectDeviceAdapter(Context mContext, Vector<DbManager.Device> vector) {
        this.mContext = mContext;
        mlayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stores the caller's Vector reference, so changes the caller makes to it show up once the
        // list is told to refresh.
        this.mVector = vector;
        mAdapter = this;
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
            convertView = mlayoutInflater.inflate(R.layout.lv_alldevice, null);
            viewholder = new ViewHolder();
            viewholder.iv_devicehead = (ImageView) convertView.findViewById(R.id.iv_devicehead);
            viewholder.tv_devicename_value = (TextView) convertView.findViewById(R.id.tv_devicename_value);
            viewholder.tv_deviceuser_value = (TextView) convertView.findViewById(R.id.tv_deviceuser_value);
            viewholder.btn_accept = (Button) convertView.findViewById(R.id.btn_accept);
            viewholder.btn_unaccept = (Button) convertView.findViewById(R.id.btn_unaccept);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            final DbManager.Device device = mVector.get(position);
            ImageOptions options;
            // Shows the default device picture while the image loads and again if the load fails.
            // Memory caching lets xUtils reuse an already decoded bitmap when a row is rebound.
            options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.devicedetails_image1)
                    .setUseMemCache(true)
                    .setFailureDrawableId(
                            R.drawable.devicedetails_image1).build();
            // Binding through the row's image view lets xUtils load the picture from this URL into
            // whichever row currently holds that view.
            x.image().bind(viewholder.iv_devicehead,device.mParams[DbManager.Device.mDevice_url], options);
            viewholder.tv_devicename_value.setText(device.mParams[DbManager.Device.mDeviceName]);
            viewholder.tv_deviceuser_value.setText(device.mParams[DbManager.Device.mDeviceUserNick]);
            // Tagging each button with its device lets a click handler get the record back from
            // the view. GONE hides both buttons and also removes the space they would take in the
            // row.
            viewholder.btn_accept.setTag(device);
            viewholder.btn_accept.setVisibility(View.GONE);
            viewholder.btn_unaccept.setTag(device);
            viewholder.btn_unaccept.setVisibility(View.GONE);
        }
        return convertView;
    }


    private class ViewHolder {
        ImageView iv_devicehead;
        TextView tv_devicename_value, tv_deviceuser_value;
        Button btn_accept, btn_unaccept;
    }


}
