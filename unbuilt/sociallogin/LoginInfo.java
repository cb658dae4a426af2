/*
 * Plain holder for the session, token, user id and login type.
 */
package sociallogin;

import com.zenratra.auth.m.SType;

import thirdparty.LoginResult;

/**
 * 登陆返回信息
 */
public class LoginInfo {
    public LoginResult session;
    public String token;
    public String userId;
    public SType type;
}
