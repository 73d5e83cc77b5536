/*
 * Lists friends grouped by first name. Each row shows a display name, a remark and an avatar
 * loaded by URL, and the first row of each group also shows a title with the group's name.
 * updateData builds firstmap and bgMap from the vector in the constructor and again after every
 * change notification. getView reads those maps to decide whether a row shows the group title and
 * which rounded background it gets. The check icon follows mShowCheckBox, which the constructor
 * sets to false.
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
import cn.com.telnetor.util.DbManager.InfItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FriendAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mlayoutInflater;
    private Vector<InfItem> mVector = new Vector();
    /**
     * Decides whether bound rows show the check icon; the constructor sets it to false.
     */
    private boolean mShowCheckBox;
    Map<String, Integer> firstmap = new HashMap<String, Integer>();
    Map<Integer, Integer> bgMap = new HashMap<Integer, Integer>();

    public FriendAdapter(Context context, Vector<InfItem> vector) {
        mContext = context;
        mlayoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShowCheckBox = false;
        mVector = vector;
        // Builds the grouping maps up front, so getView can read bgMap for any position in the
        // initial vector.
        updateData();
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
        ViewHolder viewHolder = null;
        // Inflates and looks up children only for new rows; recycled rows reuse the holder in the
        // tag.
        if (convertView == null) {
            convertView = mlayoutInflater.inflate(
                    R.layout.lv_allfriend, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
            viewHolder.headView = (ImageView) convertView.findViewById(R.id.aliwx_head);
            viewHolder.title = (TextView) convertView.findViewById(R.id.aliwx_title);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.aliwx_select_desc);
            viewHolder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            viewHolder.rl_bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            viewHolder.nameInSelect = (TextView) convertView
                    .findViewById(R.id.aliwx_select_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (null != mVector) {
            InfItem infItem = mVector.get(position);
            // Items without a user id get no data bound.
            if (infItem.mParams[InfItem.mUserId] != null) {
                String name;
                // Uses the nickname when it is non-empty, otherwise the user id.
                if (infItem.mParams[InfItem.mNick] == null)
                    name = infItem.mParams[InfItem.mUserId];
                else if (infItem.mParams[InfItem.mNick].equals(""))
                    name = infItem.mParams[InfItem.mUserId];
                else {
                    name = infItem.mParams[InfItem.mNick];
                }
                viewHolder.nameInSelect.setText(name);
                viewHolder.nameInSelect.setVisibility(View.VISIBLE);
                viewHolder.desc.setText(infItem.mParams[InfItem.mRemark]);

                //设置头像
                ImageOptions imageOptions = new ImageOptions.Builder()
                        .setLoadingDrawableId(R.mipmap.nohead)
                        .setUseMemCache(true)
                        .setFailureDrawableId(R.mipmap.nohead)
                        .build();

                x.image().bind(viewHolder.headView, infItem.mParams[InfItem.mIcon_url], imageOptions);
                // Only the first row of a first-name group shows the title, so consecutive rows
                // read as one section under that name.
                if (getShowForPosition(position)) {
                    String groupName = infItem.mParams[InfItem.mFirstName];
                    viewHolder.title.setText(groupName);
                    viewHolder.title.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                }
                viewHolder.iv_right.setVisibility(View.VISIBLE);
                // bgMap must hold an entry for this position, so the maps have to be rebuilt
                // whenever the vector changes, which the notify overrides do. For example, names
                // [A, B, B] give all_bg, first_bg, last_bg.
                viewHolder.rl_bg.setBackgroundResource(bgMap.get(position));
                if (mShowCheckBox) {
                    viewHolder.iv_check.setVisibility(View.VISIBLE);

                } else {
                    viewHolder.iv_check.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the maps after the base class notifies observers, keeping them in step with the
        // vector.
        super.notifyDataSetChanged();
        updateData();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        updateData();
    }


    /**
     * True when position is the first index holding its first name; an empty firstmap is rebuilt
     * before the lookup.
     */
    public boolean getShowForPosition(int position) {
        if (firstmap.size() == 0) {
            updateData();
        }

        return (firstmap.get(mVector.get(position).mParams[InfItem.mFirstName]) == position);
    }

    /**
     * Makes a single pass over the vector. A row's background depends on whether it is the first
     * occurrence of its first name and whether the next row has the same name, giving first_bg,
     * white_ff, last_bg, or all_bg for a lone row. Equal names must be adjacent for the runs to
     * look grouped.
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
                    if (next_first.equals(first)) {
                        bgMap.put(i, R.drawable.common_radius15_first_bg);
                    } else {
                        bgMap.put(i, R.drawable.common_radius15_all_bg);
                    }
                } else {
                    bgMap.put(i, R.drawable.common_radius15_all_bg);
                }
            } else {
                if (i + 1 < mVector.size()) {
                    String next_first = mVector.get(i + 1).mParams[InfItem.mFirstName];
                    if (next_first.equals(first)) {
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


    /**
     * Caches a row's child views in its tag.
     */
    private class ViewHolder {
        TextView title;
        TextView desc;
        ImageView iv_right;
        ImageView iv_check;
        RelativeLayout rl_bg;

        TextView nameInSelect;
        ImageView headView;

    }
}
