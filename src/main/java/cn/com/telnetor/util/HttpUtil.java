/*
 * Convenience wrappers for one-off HTTP calls. Each Apache-based method makes a new HttpHandler,
 * applies the timeout in seconds, creates the client, sends, appends the handler's result text to
 * the caller's buffer and closes the client. UIPostFile instead uploads a file as multipart form
 * data through OkHttp.
 */
package cn.com.telnetor.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;

public class HttpUtil {

    public static int TimeOut = 30;//秒

    /**
     * 以GET方式取得响应实体，结果信息追加到 strResult
     *
     * @param url
     * @param input
     * @param strResult
     * @return 响应实体，失败时为 null
     */
    public HttpEntity get(String url, InputStream input, StringBuffer strResult, int timeOut) {
        HttpHandler hand = new HttpHandler();

        // Set before CreateHttp, which reads the timeout when it builds the client.
        hand.setTimeOut(timeOut);
        hand.CreateHttp();
        HttpEntity entity = hand.GetEntity(url);
        // Appended rather than replaced, so a reused buffer keeps its earlier text.
        strResult.append(hand.getResult());
        hand.CloseHttp();
        return entity;
    }

    public boolean UIPost(String url, String charSet, StringBuffer strResult, int timeOut) {
        boolean bResult = false;
        HttpHandler hand = new HttpHandler();
        hand.setCharSet(charSet);
        hand.setTimeOut(timeOut);
        hand.CreateHttp();
        // The URL's part after '?' becomes the form body, turned into bytes with the given
        // charset.
        bResult = hand.Post(url);
        strResult.append(hand.getResult());
        hand.CloseHttp();
        return bResult;
    }

    /**
     * 以POST方式提交，返回信息追加到 strResult
     *
     * @param url
     * @param strResult
     * @return 是否提交成功
     */
    public boolean UIPost(String url, StringBuffer strResult, int timeOut) {
        boolean bResult = false;
        HttpHandler hand = new HttpHandler();

        hand.setTimeOut(timeOut);
        hand.CreateHttp();
        bResult = hand.Post(url);
        strResult.append(hand.getResult());
        hand.CloseHttp();
        return bResult;
    }

    public boolean UIPostFile(String url, StringBuffer strResult, int timeOut, File file, Context context) {
        // The connect timeout is timeOut seconds and the read and write timeouts are five times
        // that; for example, 30 gives 30 s and 150 s.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut * 5L, TimeUnit.SECONDS)
                .writeTimeout(timeOut * 5L, TimeUnit.SECONDS)
                .build();

        // The file goes in the form field "userfile" under its own name as raw octet-stream.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM) // 设置为 multipart/form-data 类型
                .addFormDataPart("userfile", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream"))) // 添加文件
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Try-with-resources closes the response. The result is true only for a 2xx status with a
        // body, whose text is appended; other statuses append nothing.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    strResult.append(response.body().string());
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
