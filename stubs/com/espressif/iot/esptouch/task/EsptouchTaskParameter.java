// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.task;

/**
 * Stand-in values: packets go to 127.0.0.1 on the port in the system property
 * "standin.provision.port" (default 18266), one every 500 ms, in 2 s guide / 4 s data periods,
 * for at most 45 s.
 */
public class EsptouchTaskParameter implements IEsptouchTaskParameter {
    public static final String PORT_PROPERTY = "standin.provision.port";
    public static final int DEFAULT_PORT = 18266;

    @Override
    public long getIntervalGuideCodeMillisecond() {
        return 500;
    }

    @Override
    public long getIntervalDataCodeMillisecond() {
        return 500;
    }

    @Override
    public long getTimeoutGuideCodeMillisecond() {
        return 2000;
    }

    @Override
    public long getTimeoutTotalCodeMillisecond() {
        return 2000 + 4000;
    }

    @Override
    public long getWaitUdpSendingMillisecond() {
        return 45000;
    }

    @Override
    public String getTargetHostname() {
        return "127.0.0.1";
    }

    @Override
    public int getTargetPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }
}
