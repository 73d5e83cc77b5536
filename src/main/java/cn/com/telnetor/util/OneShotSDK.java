/*
 * Runs a UDP smart-config session on a worker thread. startLink stores the password, raises
 * isStart and starts UDPReqThread. That thread returns at once if Wi-Fi is off; otherwise it calls
 * startConfig again and again, 10 ms apart, while isStart holds and each call returns true.
 * However the thread ends, it posts confPost to the handler, which clears isStart, stops the SDK
 * session and shows a toast for error id 103. stopConfig ends the loop from outside in the same
 * way. isStart, psw and errorId are shared by the caller, the worker and the handler.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import cn.com.telnetor.R;

import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.ISmartConfig;
import com.winnermicro.smartconfig.OneShotException;
import com.winnermicro.smartconfig.SmartConfigFactory;

public class OneShotSDK {

    private Context context;

    private SmartConfigFactory factory = null;
    private ISmartConfig smartConfig = null;
    private boolean isStart = false;
    /**
     * Bound to the Looper of the thread that builds this object, so confPost runs there; that
     * thread must have a Looper, such as the main thread.
     */
    private Handler handler = new Handler();
    private int errorId = 0;
    private String psw = null;

    public OneShotSDK(Context context) {
        this.context = context;

        factory = new SmartConfigFactory();

        smartConfig = factory.createSmartConfig(ConfigType.UDP, context);
    }

    public void startLink(String psw) {
        try {
            this.psw = psw;
            isStart = true;
            new Thread(new UDPReqThread()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopConfig() {
        isStart = false;
        smartConfig.stopConfig();
    }

    class UDPReqThread implements Runnable {
        @Override
        public void run() {
            // Reset on each run so that an id from an earlier run cannot raise the toast.
            errorId = 0;
            try {
                //check wifi network
                if (!((WifiManager) context.getApplicationContext().getSystemService(Context
                        .WIFI_SERVICE)).isWifiEnabled()) {
                    // The finally block still runs, so confPost stops the session even here.
                    return;
                }

                // Ends when stopConfig clears isStart or when startConfig returns false.
                while (isStart) {
                    //start
                    if (smartConfig.startConfig(psw)) {
                        Thread.sleep(10);
                    } else {
                        break;
                    }
                }

            } catch (OneShotException e) {
                e.printStackTrace();
                // Only OneShotException carries an id; any other exception leaves errorId at 0,
                // and no toast follows.
                errorId = e.getErrorID();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handler.post(confPost);
            }
        }
    }

    private Runnable confPost = new Runnable() {
        @Override
        public void run() {
            isStart = false;
            smartConfig.stopConfig();

            if (errorId == 103) {
                ToastUtils.showToast(context, R.string.not_supported_net);
            }
        }
    };

}
