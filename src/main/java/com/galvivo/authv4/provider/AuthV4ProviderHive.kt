package com.galvivo.authv4.provider

import android.app.Activity
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthFragmentManager
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject

/**
 * HIVE membership: the membership sign-in page in HiveUiActivity. The page ends by opening
 * hiveauth://result?data={"idp_user_id": ..., "idp_token": ...}; closing it cancels.
 */
internal class AuthV4ProviderHive : AuthV4ProviderAdapter(ProviderType.HIVE) {

    /**
     * Builds the sign-in request body once, before the activity starts. "did" is sent as an empty
     * string when no device id is stored yet.
     */
    override fun login(listener: ProviderLoginListener) {
        val postData = JSONObject()
            .put("appid", ConfigurationImpl.getAppId())
            .put("did", Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")
            .put("game_language", ConfigurationImpl.getHiveLanguage())
            .toString()
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            // onResume can run more than once for the same activity, for example after returning
            // from the background. This flag makes sure the dialog is created and shown only once
            // per launch.
            private var isStarted = false

            override fun onResume(activity: Activity?) {
                if (isStarted || activity == null) return
                isStarted = true
                val dialog = AuthV4WebViewDialog(activity)
                dialog.url = UrlManager.AuthV4Web.hiveLogin
                dialog.postData = postData
                dialog.authV4WebViewDialogListener = object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                    override fun onWebViewFinish(scheme: String?) {
                        // The host activity is closed first, so it closes whether the result is a
                        // success or a cancel.
                        activity.finish()
                        // A missing scheme, a missing "data" parameter or data that is not JSON
                        // all yield null. Each of these is answered as a cancel.
                        val data = try {
                            scheme?.let { Uri.parse(it).getQueryParameter("data") }?.let { JSONObject(it) }
                        } catch (e: Exception) {
                            null
                        }
                        val id = data?.optString("idp_user_id").orEmpty()
                        val token = data?.optString("idp_token").orEmpty()
                        // A blank id or a blank token counts as the user closing the page, never
                        // as a partial sign-in.
                        if (id.isBlank() || token.isBlank()) {
                            listener.onProviderLogin(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4HIVEDialogCancel, "hive sign-in closed."), null)
                        } else {
                            // Provider state is set before the listener runs, so the listener
                            // already sees the provider as logged in.
                            onLoggedIn(id, token)
                            listener.onProviderLogin(ResultAPI(), token)
                        }
                    }

                    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                        dialog.dismiss()
                    }
                }
                // Page errors end the dialog without setting finishScheme.
                dialog.webViewDialog = dialog.createWebViewDialog(object : HiveWebViewClient() {
                    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                        // Only the result scheme is taken here; any other scheme gets the default
                        // handling.
                        if (scheme.scheme != AuthFragmentManager.RESULT_SCHEME) return super.schemeEvent(view, scheme)
                        // The result URL is stored before dismiss(), which ends the dialog.
                        dialog.finishScheme = scheme.url
                        dialog.dismiss()
                        return true
                    }
                })
                dialog.show()
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener) {
        onLoggedOut()
        // Setting "" removes the key from the store (RemoveEmptyString is the default).
        // writeProperties() then puts the removal on disk.
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        Property.INSTANCE.writeProperties()
        listener.onProviderLogout()
    }
}
