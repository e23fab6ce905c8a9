package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * GOOGLE on Google Sign-In (play-services-auth): the device's signed-in Google account, or the
 * Google sign-in screen opened from HiveUiActivity. The token is the account's id token (server
 * auth code when no id token is issued); both need the game's web client id, the string resource
 * default_web_client_id.
 */
internal class AuthV4ProviderGoogle : AuthV4ProviderAdapter(ProviderType.GOOGLE) {

    private fun client(): GoogleSignInClient {
        // Starts from the games sign-in options, with the account id and profile.
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestProfile()
        val webClientId = Resource.getString("default_web_client_id")
        // Without a web client id neither token is requested, so onAccount then reports a failed
        // login.
        if (!webClientId.isNullOrBlank()) builder.requestIdToken(webClientId).requestServerAuthCode(webClientId)
        return GoogleSignIn.getClient(Configuration.getContext(), builder.build())
    }

    override fun login(listener: ProviderLoginListener) {
        val account = GoogleSignIn.getLastSignedInAccount(Configuration.getContext())
        // A cached account is reused only with an id and a token; otherwise the sign-in screen
        // opens.
        if (account != null && account.id != null && (account.idToken ?: account.serverAuthCode) != null) {
            onAccount(account, listener)
            return
        }
        val signInIntent = client().signInIntent
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private var isStarted = false

            override fun onResume(activity: Activity?) {
                if (isStarted || activity == null) return
                isStarted = true
                activity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Other request codes are ignored and leave the activity open.
                if (requestCode != REQUEST_CODE_SIGN_IN) return
                activity.finish()
                try {
                    onAccount(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java), listener)
                } catch (e: ApiException) {
                    LoggerImpl.w(AuthV4.TAG, "[Google] login fail: ${e.statusCode}")
                    // Both cancel codes map to CANCELED; any other status is RESPONSE_FAIL with
                    // the code.
                    val result = if (e.statusCode == CommonStatusCodes.CANCELED || e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleLoginCancel, "google sign-in canceled.")
                    else
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin, "google sign-in fail: ${e.statusCode}")
                    listener.onProviderLogin(result, null)
                }
            }
        })
    }

    private fun onAccount(account: GoogleSignInAccount?, listener: ProviderLoginListener) {
        val id = account?.id
        // The id token is preferred; the server auth code is used only without one.
        val token = account?.idToken ?: account?.serverAuthCode
        if (id == null || token == null) {
            listener.onProviderLogin(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin, "no google account or token."), null)
            return
        }
        onLoggedIn(id, token)
        listener.onProviderLogin(ResultAPI(), token)
    }

    override fun logout(listener: ProviderLogoutListener) {
        onLoggedOut()
        // The listener runs when sign-out completes, whether it succeeded or not.
        client().signOut().addOnCompleteListener { listener.onProviderLogout() }
    }

    override fun getProfile(listener: ProviderGetProfileListener) {
        // Read from the device's last signed-in account, not from userId.
        val account = GoogleSignIn.getLastSignedInAccount(Configuration.getContext())
        if (account == null) {
            listener.onGetProfile(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4GoogleNeedSignIn, "google not signed in."), null)
            return
        }
        listener.onGetProfile(ResultAPI(), AuthV4.ProviderProfile(account.displayName, account.photoUrl?.toString()))
    }

    companion object {
        /**
         * Only marks this sign-in request in onActivityResult.
         */
        const val REQUEST_CODE_SIGN_IN = 9001
    }
}
