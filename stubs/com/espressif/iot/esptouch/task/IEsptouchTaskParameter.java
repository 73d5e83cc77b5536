// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.task;

/**
 * Where and how fast the provisioning packets are sent.
 */
public interface IEsptouchTaskParameter {
    long getIntervalGuideCodeMillisecond();

    long getIntervalDataCodeMillisecond();

    long getTimeoutGuideCodeMillisecond();

    long getTimeoutTotalCodeMillisecond();

    long getWaitUdpSendingMillisecond();

    String getTargetHostname();

    int getTargetPort();
}
