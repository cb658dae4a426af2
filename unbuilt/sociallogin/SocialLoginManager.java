/*
 * Routes social logins to a per-platform ThirdPartyLogin chosen by SType. login resolves the
 * handler through getLoginInstance, which also records every handler it hands out in logins.
 * onActivityResult later forwards results to all recorded handlers. logout targets the current
 * user's platform, or else every recorded handler. All state is static and shared between these
 * calls.
 */
package sociallogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.utils.DLog;

import java.util.ArrayList;
import java.util.List;

import account.AppInfoProvider;
import facebooklogin.FacebookLogin;
import googlelogin.GoogleLogin;
import qqlogin.QQLogin;
import thirdparty.ThirdPartyLogin;
import util.ClassUtils;
import wechat.login.WeChatLogin;

public class SocialLoginManager {

    private static String TAG = "YiFans_[SocialLogin] ";
    /**
     * Last handler resolved. Every call to getLoginInstance overwrites it, including with null
     * when the lookup fails.
     */
    private static ThirdPartyLogin current;
    /**
     * Every handler obtained so far, without duplicates. It is created lazily, so it stays null
     * until the first successful lookup.
     */
    private static List<ThirdPartyLogin> logins;

    /**
     * Keeps current if it is already the class for the requested type. Otherwise it checks that
     * the platform SDK class is present before taking that handler's singleton. A missing SDK or
     * an unlisted type yields null.
     */
    private static ThirdPartyLogin getLoginInstance(SType type) {
        switch (type) {
            case FACEBOOK:
                if (current == null || !(current instanceof FacebookLogin)) {
                    if (!ClassUtils.isClassPresent("com.facebook.login.LoginManager")) {
                        DLog.e(TAG + "App has not integrated 'facebook-login' SDK");
                        // SDK missing: no login instance
                        current = null;
                        // break leaves the switch early, skipping the debug log that would
                        // dereference the null current.
                        break;
                    }
                    current = FacebookLogin.getInstance();
                }
                if (DLog.isDebug()) DLog.d(TAG + "getLoginInstance FACEBOOK " + current.hashCode());
                break;
            case QQ:
                if (current == null || !(current instanceof QQLogin)) {
                    if (!ClassUtils.isClassPresent("com.tencent.tauth.Tencent")) {
                        DLog.e(TAG + "App has not integrated QQ 'open_sdk_xxx_lite.jar' SDK");
                        current = null;
                        break;
                    }
                    current = QQLogin.getInstance();
                }
                if (DLog.isDebug()) DLog.d(TAG + "getLoginInstance QQ " + current.hashCode());
                break;
            case GOOGLE:
                if (current == null || !(current instanceof GoogleLogin)) {
                    if (!ClassUtils.isClassPresent("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
                        DLog.e(TAG + "App has not integrated google 'play-services-auth' SDK");
                        current = null;
                        break;
                    }
                    current = GoogleLogin.getInstance();
                }
                if (DLog.isDebug()) DLog.d(TAG + "getLoginInstance GOOGLE " + current.hashCode());
                break;
            case WECHAT:
                if (current == null || !(current instanceof WeChatLogin)) {
                    if (!ClassUtils.isClassPresent("com.tencent.mm.opensdk.openapi.IWXAPI")) {
                        DLog.e(TAG + "App has not integrated WeChat 'wechat-sdk-android-with-mta' SDK");
                        current = null;
                        break;
                    }
                    current = WeChatLogin.getInstance();
                }
                if (DLog.isDebug()) DLog.d(TAG + "getLoginInstance WECHAT " + current.hashCode());
                break;
            default:
                current = null;
                break;
        }
        if (current != null) {
            if (logins == null) logins = new ArrayList<>();
            // contains stops repeated lookups of the same singleton from being registered twice,
            // so each handler gets onActivityResult once per result.
            if (!logins.contains(current)) logins.add(current);
        }
        return current;
    }

    /**
     * Does nothing before any handler is registered. After that, every recorded handler sees every
     * result, not only the current one.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (logins == null) return;
        for (ThirdPartyLogin login : logins) {
            login.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 执行登陆操作
     * @param activity Activity实例
     * @param type 登陆操作平台类型
     * @param listener 登陆监听
     */
    public static void login(Activity activity, SType type, LoginListener listener) {
        current = getLoginInstance(type);
        if (current != null) DLog.d(TAG + "login Instace " + current.hashCode());
        if (current == null) {
            if (listener != null) {
                // Code 3 with this message covers both an unsupported type and a missing SDK. With
                // a null listener the failure is silent.
                listener.onLoginError(type, 3, "The SType is not supported");
            }
            return;
        }
        current.login(activity, listener);
    }

    /**
     * 登出操作
     * @param context 上下文
     */
    public static boolean logout(Context context) {
        YFUser user = AppInfoProvider.getCurrentUser();

        // When the current user has a platform, only that handler logs out and its result is
        // returned. The result is true when no handler is available for that platform.
        if (user != null && user.getStype() != null) {
            ThirdPartyLogin login = getLoginInstance(user.getStype());
            return login != null ? login.logout(context) : true;
        }
        else if (logins == null) return true;
        // Otherwise all recorded handlers log out. The first exception stops the loop, is logged
        // and makes the result false.
        try {
            for (ThirdPartyLogin login : logins) {
                login.logout(context);
            }
            return true;
        }
        catch (Exception e) {
            DLog.e(e);
        }
        return false;
    }
}
