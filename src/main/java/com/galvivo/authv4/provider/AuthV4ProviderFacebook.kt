package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * FACEBOOK on the Facebook Login SDK: the current access token, or the Facebook login screen
 * opened from HiveUiActivity; friends from the Graph API's /me/friends.
 */
internal class AuthV4ProviderFacebook : AuthV4ProviderAdapter(ProviderType.FACEBOOK) {

    /**
     * Any failure reading the app id gives null.
     */
    override val idpAppId: String? get() = try { FacebookSdk.getApplicationId() } catch (e: Exception) { null }

    /** The SDK starts from the app id in the manifest; without one Facebook cannot be used. */
    private fun sdkReady(): Boolean {
        // A failed init is logged and reported as not ready; every call then fails without
        // touching the SDK further.
        if (FacebookSdk.isInitialized()) return true
        return try {
            @Suppress("DEPRECATION")
            FacebookSdk.sdkInitialize(Configuration.getContext())
            true
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[Facebook] sdkInitialize: $e")
            false
        }
    }

    private val sdkNotReady: ResultAPI
        get() = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseError, "facebook sdk not initialized.")

    override fun login(listener: ProviderLoginListener) {
        if (!sdkReady()) {
            listener.onProviderLogin(sdkNotReady, null)
            return
        }
        val current = AccessToken.getCurrentAccessToken()
        // An unexpired current token is reused without showing the login screen.
        if (current != null && !current.isExpired) {
            onLoggedIn(current.userId, current.token)
            listener.onProviderLogin(ResultAPI(), current.token)
            return
        }
        // A new CallbackManager per login; onActivityResult below feeds it, and it calls
        // onSuccess, onCancel or onError.
        val callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                onLoggedIn(result.accessToken.userId, result.accessToken.token)
                listener.onProviderLogin(ResultAPI(), result.accessToken.token)
            }

            override fun onCancel() {
                listener.onProviderLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4FacebookUserCanceled, "facebook login canceled."), null)
            }

            override fun onError(error: FacebookException) {
                LoggerImpl.w(AuthV4.TAG, "[Facebook] login error: $error")
                listener.onProviderLogin(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseError, error.toString()), null)
            }
        })
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            // onResume runs again when the Facebook screen returns; only the first resume starts
            // the login.
            private var isStarted = false

            override fun onResume(activity: Activity?) {
                if (isStarted || activity == null) return
                isStarted = true
                // Started from HiveUiActivity so its result comes back to onActivityResult below.
                LoginManager.getInstance().logInWithReadPermissions(activity, SocialFacebookImpl.getInstance().permissions)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                activity.finish()
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener) {
        // Local account is cleared even when the SDK is not ready; the listener is always called,
        // synchronously.
        onLoggedOut()
        if (sdkReady()) LoginManager.getInstance().logOut()
        listener.onProviderLogout()
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        // An SDK that is not ready is treated as not logged in.
        val token = if (sdkReady()) AccessToken.getCurrentAccessToken() else null
        if (token == null || token.isExpired) {
            listener.onProviderFriends(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "facebook not logged in."), null)
            return
        }
        GraphRequest.newMyFriendsRequest(token) { users, response ->
            if (users == null || response?.error != null) {
                listener.onProviderFriends(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "${response?.error}"), null)
                return@newMyFriendsRequest
            }
            val friends = ArrayList<AuthV4.ProviderFriend>()
            for (i in 0 until users.length()) {
                // Entries that are not objects are skipped; a missing id or name becomes an empty
                // string.
                val user = users.optJSONObject(i) ?: continue
                friends.add(AuthV4.ProviderFriend(user.optString("id"), user.optString("name")))
            }
            listener.onProviderFriends(ResultAPI(), friends)
        }.executeAsync()
    }

    override fun getProfile(listener: ProviderGetProfileListener) {
        val profile = if (sdkReady()) Profile.getCurrentProfile() else null
        if (profile == null) {
            listener.onGetProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4FacebookInvalidResponseData, "no facebook profile."), null)
            return
        }
        // Picture URI asked at 100 by 100.
        listener.onGetProfile(ResultAPI(), AuthV4.ProviderProfile(profile.name, profile.getProfilePictureUri(100, 100)?.toString()))
    }
}
