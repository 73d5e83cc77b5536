/*
 * Wraps the Esptouch smart-config sender. executeEsptouch encodes the SSID, password and BSSID
 * into guide and data codes through EsptouchGenerator, then a new thread sends them over UDP until
 * the total wait time passes or stopConfig is called. The generator field is set before the thread
 * starts, and the thread reads it when it runs. The interrupt flag is volatile so the sending loop
 * sees a stopConfig made on another thread; it is never cleared, so a stopped instance exits at
 * once on any later send.
 */
package cn.com.telnetor.util;

import cn.com.telnetor.activity.LinkSearchActivity;

import com.espressif.iot.esptouch.protocol.EsptouchGenerator;
import com.espressif.iot.esptouch.task.EsptouchTaskParameter;
import com.espressif.iot.esptouch.task.IEsptouchGenerator;
import com.espressif.iot.esptouch.task.IEsptouchTaskParameter;
import com.espressif.iot.esptouch.udp.UDPSocketClient;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.net.InetAddress;

/**
 * smart-config的sdk封装
 *
 */
public class EsptouchSDK {
    private static final int ONE_DATA_LEN = 3;

    private IEsptouchTaskParameter mParameter = new EsptouchTaskParameter();
    private UDPSocketClient mSocketClient;
    private IEsptouchGenerator generator;
    private volatile boolean mIsInterrupt = false;
    private LinkSearchActivity mActivity;

    public EsptouchSDK(LinkSearchActivity activity) {
        mActivity = activity;
        mSocketClient = new UDPSocketClient();
    }

    public void executeEsptouch(String SSID, String PWD, String BSSID) {
        byte[] apSsid = ByteUtil.getBytesByString(SSID);
        // A null password stays null and is handed to the generator as such.
        byte[] apPassword = null;
        if (PWD != null) {
            apPassword = ByteUtil.getBytesByString(PWD);
        }
        byte[] apBssid = TouchNetUtil.parseBssid2bytes(BSSID);
        InetAddress localInetAddress = TouchNetUtil.getLocalInetAddress(mActivity);
        generator = new EsptouchGenerator(apSsid, apBssid, apPassword, localInetAddress, null);
        new Thread(new UDPReqThread()).start();
    }

    /**
     * 发送广播数据
     */
    private void execute(IEsptouchGenerator generator) {
        long timeStart = System.currentTimeMillis();
        // Backdated by one full period so that the first pass sends guide code at once.
        long lastTimeSendGuideCode = timeStart - mParameter.getTimeoutTotalCodeMillisecond();
        byte[][] gcBytes2 = generator.getGCBytes2();
        byte[][] dcBytes2 = generator.getDCBytes2();
        long currentTime = timeStart;
        int index = 0;
        while (!mIsInterrupt) {
            // Each period begins with guide codes for up to the guide timeout, and data codes then
            // fill the rest of the period until the total period has elapsed since the guide burst
            // began.
            if (currentTime - lastTimeSendGuideCode >= mParameter.getTimeoutTotalCodeMillisecond()) {
                // send guide code
                while (!mIsInterrupt
                        && System.currentTimeMillis() - currentTime <
                        mParameter.getTimeoutGuideCodeMillisecond()) {
                    mSocketClient.sendData(gcBytes2, mParameter.getTargetHostname(),
                            mParameter.getTargetPort(), mParameter.getIntervalGuideCodeMillisecond());
                    // check whether the udp is send enough time
                    if (System.currentTimeMillis() - timeStart > mParameter.getWaitUdpSendingMillisecond()) {
                        break;
                    }
                }
                lastTimeSendGuideCode = currentTime;
            } else {
                // send data code
                mSocketClient.sendData(dcBytes2, index, ONE_DATA_LEN,
                        mParameter.getTargetHostname(), mParameter.getTargetPort(),
                        mParameter.getIntervalDataCodeMillisecond());
                // Each pass sends three data packets and then wraps the start index; with nine
                // data entries the index runs 0, 3, 6, 0.
                index += ONE_DATA_LEN;
                index %= dcBytes2.length;
            }
            currentTime = System.currentTimeMillis();
            // check whether the udp is send enough time
            if (currentTime - timeStart > mParameter.getWaitUdpSendingMillisecond()) {
                break;
            }
        }
    }

    class UDPReqThread implements Runnable {

        @Override
        public void run() {
            execute(generator);
        }
    }

    /**
     * Synchronized together with the flag check, so only the first call interrupts the socket
     * client and later calls do nothing.
     */
    public synchronized void stopConfig() {
        if (!mIsInterrupt) {
            mIsInterrupt = true;
            mSocketClient.interrupt();
        }
    }
}
