// Stand-in for the WinnerMicro OneShot library (com.winnermicro.smartconfig), written for this app.
// Holds only the members the app calls.
package com.winnermicro.smartconfig;

/**
 * One provisioning session.
 */
public interface ISmartConfig {
    /**
     * Sends one round for the phone's current Wi-Fi and the password, blocking for the round.
     * Returns true to be called again, false once stopConfig() ended the round.
     */
    boolean startConfig(String password) throws OneShotException;

    /** Ends the running round; a later startConfig starts a new one. */
    void stopConfig();
}
