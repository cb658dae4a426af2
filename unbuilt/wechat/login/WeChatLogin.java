/*
 * Drives a WeChat OAuth login through a process-wide singleton and reports the outcome to a
 * LoginListener. login checks connectivity, registers the WeChat API and sends a SendAuth request
 * to the WeChat app. The token work then runs in LoginHandler as a chain of NetworkUtil fetches
 * keyed by what codes: 1 stores tokens and checks them (2), 2 fetches user info (4) if they are
 * valid or refreshes them (3) if not, 3 stores the new tokens and fetches user info, and 4 reports
 * success. login must run first, because it sets the context, listener and handler that the later
 * steps read.
 */
package wechat.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zenratra.auth.m.SType;
import com.zenratra.utils.AppUtils;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import loginapi.ThirdPartyLogin;
import sociallogin.LoginInfo;
import sociallogin.LoginListener;

/**
 * weixin login
 * <p>
 * 登录结果使用callback方式，回传给{@link LoginListener}，当认证成功时，
 * 回传一个{@link LoginInfo}实例。
 */

public class WeChatLogin implements ThirdPartyLogin {
    /**
     * Application context from the latest login; the handler's network checks and getAppId read
     * it.
     */
    private Context context;
    private final String logTag = "YiFans_[WeChatLogin] ";
    /**
     * Cached after the first non-empty meta-data read.
     */
    private String appId;
    /**
     * Created on the first initApi call and kept until logout sets it to null.
     */
    private IWXAPI api;
    /**
     * Replaced on every login, so each result, including one from an earlier login still in
     * progress, goes to the latest listener.
     */
    private LoginListener mLoginListener;
    /**
     * Created on the first login only, then reused by every later login and passed as the target
     * of each fetch in the chain.
     */
    private LoginHandler loginHandler;

    private WeChatLogin() {

    }

    public static WeChatLogin getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE once, when getInstance first loads this holder class, so callers
     * share a single WeChatLogin.
     */
    static class SingletonHolder {
        static WeChatLogin INSTANCE = new WeChatLogin();
    }

    /**
     * userId gets the nickname and token gets the unionid; for nickname "Tom" and unionid "u1",
     * the result has userId "Tom", token "u1" and type WECHAT.
     */
    private LoginInfo buildLoginInfo(String nickname, String unionId) {
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.type = SType.WECHAT;
        loginInfo.token = unionId;
        loginInfo.session = new LoginPayload();
        loginInfo.userId = nickname;
        return loginInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

    }

