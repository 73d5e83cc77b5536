/*
 * No-op Google login helper: it reports login as unavailable, ignores the activity, and its signIn
 * never calls back.
 */
package cn.com.telnetor.util;

import android.app.Activity;

/**
 * Google 登录帮助类的空实现，Google 登录不可用
 */
public class GoogleLoginHelperImpl implements GoogleLoginHelper {

    public GoogleLoginHelperImpl(Activity activity) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void signIn(Activity activity, GoogleLoginCallback callback) {
    }
}
