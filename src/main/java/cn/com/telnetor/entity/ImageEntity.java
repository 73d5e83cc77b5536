/*
 * A picked feedback image, held as its Uri, file path and decoded Bitmap. Values can be set only
 * through the constructor. The no-argument form leaves the Uri and Bitmap null.
 */
package cn.com.telnetor.entity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 反馈图片：无参构造为"添加图片"占位项，其路径为空串
 */
public class ImageEntity {

    private Uri imageUri;
    private String imagePath = "";
    private Bitmap bitmap;

    public ImageEntity() {
    }

    public ImageEntity(Uri imageUri, String imagePath, Bitmap bitmap) {
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.bitmap = bitmap;
    }

    public Uri getImageUri() {return imageUri;}
    public String getImagePath() {return imagePath;}
    public Bitmap getBitmap() {return bitmap;}
}
