/*
 * Base AsyncTask with an optional loading dialog. Subclasses override doExcetue, which runs on the
 * worker thread, and displayResult, which runs on the UI thread before the dialog closes. The
 * dialog opens in onPreExecute when a message was given to the constructor or displayDialog was
 * called before execute, and it closes on completion or cancellation.
 */
package cn.com.telnetor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.com.telnetor.activity.MyApplication;

public class MyAsyncTask extends AsyncTask<String, Integer, String> {
    protected static HttpUtil mHttp;
    /**
     * Static, so every task shares it: reProcessState(false) on one task stops later tasks from
     * showing their dialogs until some task sets it back to true.
     */
    private static boolean mCon = true;
    protected String message = "";
    protected String title = "";
    protected boolean isOpenDialog = false;
    protected int style = 0;
    protected Context mContext;
    public Dialog process_dialog = null;

    public MyAsyncTask(Context ctx) {
        this(ctx, null);
    }

    public MyAsyncTask(Context ctx, String msg) {
        mContext = ctx;
        if (msg != null) {
            message = msg;
            isOpenDialog = true;
        }
        // Also static, and reassigned from MyApplication each time a task is constructed.
        mHttp = MyApplication.getHttpUtil();
    }

    /**
     * 显示对话框消息
     *
     * @param msg
     */
    public void displayDialog(String msg) {
        message = msg;
        isOpenDialog = true;
    }

    @Override
    protected void onPreExecute() {
        if (isOpenDialog) {
            OpenProcessDialog(mContext);
        }
    }

    protected void reProcessTitle(String title) {
        if (isOpenDialog) {
            repProcessTitle(title);
        }
    }

    /**
     * Changes the shared flag only when this task has its dialog turned on.
     */
    protected void reProcessState(boolean con) {
        if (isOpenDialog) {
            mCon = con;
        }
    }

    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog is closed here
     * as well.
     */
    @Override
    protected void onCancelled() {
        if (isOpenDialog) {
            CloseProcessDialog();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        displayResult(result);
        if (isOpenDialog) {
            CloseProcessDialog();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... params) {
        return doExcetue(params);
    }

    protected void displayResult(String result) {
    }

    protected String doExcetue(String... params) {
        return null;
    }

    /**
     * 打开loading状态框，mCon 为 false 时不显示
     *
     * @param ctx
     */
    public void OpenProcessDialog(Context ctx) {
        // When the shared flag is false, no dialog is made and process_dialog stays null, which
        // CloseProcessDialog tolerates.
        if (mCon) {
            process_dialog = DialogUtil.createLoadingDialog(ctx);
            process_dialog.show();
        }
    }

    /**
     * 关闭loding状态框
     */
    public void CloseProcessDialog() {
        try {
            if (process_dialog != null) {
                process_dialog.dismiss();
                process_dialog = null;
            }
            process_dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
            process_dialog = null;
        }
    }

    /**
     * 替换 process dialog title 文本
     */
    public void repProcessTitle(String title) {
        this.title = title;
    }
}
