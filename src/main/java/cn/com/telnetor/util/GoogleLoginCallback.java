package cn.com.telnetor.util;

/**
 * Google登录结果回调接口
 */
public interface GoogleLoginCallback {
    /**
     * Google登录成功回调
     * @param googleId Google用户ID
     * @param email Google用户邮箱
     * @param displayName 用户显示名称
     * @param idToken Google ID Token
     */
    void onSuccess(String googleId, String email, String displayName, String idToken);

    /**
     * Google登录失败回调
     * @param errorCode 错误码
     */
    void onFailure(int errorCode);
}
