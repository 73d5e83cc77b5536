/*
 * Builds loading dialogs in the loading_dialog style that the default back handling and outside
 * touches cannot cancel, while a key listener still dismisses them on the back key. The two
 * factories differ only in the content layout, and callers show and dismiss the returned dialog
 * themselves.
 */
package cn.com.telnetor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.com.telnetor.R;

public class DialogUtil {
    public static Dialog createLoadingDialog(Context context) {
        final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false); // 不可以用“返回键”取消
        loadingDialog.setContentView(R.layout.loading_dialog);// 设置布局
        // The listener runs before the dialog's own key handling, so back still closes it through
        // dismiss, which does not fire any cancel listener.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
                // Returning false passes the event on to the default handling, which adds nothing
                // here because cancel is off.
                return false;
            }
        });
        return loadingDialog;
    }

    /**
     * Same behaviour as createLoadingDialog, but with the loading_text_dialog layout.
     */
    public static Dialog createLoadingTextDialog(Context context) {
        final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false); // 不可以用“返回键”取消
        loadingDialog.setContentView(R.layout.loading_text_dialog);// 设置布局
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
                return false;
            }
        });
        return loadingDialog;
    }
}
