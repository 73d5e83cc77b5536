/*
 * Small file helpers: one saves a bitmap as a JPEG on external storage, and one copies an input
 * stream into an output stream.
 */
package cn.com.telnetor.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static File saveBitmapFile(Bitmap bitmap) {
        // The file name is fixed on the storage root, so each call overwrites the previous image.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/Temporary.jpg");
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            // On failure the same File is still returned, even though it may be missing or only
            // partly written.
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 从输入流读取保存到输出流。
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        // Reads in 1024-byte chunks until end of stream; any error ends the copy silently, and
        // neither stream is closed here.
        try {
            byte[] bytes = new byte[1024];
            int count = 0;
            while ((count = is.read(bytes, 0, 1024)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

}
