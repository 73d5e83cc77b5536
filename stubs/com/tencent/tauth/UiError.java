// Stand-in for the QQ SDK (com.tencent.tauth / com.tencent.connect), written for this app.
// Holds only the members the app calls.
package com.tencent.tauth;

/**
 * A failed QQ call.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
