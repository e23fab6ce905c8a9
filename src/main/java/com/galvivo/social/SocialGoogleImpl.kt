package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import org.json.JSONObject

/**
 * Google for HIVE social (v1) on Google Sign-In. A call that needs the user signs in first, in
 * HiveUiActivity, when no account is signed in. The Int-returning calls give 0 once started (the
 * listener is then called on the main thread); the JSON answers carry service "googleplus", type
 * and error_code (0, 2004 when the user closed the sign-in, 2002 when it failed).
 */
class SocialGoogleImpl private constructor() {

    companion object {
        private const val SERVICE = "googleplus"
        private const val SUCCESS = SocialPeppermintConstant.ReturnType.HUB_E_SUCCESS
        private const val AUTH_FAIL = SocialPeppermintConstant.ReturnType.HUB_E_SOCIAL_AUTH_FAIL
        private const val DIALOG_CLOSE = SocialPeppermintConstant.ReturnType.HUB_E_SOCIAL_DIALOG_CLOSE
        /**
         * Other request codes are not read as a sign-in result, but they still finish the
         * activity.
         */
        private const val REQUEST_CODE_SIGN_IN = 0x5a17

        private val instance = SocialGoogleImpl()

        @JvmStatic
        fun getInstance(): SocialGoogleImpl = instance
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun signedInAccount(): GoogleSignInAccount? {
        // With no activity there is no account, and withAccount then answers NEED_INITIALIZE.
        val activity = HiveActivity.recentActivity ?: return null
        return GoogleSignIn.getLastSignedInAccount(activity)
    }

    private fun answer(type: String, errorCode: Int, extra: JSONObject.() -> Unit = {}): JSONObject {
        return JSONObject().apply {
            put("service", SERVICE)
            put("type", type)
            put("error_code", errorCode)
            extra()
        }
    }

    /** Runs [action] with the signed-in account, showing Google's sign-in first when there is none. */
    private fun withAccount(cancelCode: ResultAPI.Code, failCode: ResultAPI.Code, action: (GoogleSignInAccount?, ResultAPI, Int) -> Unit) {
        signedInAccount()?.let { account ->
            mainHandler.post { action(account, ResultAPI(), SUCCESS) }
            return
        }
        val current = HiveActivity.recentActivity
        if (current == null) {
            mainHandler.post { action(null, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialGoogleNotInitialized, "no activity"), AUTH_FAIL) }
            return
        }
        HiveUiActivity.launch(current, object : OnActivityLifecycle() {
            private var account: GoogleSignInAccount? = null
            // Preset to cancel with DIALOG_CLOSE; only a sign-in result or a failed start changes
            // it.
            private var result = ResultAPI(ResultAPI.CANCELED, cancelCode, "google sign-in cancelled")
            private var errorCode = DIALOG_CLOSE

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // Email and profile are asked for so that toProfile and social/connect get
                    // them.
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build()
                    activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, REQUEST_CODE_SIGN_IN)
                } catch (e: Exception) {
                    LoggerImpl.w(SocialGoogle.TAG, "[SocialGoogleImpl] sign-in: $e")
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, e.toString())
                    errorCode = AUTH_FAIL
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == REQUEST_CODE_SIGN_IN) {
                    try {
                        // getResult throws ApiException when the sign-in did not succeed.
                        account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
                        result = ResultAPI()
                        errorCode = SUCCESS
                    } catch (e: ApiException) {
                        // A user cancel keeps the preset cancel outcome; any other status becomes
                        // a failure.
                        if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                            result = ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, e.toString())
                            errorCode = AUTH_FAIL
                        }
                    }
                }
                // Finishes on every result, so onDestroy always reports.
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // Runs once, on destroy, with the final outcome; account is null unless the
                // sign-in succeeded.
                action(account, result, errorCode)
                super.onDestroy(activity)
            }
        })
    }

    private fun toProfile(account: GoogleSignInAccount): SocialGoogle.ProfileGoogle {
        return SocialGoogle.ProfileGoogle().apply {
            googleId = account.id
            userName = account.displayName
            email = account.email
            profileImageUrl = account.photoUrl?.toString()
        }
    }

    /** Signs in (when needed) and answers with the account's id, e-mail, name and picture. */
    fun requestSocialConnect(listener: SocialGoogle.SocialRequestListener): Int {
        withAccount(ResultAPI.Code.SocialGoogleCancelConnect, ResultAPI.Code.SocialGoogleResponseFailConnect) { account, result, errorCode ->
            listener.onComplete(result, answer("social/connect", errorCode) {
                if (account != null) {
                    // Missing account fields are sent as "" rather than left out.
                    put("uid", account.id ?: "")
                    put("email", account.email ?: "")
                    put("screen_name", account.displayName ?: "")
                    put("picture", account.photoUrl?.toString() ?: "")
                }
            })
        }
        return SUCCESS
    }

    fun isAuthorized(listener: SocialGoogle.SocialRequestListener): Int {
        val authorized = signedInAccount() != null
        mainHandler.post { listener.onComplete(ResultAPI(), answer("social/is_authorized", SUCCESS) { put("is_authorized", if (authorized) 1 else 0) }) }
        return SUCCESS
    }

    fun getMyProfile(listener: SocialGoogle.SocialProfileGoogleListener): Int {
        withAccount(ResultAPI.Code.SocialGoogleCancelGetProfile, ResultAPI.Code.SocialGoogleResponseFailGetProfile) { account, result, _ ->
            listener.onProfile(result, account?.let { toProfile(it) })
        }
        return SUCCESS
    }
}
