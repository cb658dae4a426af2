/*
 * Holds the signed-in user in static state and exchanges protobuf messages with the auth service
 * over HTTP. init loads the cached user, opens the user database and resolves the app key.
 * authenticate and updateUserInfo then post messages that carry that key as a header. Successful
 * responses rebuild or patch the in-memory user and persist it through CurrentUserCache;
 * authenticate and logout also notify registered listeners with the old and new user. init must
 * run first, because authenticate checks connectivity with the stored application context and
 * every request sends the key it sets.
 */
package auth.session;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.auth.r.Auth;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Response;
import com.zenratra.utils.http.XCallback;
import com.ralvalor.unity.game.androidsupport.MetaDataReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import auth.session.AuthEndpoints.AuthAction;
import authcore.AppInfoProvider;
import authcore.AuthResultCallback;
import authcore.UpdateCallback;
import authcore.UserStateListener;

public class AuthManager {
    /**
     * Application context kept by init; authenticate hands it to the connectivity check.
     */
    private static Context appContext;
    private static boolean loggedIn;
    private static List<UserStateListener> stateListeners;
    /**
     * In-memory signed-in user: seeded from the cache by init, replaced by authenticate, patched
     * by updateUserInfo and cleared by logout.
     */
    private static YFUser currentUser;
    public static UserDao userDao;
    /**
     * Sent as the X-AppKey header on every request; it stays empty until init reads it from
     * manifest metadata or falls back to the package name.
     */
    public static String appKey = "";

    public static YFUser getCurrentUser(){
        return currentUser;
    }

