/*
 * Lists pending requests from other users for a device, each row showing the device image, the
 * device name and the requester's nickname, with accept and reject buttons. Both buttons call
 * agreeDevice, passing "1" or "0". That method builds a query from the logged-in user's fields in
 * GlobalManager.ma and the request, then sends it through SendHttpUtil. On a success response the
 * request is removed from the vector passed to the constructor, the list redraws, and
 * GlobalManager.ma.getBegDevice is called with this adapter to reload.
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
import cn.com.telnetor.entity.BegDevice;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BegDeviceFriendAdapter extends BaseAdapter
{
    private LayoutInflater	mInflater;

    /**
     * Row layout, inflated only when no recycled view is available.
     */
    final int				mItemlayoutID	= R.layout.lv_begdevice;

    // 设备列表数据
    private Vector<BegDevice> mVector;

    /**
     * Keeps a reference to the adapter so the anonymous HTTP callback can pass it to getBegDevice,
     * since this inside that callback is the callback object.
     */
    private BegDeviceFriendAdapter mAdapter;

    private Context			context;

    /**
     * Stores the caller's vector reference, so removals in agreeDevice change the caller's list
     * too.
     */
    public BegDeviceFriendAdapter(Context c, Vector<BegDevice> mVector)
    {
        context = c;
        mInflater = LayoutInflater.from(c);
        this.mVector = mVector;

        mAdapter = this;
    }

    @Override
    public int getCount()
    {
        return mVector.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mVector.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the position, so ids shift after an item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        // A new row is inflated and its views cached in a holder; a recycled row reuses its holder
        // from the tag.
        if( convertView == null )
        {
            convertView = mInflater.inflate(mItemlayoutID, null);

            holder = new ViewHolder();
            holder.iv_devicehead = (ImageView)convertView.findViewById(R.id.iv_devicehead);
            holder.tv_devicename_value = (TextView)convertView.findViewById(R.id.tv_devicename_value);
            holder.tv_deviceuser_value = (TextView)convertView.findViewById(R.id.tv_deviceuser_value);
            holder.btn_accept = (Button)convertView.findViewById(R.id.btn_accept); // 接受
            holder.btn_unaccept = (Button)convertView.findViewById(R.id.btn_unaccept); // 拒绝

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        if( null != mVector )
        {
            final BegDevice mDevice = mVector.get(position);

            ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.mipmap.nohead).setUseMemCache(true)
                .setFailureDrawableId(R.mipmap.nohead)
                .build();
            // xUtils loads the image asynchronously, showing nohead while loading and on failure,
            // and uses its memory cache.
            x.image().bind(holder.iv_devicehead, mDevice.mParams[BegDevice.mDevice_url], imageOptions);

            holder.tv_devicename_value.setText(mDevice.mParams[BegDevice.mDeviceName]);
            holder.tv_deviceuser_value.setText(mDevice.mParams[BegDevice.mDevice_beggernick]);

            // The click handler reads the device back from the tag, which is reset on every bind,
            // so a recycled row acts on the item it currently shows.
            holder.btn_accept.setTag(mDevice);
            // Visibility is set on every bind so recycled rows always show both buttons.
            holder.btn_accept.setVisibility(View.VISIBLE);
            holder.btn_accept.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    agreeDevice((BegDevice)v.getTag(), "1");
                }
            });

            holder.btn_unaccept.setTag(mDevice);
            holder.btn_unaccept.setVisibility(View.VISIBLE);
            holder.btn_unaccept.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    agreeDevice((BegDevice)v.getTag(), "0");
                }
            });
        }

        return convertView;
    }

    /**
     * Sends the accept ("1") or reject ("0") decision for one request; the result is handled
     * asynchronously in the callback below.
     */
    private void agreeDevice(final BegDevice mDevice, String accept)
    {
        // Only the password goes through SendHttpUtil.encode; the user id, requester id, token and
        // device id are appended unchanged.
        String aUrl = "deviceacceptbeg?"
            + "userid="
            +
            GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
            +"&password="
            +
            SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
            +"&targetid="+
            mDevice.mParams[BegDevice.mDevice_begger] // targetid
            +"&token="+
            GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] // token

            +"&deviceid="+ mDevice.mParams[BegDevice.mDeviceId] // deviceid:设备序列号（或ID）

            +"&accept="+accept; // accept:是否同意（0不同意，1同意）

        SendHttpUtil mSendHttpUtil = new SendHttpUtil(context, "");
        mSendHttpUtil.setCallback(new SendHttpUtil.Callback()
        {

            @Override
            public void callback(String b)
            {
                try
                {
                    // A response counts as a success only when device_acceptbeg_response contains
                    // a result object with a string field; the success toast is shown for both
                    // accept and reject.
                    if( new JSONObject(b).has("device_acceptbeg_response") )
                    {
                        JSONObject mResponse = new JSONObject(b).getJSONObject("device_acceptbeg_response");
                        if( mResponse.has("result") && mResponse.getJSONObject("result").has("string") )
                        {
                            ToastUtils.showToast(context, R.string.begdevice_agreesuccess);

                            // Vector.remove(Object) drops the first element equal to this request,
                            // which is the instance stored on the button tag.
                            mVector.remove(mDevice);
                            notifyDataSetChanged();

                            // 更新
                            GlobalManager.ma.getBegDevice(mAdapter);
                        }

                    }
                    else if( new JSONObject(b).has("error_response") ) {
                        // An error_response shows the failure toast; any other shape is ignored,
                        // and unparsable JSON is only printed.
                        ToastUtils.showToast(context, R.string.undecideddevice_acceptfailed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mSendHttpUtil.execute(aUrl);
    }

    private class ViewHolder
    {
        ImageView	iv_devicehead;

        TextView	tv_devicename_value;

        TextView	tv_deviceuser_value;

        Button		btn_accept;

        Button		btn_unaccept;
    }
}
