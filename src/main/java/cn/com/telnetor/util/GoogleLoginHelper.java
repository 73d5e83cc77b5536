package cn.com.telnetor.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Google 登录接口
 */
public interface GoogleLoginHelper {

    /**
     * 判断 Google 登录是否可用
     */
    boolean isAvailable();

    /**
     * 发起 Google 登录
     */
    void signIn(Activity activity, GoogleLoginCallback callback);

    /**
     * 处理 Activity 结果（用于登录回调）
     */
    default void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 默认不处理
    }
}
