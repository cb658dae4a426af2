/*
 * Empty LoginResult implementation that buildLoginInfo stores as the session of each WeChat
 * LoginInfo.
 */
package wechat.login;

import loginapi.LoginResult;

public class LoginPayload implements LoginResult {
}
