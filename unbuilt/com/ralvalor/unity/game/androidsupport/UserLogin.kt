/*
 * Drives sign-in through the auth agent for one activity: loginWithFacebook first logs in with the
 * device and geo value, and only if that succeeds runs the Facebook login against the held
 * activity. The m_isLoggingIn flag makes repeat calls return at once while a login is underway and
 * is cleared on every exit path and by logout. Whether a user is logged in is read from the
 * agent's current user, not from the flag.
 */
package com.ralvalor.unity.game.androidsupport

import android.app.Activity
import android.util.Log
import com.zenratra.auth.AuthCallBack
import com.zenratra.auth.YFAuthAgent
import com.zenratra.auth.m.YFUser
import com.zenratra.core.plugin.BaseAgent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UserLogin(val activity: Activity) {
    private var m_isLoggingIn: Boolean = false
    private val TAG = "UserLogin"

    // 是否已经登陆
    fun isUserLogin(): Boolean {
        return YFAuthAgent.getCurrentUser() != null
    }

    // 获取用户id
    fun getUserId(): String? {
        return YFAuthAgent.getUserid()
    }

    // 是否正在登陆
    fun isLoggingIn(): Boolean {
        return m_isLoggingIn
    }

    // 注销登陆
    fun logout() {
        m_isLoggingIn = false
        YFAuthAgent.signOut()
    }

    // 通过 Facebook 登陆
    suspend fun loginWithFacebook() {
        // A second call during a login returns without waiting for the first.
        if (m_isLoggingIn) return

        Log.d(TAG, "loginWithFacebook start")
        m_isLoggingIn = true
        val geo = BaseAgent.getGeo()
        // Stays false if the device login throws, so the exception is treated as failure.
        var isLogin = false

        try {
            isLogin = suspendCoroutine { continuation ->
                YFAuthAgent.loginWithDevice(
                    geo,
                    object : AuthCallBack {
                        override fun onSuccess(user: YFUser?) {
                            continuation.resume(true)
                        }

                        override fun onFailed(code: Int, msg: String?) {
                            continuation.resume(false)
                        }
                    }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "$e")
        }

        // The Facebook step needs a successful device login.
        if (!isLogin) {
            m_isLoggingIn = false
            return
        }

        // Its result is discarded; callers check isUserLogin afterwards.
        suspendCoroutine<Boolean> { continuation ->
            try {
                YFAuthAgent.doFBLogin(
                    this.activity,
                    geo,
                    object : AuthCallBack {
                        override fun onSuccess(user: YFUser) {
                            Log.d(TAG, "loginWithFacebook onSuccess. isLogin ${isUserLogin()}")
                            continuation.resume(true)
                        }

                        override fun onFailed(code: Int, msg: String) {
                            Log.e(TAG, "loginWithFacebook onFailed error:${msg}")
                            // A failed Facebook step signs out, undoing the device login.
                            YFAuthAgent.signOut()
                            continuation.resume(false)
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "loginWithFacebook Exception error:${e}")
                YFAuthAgent.signOut()
                continuation.resume(false)
            }
        }
        // Reached after either outcome of the Facebook step.
        m_isLoggingIn = false
    }
}