    @Override
    public void login(Activity activity, LoginListener callback) {
        // Thrown before any field is changed, so an earlier login's state stays intact.
        if (activity == null) {
            throw new RuntimeException("Activity can not be null!");
        }

        DLog.d(logTag + "_[login] start");
        // Storing the application context rather than the activity keeps the singleton from
        // referencing the activity after this call.
        this.context = activity.getApplicationContext();
        this.mLoginListener = callback;

        // When offline, error 404 is reported and no request is sent; with a null listener the
        // failure passes silently.
        if (!NetworkUtils.isConnected(context)) {
            if (mLoginListener != null) {
                mLoginListener.onLoginError(SType.WECHAT, 404, "Network has disconnected!");
            }
            return;
        }

        initApi(context);
        // Handler() binds to the calling thread's Looper, so the first login must run on a thread
        // that has one, and every later step runs on that thread.
        if (loginHandler == null) {
            loginHandler = new LoginHandler(activity);
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "yifans_wechat_login";
        // sendReq only hands the request to the WeChat app; nothing comes back through this
        // method.
        api.sendReq(req);
    }

    @Override
    public boolean logout(Context context) {
        try {
            if (api != null) {
                api.unregisterApp();
                api.detach();
            }
            api = null;
            return true;
        } catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }


    /**
     * Returns the first charset in the table for which encoding the string and decoding it again
     * gives the same string. Names the platform can't handle throw and are skipped. Plain ASCII
     * such as "Tom" already matches GB2312. If no entry matches, "" is returned and the getBytes
     * call in case 4 throws, which ends as error 104.
     */
    private static String detectEncoding(final String string) {
        String encodeTable[] = {
                "GB2312",
                "ISO-8859-1",
                "UTF-8",
                "GBK",
                "Big5",
                "UTF-16LE",
                "Shift_JIS",
                "EUC-JP"
        };
        for (int i = 0; i < encodeTable.length; i++) {
            try {
                if (string.equals(new String(string.getBytes(encodeTable[i]),
                        encodeTable[i]))) {
                    return encodeTable[i];
                }
            } catch (Exception e) {
            }
        }
        return "";
    }


    /**
     * 从应用 meta-data 读取微信 AppID，读取后缓存。
     */
    public String getAppId(Context context) {
        // A null or empty cache triggers a fresh lookup, so a missing key is looked up again on
        // every call.
        if(!TextUtils.isEmpty(appId)) {
            return appId;
        }
        // Reads through the stored this.context, not the parameter, so a login must have set that
        // field first.
        appId = AppUtils.getMetaDataInApp(this.context, "WECHAT_APPID");
        return appId;
    }


    /**
     * The api object is built once, but registerApp runs again on each login.
     */
    private void initApi(Context context) {
        String appId = getAppId(context);
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, appId, true);
        }
        api.registerApp(appId);
    }


    /**
     * Handles each fetch result on the Looper thread of the first login and keeps the current
     * tokens in its fields between steps.
     */
    @SuppressLint("HandlerLeak")
    private class LoginHandler extends Handler {
        String openId;
        String accessToken;
        String refreshToken;
        String scope;

        private final WeakReference<Activity> activityRef;

        public LoginHandler(Activity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The what code set by fetchUrl tells which request this reply answers.
            int requestCode = msg.what;
            BaseBundle bundle = msg.getData();
            switch (requestCode) {
                // 校验 access_token 的结果：有效则拉取用户信息，否则刷新 token
                case 2: {
                    try {
                        // Every step rechecks connectivity before starting its next request.
                        if (!NetworkUtils.isConnected(context)) {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginError(SType.WECHAT, 404, "Network has disconnected!");
                            }
                            return;
                        }

                        // An exception text sent by NetworkUtil is not JSON, so it fails here and
                        // is reported as error 104.
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        // optInt returns 0 when errcode is absent, so a reply without that key
                        // counts as a valid token.
                        int errCode = jsonObject.optInt("errcode");
                        if (errCode == 0) {
                            NetworkUtil.fetchUrl(loginHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId),
                                    4);
                            if (DLog.isDebug()) {
                                DLog.d(logTag + " " + "CHECK_TOKEN_GET_INFO");
                            }
                        } else {
                            // A refresh needs the app id and the refresh token stored in case 1
                            // (or in case 3 on an earlier refresh).
                            NetworkUtil.fetchUrl(loginHandler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", getAppId(context), refreshToken),
                                    3);
                            if (DLog.isDebug()) {
                                DLog.d(logTag + " " + "CHECK_TOKEN_REFRESH_TOKEN");
                            }
                        }
                    } catch (Exception e) {
                        DLog.e(e);
                        if (mLoginListener != null) {
                            mLoginListener.onLoginError(SType.WECHAT, 104, e.getMessage());
                        }
                    }
                }
                break;
                // 获取 access_token 的结果：保存 token 后进行校验
                case 1: {
                    try {
                        if (!NetworkUtils.isConnected(context)) {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginError(SType.WECHAT, 404, "Network has disconnected!");
                            }
                            return;
                        }
                        // optString gives "" for missing keys, so an error reply stores empty
                        // tokens and the check in case 2 runs with them.
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        openId = jsonObject.optString("openid");
                        accessToken = jsonObject.optString("access_token");
                        refreshToken = jsonObject.optString("refresh_token");
                        scope = jsonObject.optString("scope");

                        NetworkUtil.fetchUrl(loginHandler, String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", accessToken, openId),
                                2);
                        if (DLog.isDebug()) {
                            DLog.d(logTag + " " + "GET_TOKEN_CHECK_TOKEN_" + openId);
                        }
                    } catch (JSONException e) {
                        DLog.e(e);
                        if (mLoginListener != null) {
                            mLoginListener.onLoginError(SType.WECHAT, 104, e.getMessage());
                        }
                    }
                }

                break;
                // 刷新 token 的结果：保存新 token 后拉取用户信息
                case 3:
                    try {
                        if (!NetworkUtils.isConnected(context)) {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginError(SType.WECHAT, 404, "Network has disconnected!");
                            }
                            return;
                        }
                        // The refreshed tokens replace the stored ones and go straight to the
                        // user-info request without another check.
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        openId = jsonObject.optString("openid");
                        accessToken = jsonObject.optString("access_token");
                        refreshToken = jsonObject.optString("refresh_token");
                        scope = jsonObject.optString("scope");
                        NetworkUtil.fetchUrl(loginHandler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId),
                                4);
                        if (DLog.isDebug()) {
                            DLog.d(logTag + " " + "REFRESH_TOKEN_GET_INFO");
                        }
                    } catch (Exception e) {
                        DLog.e(e);
                        if (mLoginListener != null) {
                            mLoginListener.onLoginError(SType.WECHAT, 104, e.getMessage());
                        }
                    }
                    break;
                // 用户信息结果：回调登录成功
                case 4:
                    try {
                        JSONObject jsonObject = new JSONObject(bundle.getString("result"));
                        // An error reply (expired token and the like) carries errcode instead of
                        // the user's fields.
                        int errCode = jsonObject.optInt("errcode");
                        if (errCode != 0) {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginError(SType.WECHAT, errCode, jsonObject.optString("errmsg"));
                            }
                            return;
                        }
                        // Undoes the per-byte decoding in NetworkUtil. For "é" the UTF-8 bytes C3
                        // A9 arrive as "Ã©"; GB2312 can't encode "©", so that round trip fails,
                        // ISO-8859-1 succeeds and gives back C3 A9, and decoding those bytes as
                        // UTF-8 yields "é". ASCII names pass through unchanged.
                        String charsetName = detectEncoding(jsonObject.optString("nickname"));
                        String name = new String(jsonObject.optString("nickname").getBytes(charsetName), "utf-8");
                        String unionId = jsonObject.optString("unionid");
                        // The sex value is only written to the debug log and does not reach the
                        // LoginInfo.
                        String sex = jsonObject.optString("sex");
                        if (DLog.isDebug()) {
                            DLog.d(logTag + " nickname: " + name + "; sex: " + ("sex: " + sex) + "; openid: " + openId + "; unionid: " + unionId);
                        }
                        if (mLoginListener != null) {
                            // getInstance() returns the same singleton that owns this handler.
                            mLoginListener.onLoginSuccess(getInstance().buildLoginInfo(name, unionId));
                        }
                    } catch (Exception e) {
                        DLog.e(e);

                        if (mLoginListener != null) {
                            mLoginListener.onLoginError(SType.WECHAT, 104, e.getMessage());
                        }
                    }
                    break;
                // Any other what code is ignored.
                default:
                    break;
            }
        }
    }
}
