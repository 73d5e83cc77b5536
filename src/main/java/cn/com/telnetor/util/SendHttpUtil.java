/*
 * Sends an HTTP POST through the MyAsyncTask base. doExcetue appends the first parameter to the
 * url string resource, escaping "+" as %2B. It then posts through mHttp, with the file if a
 * constructor was given one, or as a plain request if not. A true result from the post sets
 * succeed. displayResult uses succeed to pass the response text to Callback, or else to call
 * CallbackError, or, when no CallbackError is set, to close the progress dialog and show a
 * network-error toast. The constructors differ only in the message, title and showDialog flag
 * given to the base.
 */
package cn.com.telnetor.util;

import android.content.Context;

import cn.com.telnetor.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 发送HTTP
 */
public class SendHttpUtil extends MyAsyncTask {

    private Context mContext;
    private File mFile;

    public SendHttpUtil(Context mContext, String msg) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessState(true);
    }

    public SendHttpUtil(Context mContext, String msg, String title) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessTitle(title);
        reProcessState(true);
    }

    public SendHttpUtil(Context mContext, String msg, String title, boolean showDialog) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessTitle(title);
        reProcessState(showDialog);
    }

    public SendHttpUtil(Context mContext, String msg, boolean showDialog) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessState(showDialog);
    }

    public SendHttpUtil(Context mContext, File mFile) {
        super(mContext, null);
        this.mContext = mContext;
        this.mFile = mFile;
        reProcessState(true);
    }

    public SendHttpUtil(Context mContext, File mFile, boolean showDialog) {
        super(mContext, null);
        this.mContext = mContext;
        this.mFile = mFile;
        reProcessState(showDialog);
    }

    /**
     * Set only by doExcetue and never reset, so each request needs its own instance.
     */
    private boolean succeed = false;

    public static String download_url = "";

    @Override
    protected String doExcetue(String... param) {
        try {
            StringBuffer receive = new StringBuffer();
            // Only "+" is escaped here, so any other reserved characters in values must already be
            // encoded, for example with encode. An empty param array throws, and the catch returns
            // "".
            String url = mContext.getString(R.string.url) + param[0].replace("+", "%2B");

            if (mFile != null) {
                if (mHttp.UIPostFile(url, receive, HttpUtil.TimeOut, mFile, mContext)) {
                    succeed = true;
                    return receive.toString();
                }
            } else {
                if (mHttp.UIPost(url, receive, HttpUtil.TimeOut)) {
                    succeed = true;
                    return receive.toString();
                }
            }
            // A failed post returns whatever body was received, which may not be empty, but
            // succeed stays false, so displayResult still treats it as an error.
            return receive.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception returns the empty text too, so displayResult takes the error path.
        return "";
    }

    /**
     * 正确返回
     */
    public interface Callback {
        void callback(String result);
    }

    private Callback m_callback = null;

    public void setCallback(Callback m_callback) {
        this.m_callback = m_callback;
    }

    /**
     * 错误返回
     */
    public interface CallbackError {
        void callbackError();
    }

    private CallbackError m_callbackError = null;

    public void setCallbackError(CallbackError m_callbackError) {
        this.m_callbackError = m_callbackError;
    }

    @Override
    protected void displayResult(String result) {
        // On success with no Callback set, nothing happens; a null result on failure also does
        // nothing.
        if (succeed) {
            if (m_callback != null) {
                m_callback.callback(result);
            }
        } else {
            if (result != null) {
                if (m_callbackError != null) {
                    m_callbackError.callbackError();
                } else {
                    CloseProcessDialog();
                    ToastUtils.showToast(mContext, R.string.net_error);
                }
            }
        }
    }

    /**
     * Encodes a value for the query that doExcetue posts; a space becomes %20, as "+" is sent as %2B.
     */
    public static String encode(String value) {
        try {
            // String.valueOf makes a null value into the text "null", which is then encoded as
            // such.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public static String version_url = "https://updates.example/download/ver.txt";
}
