/*
 * Shows a grid of picked images in which an entry with an empty path acts as the add tile, showing
 * an add icon and a count instead of a picture. Each picture comes from the entity's URI,
 * otherwise its bitmap, otherwise a decode of the file at its path.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.ImageEntity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class ImageGridAdapter extends BaseAdapter {

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * Replaced by the constructor argument, so the adapter reads the caller's vector directly.
     */
    private Vector<ImageEntity> mVector = new Vector();
    private LayoutInflater mlayoutInflater;

    public ImageGridAdapter(Context context, Vector<ImageEntity> vector) {
        mContext = context;
        mlayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVector = vector;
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
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mlayoutInflater.inflate(
                    R.layout.gv_image, null);
            viewHolder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            viewHolder.iv_image_add = (ImageView) convertView.findViewById(R.id.iv_image_add);
            viewHolder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (null != mVector) {
            ImageEntity imageEntity = mVector.get(position);
            // An empty path marks the add tile; getImagePath must not return null here.
            if (imageEntity.getImagePath().equals("")) {
                viewHolder.iv_image_add.setVisibility(View.VISIBLE);
                viewHolder.tv_count.setVisibility(View.VISIBLE);
                viewHolder.iv_image.setVisibility(View.GONE);
                // Counts the other entries as chosen images out of four; for example, a vector
                // holding the add tile and two images shows "2/4".
                viewHolder.tv_count.setText((mVector.size() - 1) + "/4");
            } else {
                viewHolder.iv_image_add.setVisibility(View.GONE);
                viewHolder.tv_count.setVisibility(View.GONE);
                viewHolder.iv_image.setVisibility(View.VISIBLE);
                // FIT_XY stretches the picture to fill the cell regardless of its aspect ratio.
                viewHolder.iv_image.setScaleType(ImageView.ScaleType.FIT_XY);
                try {
                    // Checks sources in order: the URI first, then an in-memory bitmap, then a
                    // decode of the file at the path.
                    if (imageEntity.getImageUri() != null) {
                        viewHolder.iv_image.setImageURI(imageEntity.getImageUri());
                    } else {

                        if (imageEntity.getBitmap() != null) {
                            viewHolder.iv_image.setImageBitmap(imageEntity.getBitmap());
                        } else {

                            // try-with-resources closes the stream after decoding; a missing file
                            // throws and lands in the catch below.
                            try (FileInputStream inputStream = new FileInputStream(new File(imageEntity.getImagePath()))) {
                                Bitmap headbitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD());
                                viewHolder.iv_image.setImageBitmap(headbitmap);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return convertView;
    }


    private class ViewHolder {
        ImageView iv_image;
        ImageView iv_image_add;
        TextView tv_count;
    }
}
