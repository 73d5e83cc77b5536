/*
 * Runs on its own thread, listening for UDP broadcasts on port 65534 and handing each datagram to
 * a short-lived SendBroadcast thread. That thread checks the frame markers and pulls out a MAC
 * address, an IPv4 address, a device type byte and a name. It formats them as a JSON string and
 * sends that string in an Android broadcast intent. The loop runs until another thread sets
 * IsThreadDisable, which is checked after each receive or one-second timeout.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * 接收UDP广播服务
 */
public class UDPReceiveSocketService extends Thread {
    private static final int RECEIVE_PORT = 65534;
    private WifiManager.MulticastLock lock;
    /**
     * Volatile so that a write from another thread is seen by the receive loop; setting it to true
     * stops the thread within about one second.
     */
    public volatile Boolean IsThreadDisable = false;
    private Context mContext;

    public UDPReceiveSocketService(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        byte[] inBuf = new byte[1024];
        DatagramPacket inPack = null;

        try (DatagramSocket mDatagramSocket = new DatagramSocket(RECEIVE_PORT)) {
            mDatagramSocket.setBroadcast(true);
            // The one-second timeout lets the loop recheck IsThreadDisable instead of blocking
            // forever in receive.
            mDatagramSocket.setSoTimeout(1000);
            inPack = new DatagramPacket(inBuf, inBuf.length);

            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            lock = manager.createMulticastLock("UDPwifi");

            while (!IsThreadDisable) {
                // The multicast lock is held only around each receive and is released after every
                // packet or timeout. Any exception other than a timeout leaves the loop and ends
                // the thread.
                lock.acquire();
                try {
                    mDatagramSocket.receive(inPack);
                    // getData returns the packet's backing array, which the next receive
                    // overwrites, so the SendBroadcast constructor clones it here, before the loop
                    // continues.
                    new SendBroadcast(inPack.getData()).start();

                } catch (SocketTimeoutException e) {

                }
                lock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public class SendBroadcast extends Thread {
        private byte[] mBuffer;

        public SendBroadcast(byte[] buffer) {
            mBuffer = buffer.clone();
        }

        @Override
        public void run() {
            if (mBuffer[0] != 0x0b) {
                return;
            }
            // Bytes 1 and 2 form a big-endian unsigned length; for example, 0x00 0x14 gives 20.
            int Count = getIntByByte(mBuffer[1]) * 256 + getIntByByte(mBuffer[2]);

            // With Count 20, the trailer must be 0, 0, 0x0e at indices 21 to 23. The length check
            // keeps those reads inside the 1024-byte buffer.
            if (Count + 3 < mBuffer.length && mBuffer[Count + 1] == 0 && mBuffer[Count + 2] == 0
                    && mBuffer[Count + 3] == 0x0e) {
                // Frames whose byte 9 is anything other than 0x81 are dropped.
                if (!getHexString(mBuffer[9]).equals("81")) {
                    return;

                }
                String MAC = getHexString(mBuffer[3]) + "-" + getHexString(mBuffer[4]) + "-" + getHexString(mBuffer[5]) + "-" + getHexString(mBuffer[6]) + "-" + getHexString(mBuffer[7]) + "-" + getHexString(mBuffer[8]);
                String IPAddress = getIntByByte(mBuffer[10]) + "." + getIntByByte(mBuffer[11]) + "." + getIntByByte(mBuffer[12]) + "." + getIntByByte(mBuffer[13]);
                // Stored as a signed byte, so devType+"" prints values above 127 as negatives; for
                // example, 0x8B becomes "-117".
                byte devType = mBuffer[14];
                if (Count > 14)
                {
                    Log.e("tests", "length:"+Count);
                    // The name takes indices 15 through Count, so Count 20 gives 6 bytes, decoded
                    // with the platform default charset. A frame with a Count of 14 or less sends
                    // nothing.
                    byte[] NameBuf = new byte[Count - 14];
                    for (int j = 0; j < NameBuf.length; j++) {
                        NameBuf[j] = mBuffer[j + 15];
                    }
                    String Name = new String(NameBuf);
                    String mJsonBuffer = getJsonString(MAC,Name, IPAddress, devType+"");
                    Log.e("tests", "mJsonBuffer:"+mJsonBuffer);
                    if (mBuffer[0] != 0x0b) {
                        return;
                    }
                    Intent intent = new Intent("cn.com.telnetor.android.UDPreceive");
                    intent.putExtra("json", mJsonBuffer);
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

    public String getHexString(byte b) {
        // Masking with 0xff makes a negative byte print as two digits, so -1 gives "FF", and a
        // single digit is padded, so 5 gives "05".
        String Hex = Integer.toHexString(b & 0xff).toUpperCase();
        if (Hex.length() < 2)
            Hex = "0" + Hex;
        return Hex;
    }

    public String getHexStringByList(byte[] B) {
        StringBuffer buffer = new StringBuffer();
        for (byte mb : B) {
            String Hex = Integer.toHexString(mb & 0xff).toUpperCase();
            if (Hex.length() < 2)
                Hex = "0" + Hex;
            // A comma follows every byte, including the last, so {1, -1} gives "01,FF,".
            buffer.append(Hex).append(",");
        }
        return buffer.toString();
    }

    public String getJsonString(String MAC, String Name, String ipaddress, String devType) {
        // Builds a flat JSON object by concatenation, with type fixed to "oneshot" and the other
        // four values inserted as given.
        return "{\"type\":\"oneshot\",\"mac\":\"" + MAC + "\",\"ip\":\"" + ipaddress + "\",\"devtype\":\"" + devType + "\",\"name\":\"" + Name + "\"}";

    }

    public int getIntByByte(byte b) {
        // Returns the unsigned value from 0 to 255; for example, -64 gives 192.
        return b & 0xff;
    }
}
