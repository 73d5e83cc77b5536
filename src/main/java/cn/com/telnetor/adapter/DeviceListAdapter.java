/*
 * Shows a list of devices; each row has a remotely loaded image, the device name, the owner's
 * nickname and a request button. The button is shown only when the adapter was built with type 1.
 * Tapping it reads the row's device from the button tag and calls begDevice. begDevice sends a
 * devicebeg HTTP request with the logged-in user's credentials from GlobalManager.ma.mInfitem and
 * reports the JSON result by toast.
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

public class DeviceListAdapter extends BaseAdapter {
	private Vector<DbManager.Device> mVector = new Vector<DbManager.Device>();
	private LayoutInflater mlayoutInflater;
	private Context mContext;
	/**
	 * Type 1 shows the request button on every row; any other value hides it.
	 */
	private int OpType = 0;

	public DeviceListAdapter(Context context, Vector<DbManager.Device> mReouser, int type) {
		mContext = context;
		mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mVector = mReouser;
		OpType = type;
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
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = mlayoutInflater.inflate(R.layout.lv_alldevice, null);
			mViewHolder = new ViewHolder();
			mViewHolder.iv_devicehead = (ImageView) convertView.findViewById(R.id.iv_devicehead);
			mViewHolder.tv_devicename_value = (TextView) convertView.findViewById(R.id.tv_devicename_value);
			mViewHolder.tv_deviceuser_value = (TextView) convertView.findViewById(R.id.tv_deviceuser_value);
			mViewHolder.btn_accept = (Button) convertView.findViewById(R.id.btn_accept);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if (mVector != null) {
			DbManager.Device mDevice = mVector.get(position);
			// The same drawable is shown while loading and on failure. The memory cache lets rows
			// scrolled back into view reuse images already decoded.
			ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.devicedetails_image1)
					.setUseMemCache(true).setFailureDrawableId(R.drawable.devicedetails_image1).build();
			x.image().bind(mViewHolder.iv_devicehead, mDevice.mParams[DbManager.Device.mDevice_url], imageOptions);
			mViewHolder.tv_devicename_value.setText(mDevice.mParams[DbManager.Device.mDeviceName]);
			mViewHolder.tv_deviceuser_value.setText(mDevice.mParams[DbManager.Device.mDeviceUserNick]);
			// The device rides on the button tag, so the click handler gets the row's current
			// device even after the view is recycled.
			mViewHolder.btn_accept.setTag(mDevice);

			// Whatever visibility is set here is replaced by the OpType check below, which runs
			// later in the same bind.
			if (!GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId].equals(mDevice.mParams[DbManager.Device.mDeviceUserId])) {
				mViewHolder.btn_accept.setVisibility(View.VISIBLE);
			}
			mViewHolder.btn_accept.setText(R.string.devicelist_beg);
			mViewHolder.btn_accept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DbManager.Device device = (DbManager.Device) v.getTag();
					begDevice(device);
				}
			});
			if (OpType == 1) {
				mViewHolder.btn_accept.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.btn_accept.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	/**
	 * Both overrides only delegate to BaseAdapter.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
	}

	private class ViewHolder {
		ImageView iv_devicehead;
		TextView tv_devicename_value;
		TextView tv_deviceuser_value;
		Button btn_accept;
	}

	/**
	 * Builds one query path from the user id, the encoded password, the device owner's id as
	 * targetid, the session token and the device id. It then runs that path through SendHttpUtil,
	 * and the callback handles the reply asynchronously.
	 */
	private void begDevice(DbManager.Device mdevice) {

		String params[] = { "devicebeg?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password="
				+ SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&targetid=" + mdevice.mParams[DbManager.Device.mDeviceUserId] + "&token="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&deviceid=" + mdevice.mParams[DbManager.Device.mDeviceId] };
		SendHttpUtil mACHttpUtil = new SendHttpUtil(mContext, "");
		mACHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String response) {

				try {
					// A device_beg_response whose result has a string field shows the success
					// toast, and an error_response shows the failure toast. Any other shape shows
					// nothing, and JSON that cannot be parsed is only logged.
					if (new JSONObject(response).has("device_beg_response")) {

						JSONObject result = new JSONObject(response).getJSONObject("device_beg_response");
						if (result.has("result")) {

							JSONObject res = result.getJSONObject("result");
							if (res.has("string")) {
								ToastUtils.showToast(mContext, R.string.frienddetails_addsuccess);
							}

						}
					} else if (new JSONObject(response).has("error_response")) {

						ToastUtils.showToast(mContext, R.string.undecideddevice_acceptfailed);
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		});
		mACHttpUtil.execute(params);
	}
}
