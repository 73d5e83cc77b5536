// Stand-in for the WinnerMicro OneShot library (com.winnermicro.smartconfig), written for this app.
// Holds only the members the app calls.
package com.winnermicro.smartconfig;

/**
 * A provisioning failure with its error number (103: the network is not supported).
 */
public class OneShotException extends Exception {
    private final int errorID;

    public OneShotException(int errorID, String message) {
        super(message);
        this.errorID = errorID;
    }

    public int getErrorID() {
        return errorID;
    }
}