    private static Map<String, String> buildAuthHeaders(String appKey) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-AppKey", appKey);
        return headers;
    }

    /**
     * Rejects a null context up front. The cached user is read here, so CurrentUserCache.initCache
     * must already have run; otherwise the read fails inside the cache and currentUser starts as
     * null.
     */
    public static void init(Context context){
        if (context == null) {
            throw new RuntimeException("Context is null!");
        }
        appContext = context.getApplicationContext();
        currentUser = CurrentUserCache.getCurrentUser();

        // Creating the DAO also deletes user rows that are seven or more days old.
        userDao = new UserDao(appContext);

        try{
            // The cast assumes the application context is an Application. If the cast or the
            // metadata read throws, the exception is logged and appKey keeps its previous value,
            // which is empty on the first init.
            appKey = MetaDataReader.getMetaData((Application) appContext, "APP_KEY");

            // An absent or empty APP_KEY falls back to the package name, so the header then
            // carries the package name.
            if (TextUtils.isEmpty(appKey)){
                appKey = appContext.getPackageName();
            }
        }catch (Exception e){
            DLog.e(e);
        }
    }

    /**
     * 更新服务器用户信息
     */
    public static void updateUserInfo(String userId,
                                      String userName,
                                      String userIcon,
                                      String userCountryCode,
                                      UpdateCallback callback) {
        // An empty user id is rejected before any message is built; the callback gets an error
        // string and no network call is made.
        if (TextUtils.isEmpty(userId)){
            if (DLog.isDebug()){
                DLog.e("[YiFans_YFAuth] updateUserInfo Failed, userid is null!!!");
            }

            if(callback != null) callback.onError("updateUserInfo Failed, userid is null!!!");
            return;
        }

        String apiUrl = AuthEndpoints.buildUrl(AuthAction.UPDATE_USER_INFO);
        // Null name, icon or country are sent as empty strings, because Objects.toString
        // substitutes the given default for null.
        Auth.AuthUpdateRequest authUpdateRequest = Auth.AuthUpdateRequest.newBuilder()
                .setPlatform(AuthEndpoints.getPlatform())
                .setBundleId(AppInfoProvider.getBundleId())
                .setUserId(userId)
                .setUserName(Objects.toString(userName, ""))
                .setUserIcon(Objects.toString(userIcon, ""))
                .setCountryCode(Objects.toString(userCountryCode, ""))
                .build();
        final byte[] requestBytes = authUpdateRequest.toByteArray();

        // Debug-only dump of the encoded message; a decoding failure is swallowed so it cannot
        // stop the request.
        if (DLog.isDebug()) {
            try {
                DLog.d("[YiFans_YFAuth] updateUserInfo requestContet=> " + new String(requestBytes, "utf-8"));
            } catch (Exception e) {}
        }

        try {
            // The XCallback handles the response asynchronously. The outer catch covers only
            // exceptions thrown while starting the post, and reports them with the exception's
            // message.
            HttpUtils.post(apiUrl, AuthEndpoints.getApiVersion(), null, true, buildAuthHeaders(appKey), requestBytes, new XCallback() {
                @Override
                public void onFailure(Response response, int errorCode, String errorMessage) {
                    if (DLog.isDebug()){
                        DLog.e("[YiFans_YFAuth] updateUserInfo onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMessage);
                    }

                    if(callback != null) callback.onError("errorCode:" + errorCode + "; errorMsg: " + errorMessage);
                }

                @Override
                public void onResponse(Response response) {
                    if (DLog.isDebug()){
                        try {
                            DLog.d("[YiFans_YFAuth] updateUserInfo response=> " + new String(response.responseContent, "utf-8"));
                        } catch (Exception e) {}
                    }

                    //如果用户ID一致，刷新内存中的信息
                    if (!TextUtils.isEmpty(userId)
                    && currentUser != null
                    && userId.equals(currentUser.getUserid())){
                        // Only non-empty fields overwrite the in-memory user, so null or "" leaves
                        // a field as it was; updating only the name with icon null keeps the old
                        // icon. Listeners are not notified here.
                        if (!TextUtils.isEmpty(userName)) currentUser.setUserName(userName);
                        if (!TextUtils.isEmpty(userIcon)) currentUser.setUserIcon(userIcon);
                        if (!TextUtils.isEmpty(userCountryCode)) currentUser.setCountryCode(userCountryCode);
                        CurrentUserCache.saveCurrentUser(currentUser);
                    }

                    // Success is reported even when the id differs from the current user and
                    // nothing in memory changed.
                    if(callback != null) callback.onSuccess();
                }
            });
        } catch (Exception e) {
            DLog.e(e);
            if(callback != null) callback.onError(e.getLocalizedMessage());
        }
    }

    /**
     * The list is created on the first add and has no duplicate check, so a listener added twice
     * is notified twice.
     */
    public static void addStateListener(UserStateListener stateListener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        stateListeners.add(stateListener);
    }

    public static void authenticate(AuthAction authType,
                                    String userId,
                                    SType sType,
                                    String sAccount,
                                    String countryCode,
                                    AuthResultCallback callback) {
        // Offline calls fail fast with code 404 before anything is encoded.
        if (!NetworkUtils.isConnected(appContext)) {
            if (callback != null) callback.onError(404, "Network has disconnected!");
            return;
        }
        // A null social type is sent as an empty string.
        String stypeValue = sType != null ? sType.getName() : "";
        // null means building the message threw; it is reported as code 401.
        byte[] requestBytes = buildRequestBytes(authType, userId, stypeValue, sAccount, AppInfoProvider.getBundleId(), countryCode);
        if (requestBytes == null) {
            if (callback != null) callback.onError(401, "Failed to build the request!");
            return;
        }
        if (DLog.isDebug()) {
            try {
                DLog.d("[YiFans_YFAuth] auth requestContet=> " + new String(requestBytes, "utf-8"));
            } catch (Exception e) {}
        }

        // The URL path comes from the same action that chose the message type, so REGISTER posts a
        // registration message to "/users/register".
        String apiUrl = AuthEndpoints.buildUrl(authType);

        try {
            HttpUtils.post(apiUrl, AuthEndpoints.getApiVersion(), null, true, buildAuthHeaders(appKey), requestBytes, new XCallback() {
                @Override
                public void onFailure(Response response, int errorCode, String errorMessage) {
                    if (DLog.isDebug()){
                        DLog.d("[YiFans_YFAuth] http auth onFailure errorCode=> " + errorCode + "; errorMsg: " + errorMessage);
                    }

                    if(callback != null) callback.onError(errorCode, errorMessage);
                }

                @Override
                public void onResponse(Response response) {
                    if (DLog.isDebug()){
                        try {
                            DLog.d("[YiFans_YFAuth] http auth response=> " + new String(response.responseContent, "utf-8"));
                        } catch (Exception e) {}
                    }

                    // Parsing and the state update share one try, so a malformed body is reported
                    // as code 401 and leaves currentUser untouched.
                    try {
                        // A fresh user is built instead of patching currentUser. Social type,
                        // account, bundle id and alive time are set before the action-specific
                        // fields.
                        YFUser newYFUser = new YFUser();
                        newYFUser.setStype(sType);
                        newYFUser.setSaccount(sAccount);
                        newYFUser.setBundleid(AppInfoProvider.getBundleId());
                        newYFUser.setLastAliveTime();

                        // REGISTER takes only the new id from the response and keeps the country
                        // code the caller passed.
                        if (authType == AuthAction.REGISTER) {
                            Auth.AuthRegResponse authRegResponse = Auth.AuthRegResponse.parseFrom(response.responseContent);
                            newYFUser.setUserid(authRegResponse.getUserId());
                            newYFUser.setCountryCode(countryCode);
                        } else if (authType == AuthAction.LOGIN) {
                            Auth.AuthUserInfo authUserInfo = Auth.AuthUserInfo.parseFrom(response.responseContent);
                            String serverUserId = authUserInfo.getUserId();
                            // If the server returns an empty id, the id passed in is kept; a LOGIN
                            // for "u1" answered with "" still stores "u1".
                            newYFUser.setUserid(TextUtils.isEmpty(serverUserId) ? userId : serverUserId);
                            newYFUser.setUserName(authUserInfo.getUserName());
                            newYFUser.setUserIcon(authUserInfo.getUserIcon());
                            newYFUser.setCountryCode(authUserInfo.getCountryCode());
                            loggedIn = true;
                        } else if (authType == AuthAction.SOCIAL_LOGIN) {
                            Auth.AuthUserInfo authUserInfo = Auth.AuthUserInfo.parseFrom(response.responseContent);
                            newYFUser.setUserid(authUserInfo.getUserId());
                            newYFUser.setUserName(authUserInfo.getUserName());
                            newYFUser.setUserIcon(authUserInfo.getUserIcon());
                            newYFUser.setCountryCode(authUserInfo.getCountryCode());
                            loggedIn = true;
                        } else if (authType == AuthAction.BIND) {
                            // BIND and UNBIND do not parse the body. The id comes from the caller,
                            // and profile fields are copied from the previous user when there is
                            // one.
                            newYFUser.setUserid(userId);
                            if (currentUser != null) {
                                newYFUser.setCountryCode(currentUser.getCountryCode());
                                newYFUser.setUserName(currentUser.getUserName());
                                newYFUser.setUserIcon(currentUser.getUserIcon());
                            }
                        } else if (authType == AuthAction.UNBIND) {
                            newYFUser.setUserid(userId);
                            // Unbinding clears the social type and account that were set above.
                            newYFUser.setStype(null);
                            newYFUser.setSaccount(null);
                            if (currentUser != null) {
                                newYFUser.setCountryCode(currentUser.getCountryCode());
                                newYFUser.setUserName(currentUser.getUserName());
                                newYFUser.setUserIcon(currentUser.getUserIcon());
                            }
                        }

                        // For an action matched by no branch above, such as FETCH, the stored user
                        // has no id or profile fields. The old user is kept so listeners receive
                        // both states.
                        YFUser oldUser = currentUser;
                        currentUser = newYFUser;

                        // The cache is written before listeners and the caller are told, so a
                        // listener reading CurrentUserCache sees the new user.
                        CurrentUserCache.saveCurrentUser(currentUser);

                        notifyStateChanged(oldUser, currentUser);

                        // A listener that throws lands in the catch below, so the caller gets an
                        // error even though the new user is already stored.
                        if (callback != null) callback.onSuccess(currentUser);
                    }catch (Exception e){
                        DLog.e(e);

                        if (callback != null) callback.onError(401, e.getLocalizedMessage());
                    }
                }
            });
        } catch (Exception e) {
            DLog.e(e);
            if (callback != null) callback.onError(401, e.getLocalizedMessage());
        }
    }

    /**
     * Picks the protobuf message by action and returns its encoded bytes. Any action not named in
     * a branch, including REGISTER, FETCH and UPDATE_USER_INFO, gets the registration message,
     * which carries only platform, bundle id and country code. LOGIN sends no social fields, and
     * UNBIND sends no user id.
     */
    private static byte[] buildRequestBytes(AuthAction authType,
                                            String userId,
                                            String sType,
                                            String sAccount,
                                            String bundleId,
                                            String countryCode) {
        try {
            if (authType == AuthAction.BIND) {
                Auth.AuthBindRequest authBindRequest = Auth.AuthBindRequest.newBuilder()
                        .setPlatform(AuthEndpoints.getPlatform())
                        .setBundleId(bundleId)
                        .setUserId(userId)
                        .setSocialType(sType)
                        .setSocialAccount(sAccount)
                        .build();
                return authBindRequest.toByteArray();
            } else if (authType == AuthAction.LOGIN) {
                Auth.AuthLoginRequest authLoginRequest = Auth.AuthLoginRequest.newBuilder()
                        .setPlatform(AuthEndpoints.getPlatform())
                        .setBundleId(bundleId)
                        .setUserId(userId)
                        .build();
                return authLoginRequest.toByteArray();
            } else if (authType == AuthAction.SOCIAL_LOGIN) {
                Auth.AuthSocialRequest socialRequest = Auth.AuthSocialRequest.newBuilder()
                        .setPlatform(AuthEndpoints.getPlatform())
                        .setUserId(userId)
                        .setBundleId(bundleId)
                        .setSocialType(sType)
                        .setSocialAccount(sAccount)
                        .setCountryCode(countryCode)
                        .build();
                return socialRequest.toByteArray();
            } else if (authType == AuthAction.UNBIND) {
                Auth.AuthSocialLogoutRequest socialLogoutRequest = Auth.AuthSocialLogoutRequest.newBuilder()
                        .setPlatform(AuthEndpoints.getPlatform())
                        .setBundleId(bundleId)
                        .setSocialType(sType)
                        .setSocialAccount(sAccount)
                        .build();
                return socialLogoutRequest.toByteArray();
            } else {
                Auth.AuthRegRequest authRegRequest = Auth.AuthRegRequest.newBuilder()
                        .setPlatform(AuthEndpoints.getPlatform())
                        .setBundleId(bundleId)
                        .setCountryCode(countryCode)
                        .build();
                return authRegRequest.toByteArray();
            }
        } catch (Exception e) {
            DLog.e(e);
        }

        // Reached only when building the message threw; authenticate then reports an error.
        return null;
    }

    /**
     * Listeners are called in registration order on the calling thread; with none registered,
     * nothing happens.
     */
    private static void notifyStateChanged(YFUser oldUser, YFUser newUser) {
        if (stateListeners != null) {
            for (UserStateListener listener : stateListeners) {
                listener.onStateChanged(oldUser, newUser);
            }
        }
    }

    /**
     * Clears state in a fixed order: flag, memory, cache, then listeners with null as the new
     * user. It returns false only if a step throws, such as a listener, and by then the user is
     * already cleared.
     */
    public static boolean logout() {
        try{
            loggedIn = false;
            YFUser oldUser = currentUser;
            currentUser = null;
            CurrentUserCache.clearCurrentUser();

            notifyStateChanged(oldUser, null);

            return true;
        }catch (Exception e){
            DLog.e(e);
        }

        return false;
    }
}
