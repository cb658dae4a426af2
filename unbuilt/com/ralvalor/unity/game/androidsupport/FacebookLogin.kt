/*
 * Logs a user in through two steps in order: a token login using a token from RemoteConfig, then,
 * only if that succeeds, a Facebook login with the same token. The loggingIn flag blocks
 * overlapping attempts and is cleared when either step ends; logged-in state is read from
 * AppInfoProvider rather than kept here.
 */
package com.ralvalor.unity.game.androidsupport

import android.app.Activity
import android.util.Log
import com.zenratra.auth.m.YFUser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import t0.AppInfoProvider
import t0.AuthResultCallback
import w0.RemoteConfig

class FacebookLogin constructor(private val activity: Activity) {
    private val logTag = "UserLogin"

    fun isLoggingIn(): Boolean {
        return loggingIn
    }

    fun isLoggedIn(): Boolean {
        return AppInfoProvider.getCurrentUser() != null
    }

    private var loggingIn = false


    suspend fun loginWithFacebook() {
        if (loggingIn) {
            return
        }

        Log.d(logTag, "loginWithFacebook start")
        loggingIn = true
        val token = RemoteConfig.getToken()

        // Stays false if the login call throws, so an exception is handled like a failed token
        // login.
        var loginResult: Boolean = false
        try {
            loginResult = suspendCoroutine { cont ->
                AppInfoProvider.login(
                    token,
                    LoginTokenCallback(cont)
                )
            }
        } catch (e: Exception) {
            Log.e(logTag, e.toString())
        }

        if (!loginResult) {
            loggingIn = false
            return
        }

        // The Boolean result is not used; the outcome shows only through isLoggedIn, and both
        // failure paths log out.
        suspendCoroutine<Boolean> { cont ->
            try {
                AppInfoProvider.loginFacebook(activity, token, FacebookLoginResultCallback(cont))
            } catch (e: Exception) {
                Log.e(logTag, "loginWithFacebook Exception error:$e")
                AppInfoProvider.logout()
                cont.resume(false)
            }
        }
        loggingIn = false
    }

    /**
     * Resumes only with whether the token login succeeded and ignores the user it receives.
     */
    private class LoginTokenCallback constructor(val cont: Continuation<Boolean>) :
        AuthResultCallback {
        override fun onSuccess(user: YFUser?) {
            cont.resume(true)
        }

        override fun onFailed(code: Int, msg: String?) {
            cont.resume(false)
        }
    }

    private inner class FacebookLoginResultCallback constructor(val cont: Continuation<Boolean>) :
        AuthResultCallback {
        override fun onSuccess(user: YFUser) {
            Log.d(
                logTag,
                "loginWithFacebook onSuccess. isLogin ${isLoggedIn()}"
            )

            cont.resume(true)
        }

        override fun onFailed(code: Int, msg: String) {
            Log.e(logTag, "loginWithFacebook onFailed error:$msg")
            AppInfoProvider.logout()
            cont.resume(false)
        }
    }

    fun logout() {
        // Clearing loggingIn here lets a new login start even if an earlier attempt never resumed.
        loggingIn = false
        AppInfoProvider.logout()
    }
}
