/*
 * Sends an HTTP POST through the MyAsyncTask base, to the first parameter used as it stands as the
 * whole URL, with no prefix and no escaping. With a file from the constructor it posts the file;
 * otherwise it posts a plain request through mHttp. A true result sets succeed. displayResult uses
 * succeed to hand the response to Callback, or else to call CallbackError, or, when none is set,
 * to close the progress dialog and toast a network error.
 */
package cn.com.telnetor.util;

import android.content.Context;

import cn.com.telnetor.R;

import java.io.File;

/**
 * 发送HTTP
 */
public class SendOtherHttpUtil extends MyAsyncTask {

    private Context mContext;
    private File mFile;

    public SendOtherHttpUtil(Context mContext, String msg) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessState(true);
    }

    public SendOtherHttpUtil(Context mContext, String msg, String title) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessTitle(title);
        reProcessState(true);
    }

    public SendOtherHttpUtil(Context mContext, String msg, String title, boolean showDialog) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessTitle(title);
        reProcessState(showDialog);
    }

    public SendOtherHttpUtil(Context mContext, String msg, boolean showDialog) {
        super(mContext, msg);
        mFile = null;
        this.mContext = mContext;
        reProcessState(showDialog);
    }

    public SendOtherHttpUtil(Context mContext, File mFile) {
        super(mContext, null);
        this.mContext = mContext;
        this.mFile = mFile;
        reProcessState(true);
    }

    public SendOtherHttpUtil(Context mContext, File mFile, boolean showDialog) {
        super(mContext, null);
        this.mContext = mContext;
        this.mFile = mFile;
        reProcessState(showDialog);
    }

    /**
     * Written only by doExcetue and never cleared, so each request needs its own instance.
     */
    private boolean succeed = false;

    @Override
    protected String doExcetue(String... param) {
        try {
            StringBuffer receive = new StringBuffer();
            // Used as it stands, so the caller supplies a complete URL that is already encoded.
            String url = param[0];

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
            // A failed post returns the received body while succeed stays false, so displayResult
            // takes the error path.
            return receive.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only on an exception, which displayResult reports as an error too.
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
        // On success with no Callback set, the result is dropped; a null result on failure
        // triggers neither the error callback nor the toast.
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
}
