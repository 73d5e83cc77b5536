/*
 * Shows a list of friends. Each row has a display name, an avatar loaded by URL and, when the
 * adapter is built with a device, a delete button that cancels that device's share with the friend
 * over HTTP. getView binds rows through a ViewHolder kept in the view's tag. A delete click sends
 * the cancel request. On a success response the item is removed from the shared vector and
 * notifyDataSetChanged is called, which also rebuilds firstmap and bgMap. Those two maps group
 * rows by first name and are built lazily or after every change notification.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DbManager.InfItem;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FindFriendAdapter extends BaseAdapter {
    final int mItemlayoutID = R.layout.lv_allfriend;
    private Context context;
    private LayoutInflater mInflater;
    private Vector<InfItem> mVector;
    /**
     * Null when built with the two-argument constructor; then no delete listener is wired, so
     * deteleFriendShare is never reached.
     */
    private DbManager.Device mDevice = null;
    /**
     * Maps each first-name value to the index of its first occurrence in mVector; filled by
     * updateData.
     */
    Map<String, Integer> firstmap = new HashMap<String, Integer>();
    /**
     * Maps each row index to a background resource chosen by the row's place in its run of equal
     * first names; filled by updateData alongside firstmap.
     */
    Map<Integer, Integer> bgMap = new HashMap<>();

    public FindFriendAdapter(Context c, Vector<InfItem> itemvector) {
        context = c;
        mInflater = LayoutInflater.from(c);
        mVector = itemvector;
    }

    public FindFriendAdapter(Context c, Vector<InfItem> itemvector, DbManager.Device device) {
        context = c;
        mInflater = LayoutInflater.from(c);
        mVector = itemvector;
        mDevice = device;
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
        // Guards a position past the end of the vector, for example after items were removed, by
        // returning the given view unchanged, which may be null.
        if (position >= mVector.size()) {
            return convertView;
        }

        ViewHolder holder;
        // Inflates and looks up child views only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(mItemlayoutID, null);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_check);
            holder.headView = (ImageView) convertView.findViewById(R.id.aliwx_head);
            holder.title = (TextView) convertView.findViewById(R.id.aliwx_title);
            holder.desc = (TextView) convertView.findViewById(R.id.aliwx_select_desc);
            holder.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            holder.nameInSelect = (TextView) convertView.findViewById(R.id.aliwx_select_name);
            holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            InfItem infItem = mVector.get(position);
            // Items without a user id get no data bound.
            if (infItem.mParams[InfItem.mUserId] != null) {
                String name;
                // The display name is the nickname, falling back to the user id when the nickname
                // is null or empty; for example, nick "" with id "u1" shows "u1".
                if (infItem.mParams[InfItem.mNick] == null)
                    name = infItem.mParams[InfItem.mUserId];
                else if (infItem.mParams[InfItem.mNick].equals(""))
                    name = infItem.mParams[InfItem.mUserId];
                else {
                    name = infItem.mParams[InfItem.mNick];
                }
                holder.nameInSelect.setText(name);
                holder.nameInSelect.setVisibility(View.VISIBLE);

                //设置头像
                ImageOptions imageOptions = new ImageOptions.Builder()
                        .setLoadingDrawableId(R.mipmap.nohead)
                        .setUseMemCache(true)
                        .setFailureDrawableId(R.mipmap.nohead)
                        .build();

                // Loads the icon URL into the head view, showing nohead while loading and when
                // loading fails.
                x.image().bind(holder.headView, infItem.mParams[InfItem.mIcon_url], imageOptions);
                holder.title.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);

                // Every row here uses the fully rounded background rather than its bgMap entry.
                holder.rl_bg.setBackgroundResource(R.drawable.common_radius15_all_bg);
                holder.title.setVisibility(View.GONE);
                if (mDevice != null) {
                    holder.btn_delete.setVisibility(View.VISIBLE);
                    // The item is stored on the button so the listener deletes the row's current
                    // item even after the view has been recycled for another position.
                    holder.btn_delete.setTag(infItem);
                    holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InfItem item = (InfItem) v.getTag();
                            deteleFriendShare(item);
                        }
                    });
                }
            }


        }
        return convertView;
    }

    private void deteleFriendShare(final InfItem mInfItem) {
        String[] params = new String[1];
        // Builds the devicesharecancel request from the fields of GlobalManager.ma.mInfitem, the
        // target friend's user id and the device id; only the password goes through
        // SendHttpUtil.encode.
        String query = "?userid=" + GlobalManager.ma.mInfitem.mParams[InfItem.mUserId]
                + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[InfItem.mPassword])
                + "&targetid=" + mInfItem.mParams[InfItem.mUserId]
                + "&token=" + GlobalManager.ma.mInfitem.mParams[InfItem.mToken]
                + "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId];
        params[0] = "devicesharecancel" + query;

        SendHttpUtil mth = new SendHttpUtil(context, "");
        // The callback receives the raw response text and parses it as JSON; success requires
        // device_cancelshare_response.result.string to exist.
        mth.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try {
                    JSONObject jsonObject;

                    if (new JSONObject(result).has("device_cancelshare_response")) {
                        jsonObject = new JSONObject(result).getJSONObject("device_cancelshare_response");
                        if (jsonObject.has("result") && jsonObject.getJSONObject("result").has("string")) {
                            ToastUtils.showToast(context, R.string.sharefriendlist_cancelsharesuccess);
                            // Removing the item and then notifying refreshes the list and rebuilds
                            // the grouping maps for the shorter vector.
                            mVector.remove(mInfItem);
                            notifyDataSetChanged();
                        }
                    } else {
                        // A response with error_response shows a failure toast; any other shape is
                        // ignored, and malformed JSON is only printed.
                        if (new JSONObject(result).has("error_response")) {
                            ToastUtils.showToast(context, R.string.del_failed);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mth.execute(params);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateData();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        updateData();
    }


    /**
     * True when position is the first index at which its first name occurs; for example, names [A,
     * A, B] give true for 0 and 2 and false for 1. An empty firstmap triggers a rebuild first.
     */
    public boolean getShowForPosition(int position) {
        if (firstmap.size() == 0) {
            updateData();
        }

        if (firstmap.get(mVector.get(position).mParams[InfItem.mFirstName]) == position)
            return true;
        else
            return false;
    }

    /**
     * Scans the vector once. The first row of each first-name run gets first_bg if the next row
     * shares its name, otherwise all_bg. Later rows get white_ff if the next row matches,
     * otherwise last_bg. For example, [A, A, A, B] gives first_bg, white_ff, last_bg, all_bg. Runs
     * form only when equal names are adjacent.
     */
    private void updateData() {
        firstmap.clear();
        bgMap.clear();
        for (int i = 0; i < mVector.size(); i++) {
            String first = mVector.get(i).mParams[InfItem.mFirstName];

            if (!firstmap.containsKey(first)) {
                firstmap.put(first, i);
                if (i + 1 < mVector.size()) {
                    String next_first = mVector.get(i + 1).mParams[InfItem.mFirstName];
                    // equals is called on the next row's name, so every first name from index 1
                    // onward must be non-null.
                    if (next_first.equals(first))
                        bgMap.put(i, R.drawable.common_radius15_first_bg);
                    else
                        bgMap.put(i, R.drawable.common_radius15_all_bg);
                } else {
                    bgMap.put(i, R.drawable.common_radius15_all_bg);
                }
            } else {
                if (i + 1 < mVector.size()) {
                    String next_first = mVector.get(i + 1).mParams[InfItem.mFirstName];
                    if (next_first.equals(first))
                        bgMap.put(i, R.color.white_ff);
                    else
                        bgMap.put(i, R.drawable.common_radius15_last_bg);
                } else {
                    bgMap.put(i, R.drawable.common_radius15_last_bg);
                }
            }

        }
    }


    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    public final class ViewHolder {
        Button btn_delete;
        ImageView headView;
        TextView title;
        TextView desc;
        TextView nameInSelect;

        ImageView checkBox;
        RelativeLayout rl_bg;
    }
}
