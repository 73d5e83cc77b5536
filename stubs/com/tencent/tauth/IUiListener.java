// Stand-in for the QQ SDK (com.tencent.tauth / com.tencent.connect), written for this app.
// Holds only the members the app calls.
package com.tencent.tauth;

/**
 * Answer of a QQ call, on the main thread.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
