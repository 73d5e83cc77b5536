/*
 * Shows friends, as DbManager.InfItem records, in a list grouped by their mFirstName value.
 * Adjacent rows with the same value form one visual group: a title appears on the group's first
 * row, and rounded backgrounds mark the first, middle and last rows. updateData rebuilds two maps,
 * group value to first index and index to background resource, on construction and after every
 * notifyDataSetChanged or notifyDataSetInvalidated. This keeps the maps getView reads in step with
 * the current Vector. When type is 1, each row also shows a checkbox that is checked for user ids
 * in the list given to setUserList.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ShareFriendAdapter extends BaseAdapter {
    private Context mContext;
    private Vector<DbManager.InfItem> mVector = new Vector<DbManager.InfItem>();
    private LayoutInflater mlayoutInflater;
    /**
     * Mode flag: 1 shows the check icons, and any other value hides them.
     */
    private int type = 0;
    private List<String> userlist = new ArrayList<>();
    /**
     * Group value mapped to the index of its first row, read by getShowForPosition.
     */
    Map<String, Integer> firstmap = new HashMap<>();
    /**
     * Row index mapped to the drawable or color resource used as that row's background.
     */
    Map<Integer, Integer> bgMap = new HashMap<>();

    /**
     * notifyDataSetChanged is overridden below, so this call also rebuilds the group and
     * background maps.
     */
    public void setUserList(List<String> userList) {
        this.userlist = userList;
        this.notifyDataSetChanged();
    }

    public ShareFriendAdapter(Context mContext, Vector<DbManager.InfItem> vector, int type) {
        this.mContext = mContext;
        mlayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVector = vector;
        this.type = type;
        updateData();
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
            convertView = mlayoutInflater.inflate(R.layout.lv_allfriend, null);
            viewholder = new ViewHolder();
            viewholder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
            viewholder.headView = (ImageView) convertView.findViewById(R.id.aliwx_head);
            viewholder.title = (TextView) convertView.findViewById(R.id.aliwx_title);
            viewholder.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            viewholder.nameInSelect = (TextView) convertView.findViewById(R.id.aliwx_select_name);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            final DbManager.InfItem infItem = mVector.get(position);
            // A record with no user id is not bound, and the view is returned as it was.
            if (infItem.mParams[DbManager.InfItem.mUserId] == null)
                return convertView;

            // show the alias, falling back to the account
            String infName = infItem.mParams[DbManager.InfItem.mNick];
            if (infName == null || infName.equals("")) {
                infName = infItem.mParams[DbManager.InfItem.mUserId];
            }
            viewholder.nameInSelect.setText(infName);
            viewholder.nameInSelect.setVisibility(View.VISIBLE);
            ImageOptions options;
            options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.mipmap.nohead)
                    .setUseMemCache(true)
                    .setFailureDrawableId(R.mipmap.nohead).build();
            x.image().bind(viewholder.headView, infItem.mParams[DbManager.InfItem.mIcon_url], options);


            if (getShowForPosition(position)) {
                String currentGroup = infItem.mParams[DbManager.InfItem.mFirstName];
                viewholder.title.setText(currentGroup);
                viewholder.title.setVisibility(View.VISIBLE);
            } else {
                viewholder.title.setVisibility(View.GONE);
            }
            // After updateData, every index from 0 to size minus 1 has an entry, and this unboxing
            // lookup depends on that.
            viewholder.rl_bg.setBackgroundResource(bgMap.get(position));
            if (type == 1) {
                viewholder.iv_check.setVisibility(View.VISIBLE);
                // Checked when this friend's user id appears in the list given to setUserList.
                if (userlist.contains(infItem.mParams[DbManager.InfItem.mUserId]))
                    viewholder.iv_check.setImageResource(R.drawable.aliwx_common_checkbox_pressed);
                else
                    viewholder.iv_check.setImageResource(R.drawable.aliwx_common_checkbox_normal);
            } else {
                viewholder.iv_check.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Rebuilding here keeps the maps aligned with the Vector whenever the list is refreshed,
     * including refreshes triggered by setUserList.
     */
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
     * A row shows its group title only when it is the first index recorded for its group: groups
     * A, A, B give true at 0 and 2. An empty map is filled here first.
     */
    public boolean getShowForPosition(int pos) {
        if (firstmap.size() == 0) {
            updateData();
        }
        return firstmap.get(mVector.get(pos).mParams[DbManager.InfItem.mFirstName]).intValue() == pos;
    }


    //更新数据，获取每组第一项position
    private void updateData() {
        // Both maps are cleared first, so entries from a longer earlier list do not survive a
        // shrink.
        firstmap.clear();
        bgMap.clear();
        int len = mVector.size();
        for (int i = 0; i < len; i++) {
            String currentGroup = mVector.get(i).mParams[DbManager.InfItem.mFirstName];
            // The first row of a group gets the top-rounded background when the next row continues
            // the group, and the fully rounded one when it stands alone. Groups A, A, A, B give
            // first_bg, white, last_bg, all_bg.
            if (!firstmap.containsKey(currentGroup)) {
                firstmap.put(currentGroup, i);
                int nextPosition = i + 1;
                if (nextPosition < len) {
                    String next = mVector.get(nextPosition).mParams[DbManager.InfItem.mFirstName];
                    if (next.equals(currentGroup)) {
                        bgMap.put(i, R.drawable.common_radius15_first_bg);
                    } else {
                        bgMap.put(i, R.drawable.common_radius15_all_bg);
                    }
                } else {
                    bgMap.put(i, R.drawable.common_radius15_all_bg);
                }
            } else {
                // Later rows get plain white while the next row continues the group. They get the
                // bottom-rounded background on the group's last row or at the end of the list.
                int nextPosition = i + 1;
                if (nextPosition < len) {
                    String next = mVector.get(nextPosition).mParams[DbManager.InfItem.mFirstName];
                    if (next.equals(currentGroup)) {
                        bgMap.put(i, R.color.white_ff);
                    } else {
                        bgMap.put(i, R.drawable.common_radius15_last_bg);

                    }
                } else {
                    bgMap.put(i, R.drawable.common_radius15_last_bg);
                }
            }
        }
    }

    private class ViewHolder {
        ImageView iv_check;
        ImageView headView;
        TextView title, nameInSelect;
        RelativeLayout rl_bg;
    }


}
