/*
 * Binds a list of devices awaiting a share decision to rows that show an image, a device name, a
 * user nick and two buttons. Each button sends a "deviceacceptshare" HTTP request with accept set
 * to "1" or "0", using the signed-in user's id, encoded password and token from GlobalManager.ma.
 * On a successful response the device is removed from the backing Vector and the list is redrawn.
 * Then GlobalManager.ma.getUndecidedDevice is handed this adapter to reload the pending list. The
 * Vector is shared with the caller, so removals here also change the caller's list.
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
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class UndeciedDeviceAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mlayoutInflater;
    /**
     * The constructor replaces this default with the caller's Vector reference, so the empty
     * instance is never used once construction finishes.
     */
    private Vector<DbManager.Device> mVector = new Vector<>();
    /**
     * Self-reference used inside the anonymous HTTP callback, where plain "this" would mean the
     * callback object.
     */
    private UndeciedDeviceAdapter mAdapter;

    public UndeciedDeviceAdapter(Context ctx, Vector<DbManager.Device> vector) {
        mContext = ctx;
        mlayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVector = vector;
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
        // The id is the row position, so ids shift once a device is removed; for example, removing
        // row 0 makes the old row 1 report id 0.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        // Rows are recycled: a new row is inflated and its holder stored in the view tag, and a
        // reused row gets its holder back from that tag.
        if (convertView == null) {
            convertView = mlayoutInflater.inflate(R.layout.lv_alldevice, null);
            vh = new ViewHolder();

            vh.iv_devicehead = (ImageView)convertView.findViewById(R.id.iv_devicehead);
            vh.tv_devicename_value = (TextView)convertView.findViewById(R.id.tv_devicename_value);
            vh.tv_deviceuser_value = (TextView)convertView.findViewById(R.id.tv_deviceuser_value);
            vh.btn_accept = (Button)convertView.findViewById(R.id.btn_accept);
            vh.btn_unaccept = (Button)convertView.findViewById(R.id.btn_unaccept);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (mVector != null) {
            final DbManager.Device mDevice = mVector.get(position);

            ImageOptions options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.devicedetails_image1)
                    .setUseMemCache(true)
                    .setFailureDrawableId(R.drawable.devicedetails_image1)
                    .build();
            // The same drawable is shown while loading and on failure, so an empty or bad URL
            // still leaves a placeholder; loaded images use the memory cache.
            x.image().bind(vh.iv_devicehead, mDevice.mParams[DbManager.Device.mDevice_url], options);


            vh.tv_devicename_value.setText(mDevice.mParams[DbManager.Device.mDeviceName]);
            vh.tv_deviceuser_value.setText(mDevice.mParams[DbManager.Device.mDeviceUserNick]);
            // The device is stored on the button and read back from the clicked view, so a
            // recycled row whose listener is reset here always acts on the device it now shows.
            vh.btn_accept.setTag(mDevice);
            // Visibility is set on every bind because a recycled row may come from a state set
            // elsewhere.
            vh.btn_accept.setVisibility(View.VISIBLE);
            vh.btn_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "1" is sent as the accept value for this button.
                    acceptDevice((DbManager.Device)v.getTag(), "1");
                }
            });

            vh.btn_unaccept.setTag(mDevice);
            vh.btn_unaccept.setVisibility(View.VISIBLE);
            vh.btn_unaccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "0" is sent as the accept value for this button, through the same request
                    // path as accept.
                    acceptDevice((DbManager.Device)v.getTag(), "0");
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView iv_devicehead;
        TextView  tv_devicename_value;
        TextView  tv_deviceuser_value;
        Button    btn_accept;
        Button    btn_unaccept;
    }

    /**
     * Builds one query string, runs it through SendHttpUtil with a single parameter, and handles
     * the JSON reply in the callback. Only the device id and accept flag vary per call.
     */
    private void acceptDevice(final DbManager.Device mDevice, String accept) {
        String params[] = new String[1];
        String value = "deviceacceptshare?" + "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&"
                + "password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&"
                + "token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&"
                + "deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId] + "&"
                + "accept=" + accept;
        params[0] = value;
        SendHttpUtil http = new SendHttpUtil(mContext, "");
        http.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String json) {
                try {
                    // The reply is treated as success only if it has device_acceptshare_response
                    // containing result with a "string" key. A reply with error_response shows the
                    // failure toast. Any other shape does nothing, and unparseable JSON is only
                    // printed.
                    if (new JSONObject(json).has("device_acceptshare_response")) {
                        JSONObject mJob = new JSONObject(json).getJSONObject("device_acceptshare_response");
                        if (mJob.has("result") && mJob.getJSONObject("result").has("string")) {
                            ToastUtils.showToast(mContext, R.string.undecideddevice_acceptsuccess);
                            // The refresh flag is set before the local removal and the reload, so
                            // other screens see that the device list changed.
                            GlobalManager.ma.isRefershDevice = true;
                            // Vector.remove(Object) removes the first element equal to this
                            // device; notifyDataSetChanged must follow so the ListView does not
                            // keep showing a row that no longer exists.
                            mVector.remove(mDevice);
                            UndeciedDeviceAdapter.this.notifyDataSetChanged();
                            GlobalManager.ma.getUndecidedDevice(mAdapter);
                        }
                    } else if (new JSONObject(json).has("error_response")) {
                        ToastUtils.showToast(mContext, R.string.undecideddevice_acceptfailed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        http.execute(params);
    }



}
