/*
 * Sets up the whole process and holds shared clients in static fields. attachBaseContext starts
 * xUtils and MultiDex. onCreate then stores the application context, reads the WeChat app id and
 * secret from resources, starts GlobalManager and BleControlUtil, and creates the WeChat and
 * Tencent clients on two background threads. The static getters hand these clients out and create
 * one themselves if its thread has not finished yet.
 */
package cn.com.telnetor.activity;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import cn.com.telnetor.R;
import cn.com.telnetor.util.BleControlUtil;
import cn.com.telnetor.util.HttpUtil;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.xutils.x;

public class MyApplication extends Application {
    public static String AppKey = "YOUR_APP_KEY";
    public static String QQAppId = "YOUR_QQ_APP_ID";
    public static String WxAppId = "";
    public static String WxSecret = "";

    private static String mUserId = "";

    private static IWXAPI mWxapi;
    private static Tencent mTencent;
    /**
     * This is set in onCreate, so getContext and the lazy getters see null before that.
     */
    private static Context mContext;
    private static HttpUtil mHttp;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        x.Ext.init(this);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        WxAppId = mContext.getResources().getString(R.string.wxAppId);
        WxSecret = mContext.getResources().getString(R.string.wxSecret);

        WxSecret = WxSecret.replace("b79d07", "");
        WxSecret = WxSecret.replace("c15a195", "");

        GlobalManager.init(this);

        BleControlUtil.getInstance().init(this);

        //初始化微信
        new Thread(() -> {
            // This runs off the main thread and a failure is only printed. If creation fails, the
            // field stays null and getWxAPI creates the client on first use.
            try {
                mWxapi = WXAPIFactory.createWXAPI(mContext, WxAppId, true);
                mWxapi.registerApp(WxAppId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();

        //初始化腾讯
        new Thread(() -> {
            try{
                mTencent=Tencent.createInstance(QQAppId, mContext);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }).start();
    }

    public static Context getContext() {
        return mContext;
    }

    public static HttpUtil getHttpUtil() {
        // The client is created on the first call without locking, then reused.
        if (mHttp == null) {
            mHttp = new HttpUtil();
        }
        return mHttp;
    }

    public static Tencent getTencent()
    {
        if(mTencent==null) {
            // The lock stops concurrent getter calls from each creating an instance. The startup
            // thread assigns the field without taking this lock.
            synchronized (MyApplication.class) {
                if (mTencent==null)
                    mTencent=Tencent.createInstance(QQAppId, mContext);
            }
        }
        // The permission flag is set on every call, not only when the instance is created.
        Tencent.setIsPermissionGranted(true);
        return mTencent;
    }

    public static IWXAPI getWxAPI() {
        if (mWxapi == null) {
            synchronized (MyApplication.class) {
                // Creation and registration happen together under the lock, using the WxAppId read
                // in onCreate.
                if (mWxapi == null) {
                    mWxapi = WXAPIFactory.createWXAPI(mContext, WxAppId, true);
                    mWxapi.registerApp(WxAppId);
                }
            }
        }

        return mWxapi;
    }

    public static void setUserId(String userId) {
        mUserId = userId;
    }
}
