package sociallogin;

import com.zenratra.auth.m.SType;

/**
 * 登陆监听器
 */
public interface LoginListener {
    /**
     * 开始登陆
     * @param type 登陆类型
     */
    void onLoginStart(SType type);

    /**
     * 登陆成功回调
     * @param info 提供登陆成功后相关信息
     */
    void onLoginSuccess(LoginInfo info);

    /**
     * 登陆失败回调
     * @param type 登陆类型
     * @param code 错误码
     */
    void onLoginError(SType type, int code, String msg);
}
