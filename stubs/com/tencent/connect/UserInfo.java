// Stand-in for the QQ SDK (com.tencent.tauth / com.tencent.connect), written for this app.
// Holds only the members the app calls.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ profile of the signed-in user. getUserInfo answers on the main thread with
 * {"ret": 0, "nickname": "QQ user <last 4 of openid>", "figureurl_qq_2": ""}, or onError
 * (100030, "not signed in") when the token has no valid session.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onError(new UiError(100030, "not signed in", null));
                    return;
                }
                try {
                    String openId = token.getOpenId();
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("nickname", "QQ user " + openId.substring(Math.max(0, openId.length() - 4)));
                    response.put("figureurl_qq_2", "");
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
