/*
 * Static helpers for image files. saveBitmap writes a bitmap as a JPEG file. getPath turns a Uri
 * into a readable file path, copying the content into the cache directory when no usable path
 * exists. decodeFile loads a file back into a Bitmap. Failures are printed and show up as a null
 * result or as a file that may not have been written.
 */
package cn.com.telnetor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具：保存Bitmap为JPEG、Uri转文件路径、读取图片文件
 */
public class BitmapUtil {

    /**
     * 把图片以JPEG写入path，返回该文件
     */
    public static File saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        // A bare file name has no parent, so mkdirs is called only when there is a parent folder
        // to create.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            // 100 is the top JPEG quality. The try-with-resources block closes the stream even if
            // compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The File is returned even when writing failed, so its existence is not guaranteed.
        return file;
    }

    /**
     * file:// 直接取路径；content:// 先查 MediaStore 的 _data 列，查不到则把内容复制到缓存文件
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri with no scheme is treated as a plain file path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        // Only the _data column is queried. If the provider lacks that column, returns null or
        // points to a missing file, the code falls through to copying.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (path != null && new File(path).exists()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timestamp in the name keeps copies from earlier calls from being overwritten.
        File file = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis() + ".jpg");
        try (InputStream is = resolver.openInputStream(uri);
             OutputStream os = new FileOutputStream(file)) {
            // openInputStream may return null; in that case nothing is copied and null is
            // returned.
            if (is == null) {
                return null;
            }
            FileUtil.CopyStream(is, os);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * BitmapFactory returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
