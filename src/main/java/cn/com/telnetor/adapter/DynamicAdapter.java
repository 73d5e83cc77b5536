/*
 * Grid adapter for light-strip dynamic modes. The cell count depends on openType, each cell shows
 * the label TypeFormatUtil gives for its mode value, and the cell chosen through setSelectindex is
 * highlighted.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.TypeFormatUtil;

/**
 * 灯带动态模式表格：格子0-6对应模式1,2,3,5,6,7,8；
 * 选择模式(openType>0)时多两格：开灯(0)和关灯(244)
 */
public class DynamicAdapter extends BaseAdapter {

    /**
     * Mode values by cell position. When openType is 0, getCount returns 7, so only the first
     * seven can be reached.
     */
    private static final int[] MODES = {1, 2, 3, 5, 6, 7, 8, 0, 244};

    private Context mContext;
    private LayoutInflater mInflater;
    private int openType;
    /**
     * -1 matches no position because positions start at 0.
     */
    private int selectIndex = -1;

    public DynamicAdapter(Context context, int openType) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.openType = openType;
    }

    public void setSelectindex(int i) {
        selectIndex = i;
    }

    @Override
    public int getCount() {
        // Example: openType 1 gives 9 cells, positions 0 to 8, covering all of MODES. openType 0
        // or a negative value gives 7.
        return openType > 0 ? 9 : 7;
    }

    @Override
    public Object getItem(int position) {
        return MODES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and their TextView is cached in a holder. Recycled rows get the
        // holder back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_dynamic, null);
            holder = new ViewHolder();
            holder.tv_mode = (TextView) convertView.findViewById(R.id.tv_mode);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The mode value is passed as a string; for example, position 3 passes "5".
        holder.tv_mode.setText(TypeFormatUtil.getLightModeByKet(MODES[position] + ""));
        // Both background and text colour are set on every bind, so a recycled row does not keep
        // an earlier highlight.
        if (position == selectIndex) {
            holder.tv_mode.setBackgroundResource(R.color.all_value);
            holder.tv_mode.setTextColor(mContext.getResources().getColor(R.color.white_ff));
        } else {
            holder.tv_mode.setBackgroundResource(R.color.common_bg);
            holder.tv_mode.setTextColor(mContext.getResources().getColor(R.color.all_text));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tv_mode;
    }
}
