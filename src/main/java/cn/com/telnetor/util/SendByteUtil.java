/*
 * Builds the byte frames sent to a device and decodes the frames it sends back. Each builder puts
 * a command code in byte 0 and casts each field to one byte, so only the low 8 bits of an int
 * survive. The exceptions are sec and optTime, which are split big-endian over two bytes. The
 * getGet methods and getWaterHistory send only their code and a zero byte. notifyBytes reads a
 * reply's code and writes decoded values as strings into the device's mParams slots, or keeps
 * whole frames in mJobs or mJobs2.
 */
package cn.com.telnetor.util;

import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.util.DbManager.Device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendByteUtil {

    public static byte[] getSetLed(int r, int g, int b, int model) {
        // Only the upper bound is capped; no lower bound is set.
        if (r >= 250) r = 250;
        if (b >= 250) b = 250;
        if (g >= 250) g = 250;

        int w = 0;

        // When all three channels are equal, the value moves to the white byte. For example,
        // (100,100,100) gives w=100 with r=g=b=0, and (255,255,255) is first capped to 250 and
        // gives w=250.
        if (r == 250 && g == 250 && b == 250) {
            w = 250;
            r = 0;
            g = 0;
            b = 0;
        } else if (r == g && g == b) {
            w = r;
            r = 0;
            g = 0;
            b = 0;
        }

        return new byte[]{(byte) 34, (byte) model, (byte) r, (byte) g, (byte) b, (byte) w};
    }

    /**
     * Five bytes: code 35, output number, state, then sec big-endian. For example, sec 300 gives
     * 0x01, 0x2C; above 65535, only the low 16 bits are sent.
     */
    public static byte[] getSetOutOpt(int state, int onum, int sec) {
        return new byte[]{(byte) 35, (byte) onum, (byte) state, (byte) ((sec >> 8) & 0xff),
                (byte) (sec & 0xff)};
    }

    public static byte[] getSetConfigs(int autoLight, int waterAlarm, int waterLoving, int autoWatering, int
            fatigueWarning, int volume,
                                       int soilMoistureAlarm, int taskType, int k1,
                                       int k2, int k3, int k4) {
        // Frame order differs from parameter order: soilMoistureAlarm comes before waterLoving, and
        // waterAlarm after autoWatering. Three zero bytes pad the frame to 16.
        return new byte[]{(byte) 36, (byte) autoLight, (byte) soilMoistureAlarm, (byte) waterLoving,
                (byte) autoWatering, (byte) waterAlarm, (byte) fatigueWarning, (byte) volume,
                (byte) taskType, (byte) k1, (byte) k2, (byte) k3,
                (byte) k4, 0, 0, 0};
    }

    public static byte[] getSetTiming(int id, int repeat, int hour, int minute, int music, int r,
                                      int g, int b, int ledm, int flag, int v, int
                                              opt,
                                      int optTime, String deviceShowType) {
        // Types in deviceShowType1 get 15 bytes without optTime. Others get 17 bytes, with
        // optTime big-endian at 14–15 and flag last.
        int len = 17;
        if (GlobalManager.deviceShowType1.contains(deviceShowType)) {
            len = 15;
        }
        byte[] bytes = new byte[len];
        bytes[0] = (byte) 37;
        bytes[1] = (byte) 1;
        bytes[2] = (byte) id;
        bytes[3] = (byte) repeat;
        bytes[4] = (byte) hour;
        bytes[5] = (byte) minute;
        bytes[6] = (byte) music;
        // ledm comes before the colour bytes, and opt comes before v, so the frame order differs
        // from the parameter order.
        bytes[7] = (byte) ledm;
        bytes[8] = (byte) r;
        bytes[9] = (byte) g;
        bytes[10] = (byte) b;
        bytes[11] = (byte) 0;
        bytes[12] = (byte) opt;
        bytes[13] = (byte) v;
        // Must give the same answer as the length check above, since the else branch writes
        // indexes 15 and 16.
        if (GlobalManager.deviceShowType1.contains(deviceShowType)) {
            bytes[14] = (byte) flag;
        } else {
            bytes[14] = (byte) ((optTime >> 8) & 0xFF);
            bytes[15] = (byte) (optTime & 0xFF);
            bytes[16] = (byte) flag;
        }
        return bytes;
    }

    public static byte[] getSetMusic(int music) {
        return new byte[]{(byte) 38, (byte) music};
    }

    public static byte[] getSetTimingMode2(int id, int v, int day, int hour, int minute,
                                           int second, int optTime, int flag) {
        // Only indexes 0–10 are written; 11–14 keep the zero that a new array starts with.
        byte[] bytes = new byte[15];
        bytes[0] = (byte) 39;
        bytes[1] = (byte) 1;
        bytes[2] = (byte) id;
        bytes[3] = (byte) v;
        bytes[4] = (byte) day;
        bytes[5] = (byte) hour;
        bytes[6] = (byte) minute;
        bytes[7] = (byte) second;
        // optTime big-endian; for example, 90 gives 0x00, 0x5A.
        bytes[8] = (byte) ((optTime >> 8) & 0xFF);
        bytes[9] = (byte) (optTime & 0xFF);
        bytes[10] = (byte) flag;
        return bytes;
    }

    public static byte[] getSetChuanGanQi(int type) {
        // Six bytes; only the code and type are set, and the other four stay zero.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) 40;
        bytes[1] = (byte) type;
        return bytes;
    }

    public static byte[] getGetSensors() {
        return new byte[]{(byte) 17, (byte) 0};
    }

    public static byte[] getGetLed() {
        return new byte[]{(byte) 18, (byte) 0};
    }

    public static byte[] getGetOutOpt() {
        return new byte[]{(byte) 19, (byte) 0};
    }

    public static byte[] getGetConfigs() {
        return new byte[]{(byte) 20, (byte) 0};
    }

    public static byte[] getGetTimging() {
        return new byte[]{(byte) 21, (byte) 0};
    }

    public static byte[] getGetAll() {
        return new byte[]{(byte) 22, (byte) 0};
    }

    public static byte[] getGetTimging2() {
        return new byte[]{(byte) 23, (byte) 0};
    }

    public static byte[] getGetDevice() {
        return new byte[]{(byte) 25, (byte) 0};
    }

    public static byte[] getWifiId() {
        // 19 bytes: code 64 followed by 18 zero bytes.
        byte[] bytes = new byte[19];
        bytes[0] = (byte) 64;
        for (int i = 0; i < 18; i++) {
            bytes[i + 1] = (byte) 0;
        }
        return bytes;
    }

    public static byte[] getWaterHistory() {
        return new byte[]{(byte) 70, (byte) 0};
    }

    /**
     * Dispatches on frame[0]. Unknown codes are ignored. Each case reads fixed indexes, so frame must
     * be long enough for its code.
     */
    public static void notifyBytes(DbManager.Device device, byte[] frame) {
        String s = "";
        for (int i = 0; i < frame.length; i++) {
            s += frame[i] + ",";
        }
        // An empty frame throws ArrayIndexOutOfBoundsException here.
        switch (frame[0]) {
            // Bit n of the mask always reads frame[n+2]. For example, mask 0x05 sets temperature
            // from frame[2] and soil moisture from frame[4] and leaves frame[3] unread.
            case 1:
                // frame[1] is a mask. Each set bit copies one following byte, unsigned (0–255), into
                // a fixed slot. Slots do not follow bit order: 0x04 goes to 12 and 0x08 goes to
                // 11.
                if ((frame[1] & 0x01) == 0x01) device.mParams[Device.mDeviceTemp] = (frame[2] & 0xff) + "";
                if ((frame[1] & 0x02) == 0x02) device.mParams[Device.mDeviceHumidity] = (frame[3] & 0xff) + "";
                if ((frame[1] & 0x04) == 0x04) device.mParams[Device.mDeviceSoilmoisture] = (frame[4] & 0xff) + "";
                if ((frame[1] & 0x08) == 0x08) device.mParams[Device.mDeviceLighting] = (frame[5] & 0xff) + "";
                if ((frame[1] & 0x10) == 0x10) device.mParams[Device.mDeviceUltraviolet] = (frame[6] & 0xff) + "";
                if ((frame[1] & 0x20) == 0x20) device.mParams[Device.mDeviceWaterLine] = (frame[7] & 0xff) + "";
                break;
            case 2:
                device.mParams[Device.mDeviceModel] = (frame[1] & 0xff) + "";
                // Alpha is forced to 0xFF. For example, bytes 255,0,0 give 0xFFFF0000, stored as
                // the signed decimal "-65536".
                int rgb = 0xFF000000 | ((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8)
                        | (frame[4] & 0xFF);
                device.mParams[Device.mDeviceColor] = rgb + "";
                break;
            // For example, mask 0x05 with frame[2] = 0x06 stores "0" for output 1 and "1" for
            // output 3, and leaves outputs 2 and 4 unchanged.
            case 3:
                // Mask bit n selects bit n of frame[2], stored as "0" or "1".
                if ((frame[1] & 0x01) == 0x01) device.mParams[Device.mDeviceVcc1control] = (frame[2] & 0x01) + "";
                if ((frame[1] & 0x02) == 0x02) device.mParams[Device.mDeviceVcc2control] = ((frame[2] >> 1) & 0x01) + "";
                if ((frame[1] & 0x04) == 0x04) device.mParams[Device.mDeviceVcc3control] = ((frame[2] >> 2) & 0x01) + "";
                if ((frame[1] & 0x08) == 0x08) device.mParams[Device.mDeviceVcc4control] = ((frame[2] >> 3) & 0x01) + "";
                break;
            case 4:
                // Unlike cases 1–3, these bytes are read signed, so 200 is stored as "-56". Bytes
                // 1–12 come in the same order that getSetConfigs writes them.
                device.mParams[Device.mDeviceAutoLight] = frame[1] + "";
                device.mParams[Device.mDeviceSoilMoistureAlarm] = frame[2] + "";
                device.mParams[Device.mDeviceWaterLoving] = frame[3] + "";
                device.mParams[Device.mDeviceAutoWatering] = frame[4] + "";
                device.mParams[Device.mDeviceWaterAlarm] = frame[5] + "";
                device.mParams[Device.mDeviceFatigueWarning] = frame[6] + "";
                device.mParams[Device.mDeviceVolume] = frame[7] + "";
                device.mParams[Device.mDeviceTaskType] = frame[8] + "";
                device.mParams[Device.mDeviceK1DongLi] = frame[9] + "";
                device.mParams[Device.mDeviceK2DongLi] = frame[10] + "";
                device.mParams[Device.mDeviceK3DongLi] = frame[11] + "";
                device.mParams[Device.mDeviceK4DongLi] = frame[12] + "";
                break;
            case 5:
                // Keeps the whole array, code byte included, by reference, not a copy.
                device.mJobs = frame;
                break;
            case 7:
                device.mJobs2 = frame;
                break;
            case 8:
                int num = 0;
                // frame[2..5] form a big-endian 32-bit value. For example, 00 00 01 02 gives 258,
                // stored as "25.8" in the fields divided by 10.
                num = ((frame[2] & 0xff) << 24) & 0xff000000;
                num = num | ((frame[3] & 0xff) << 16) & 0xff0000;
                num = num | ((frame[4] & 0xff) << 8) & 0xff00;
                num = num | (frame[5] & 0xff) & 0xff;
                // frame[1] selects which reading this is. Readings divided by 10 carry one decimal
                // place.
                switch (frame[1]) {
                    case 1:
                        // Division yields a double string, so 250 is stored as "25.0". Undivided
                        // readings stay whole, and bytes FF FF FF FF give "-1".
                        device.mParams[Device.mDeviceSoilmoisture] = (num / 10.0) + "";//获取Tb
                        break;//Tb
                    case 2:
                        device.mParams[Device.mDeviceSoilTemp] = (num / 10.0) + "";//获取Tc1
                        break;//Tc
                    case 3:
                        device.mParams[Device.mDeviceDianDao] = num + "";//获取Ec1
                        break;//E
                    case 4:
                        device.mParams[Device.mDevicePH] = (num / 10.0) + "";//获取PH
                        break;//PH
                    case 5:
                        device.mParams[Device.mDeviceD] = num + "";//获取d1
                        break;//d1
                    case 6:
                        device.mParams[Device.mDeviceL] = num + "";//获取d2
                        break;//d2
                    case 7:
                        device.mParams[Device.mDeviceJ] = num + "";//获取d3
                        break;//d3
                    case 8:
                        device.mParams[Device.mDeviceYanDu] = num + "";//获取be
                        break;//Beta
                    case 9:
                        device.mParams[Device.mDeviceTDS] = num + "";//获取alpha
                        break;//Alpha

                    case 10:
                        device.mParams[Device.mDeviceHumidity] = (num / 10.0) + "";//获取Ta
                        break;//Ta
                    case 11:
                        device.mParams[Device.mDeviceTemp] = (num / 10.0) + "";//获取Humi
                        break;//Humi
                    case 12:
                        device.mParams[Device.mDeviceLighting] = (num / 10.0) + "";//获取Tds
                        break;//Tds
                    case 13:
                        device.mParams[Device.mDeviceUltraviolet] = (num / 10.0) + "";//获取Co2
                        break;//Co2
                    case 14:
                        device.mParams[Device.mDeviceCO2] = num + "";//获取Ec2
                        break;//Ec2
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Removes every whitespace character; for example, " a b\tc\n" gives "abc", and null gives "".
     * The \s* branch matches each whitespace run, and its empty matches remove nothing.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }
}
