/*
 * Shows a list of messages, binding each one's head image resource, name and content into a row
 * inflated from messagelist, with child views cached in a ViewHolder.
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
import cn.com.telnetor.entity.Message;

import java.util.Vector;

public class MessageAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Replaced in the constructor by the caller's vector, so the adapter reads that vector
     * directly.
     */
    private Vector<Message> mVector = new Vector();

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

    public MessageAdapter(Context c, Vector<Message> vector)
    {
        mContext=c;
        mInflater = LayoutInflater.from(c);
        mVector = vector;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false lets the row take layout params from the list
            // without being added to it; the list adds the row itself.
            convertView = mInflater.inflate(R.layout.messagelist, parent,
                    false);
            holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
            holder.tv_message = (TextView) convertView
                    .findViewById(R.id.tv_message);

            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            holder.ll_right = (LinearLayout) convertView.findViewById(R.id.ll_right);

            holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (null != mVector) {
            // Only head, name and content come from the message; the right-hand image is made
            // visible on every bound row.
            Message msg0 = mVector.get(position);
            holder.iv_right.setVisibility(View.VISIBLE);
            // getHead supplies a drawable resource id rather than a URL, since it goes to
            // setImageResource.
            holder.iv_head.setImageResource(msg0.getHead());
            holder.tv_nick.setText(msg0.getName());
            holder.tv_message.setText(msg0.getContent());
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tv_nick; // 昵称
        TextView tv_message;
        TextView tv_time;
        TextView tv_count;
        ImageView iv_right;
        LinearLayout ll_right;

        ImageView iv_head; // 头像

    }

}
