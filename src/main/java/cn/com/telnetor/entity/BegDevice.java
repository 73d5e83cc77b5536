/*
 * Holds one device record as six strings in mParams, addressed by the index constants. The
 * constructor fills every slot with an empty string, so no slot starts null.
 */
package cn.com.telnetor.entity;

import java.io.Serializable;

public class BegDevice implements Serializable{
    public static final int mDeviceId = 0;
    public static final int mDeviceType = 1;
    public static final int mDeviceName = 2;
    public static final int mDevice_url = 3;
    public static final int mDevice_begger = 4;
    public static final int mDevice_beggernick = 5;
    public static final int PARAM_COUNT = 6;
    public String mParams[] = new String[PARAM_COUNT];
    /**
     * The fixed serialVersionUID keeps serialized instances readable across class changes that
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public BegDevice() {
        for (int i = 0; i < mParams.length; i++) {
            mParams[i] = "";
        }
    }
}
