// Stand-in for the QQ SDK (com.tencent.tauth / com.tencent.connect), written for this app.
// Holds only the members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ sign-in without the QQ app or Tencent's servers. login() answers the listener on the main
 * thread with {"openid": "qq-" + appId, "access_token": "qq-token-" + appId,
 * "expires_in": "7776000"} (90 days). The session is valid once setOpenId/setAccessToken have
 * stored that answer, until logout().
 */
public class Tencent {
    private static boolean permissionGranted;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String appId = token.getAppId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", "qq-" + appId);
                    response.put("access_token", "qq-token-" + appId);
                    response.put("expires_in", "7776000");
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    /** login() answers directly, so there is never a QQ activity result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
