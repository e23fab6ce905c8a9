package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.GameRequestDialog
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facebook for HIVE social (v1) on the Facebook SDK: profile, friends, token, invitation (game
 * request) and share dialogs. Calls that need a user sign in first with [permissions] when no
 * valid token is there. The Int-returning calls give 0 once started (the listener is then always
 * called, on the main thread); the JSON answers carry service, type and error_code (0, 3000 when
 * the user cancelled, 2002 when the sign-in or request failed).
 */
class SocialFacebookImpl private constructor() {

    companion object {
        private const val SERVICE = "facebook"
        private const val SUCCESS = SocialPeppermintConstant.ReturnType.HUB_E_SUCCESS
        private const val AUTH_FAIL = SocialPeppermintConstant.ReturnType.HUB_E_SOCIAL_AUTH_FAIL
        private const val AUTH_CANCEL = SocialPeppermintConstant.ReturnType.HUB_E_SOCIAL_AUTH_CANCEL

        /**
         * Created eagerly; every caller shares this one instance and its permissions.
         */
        private val instance = SocialFacebookImpl()

        @JvmStatic
        fun getInstance(): SocialFacebookImpl = instance
    }

    /** Read permissions asked for at sign-in (set by AuthImpl and AuthV4Impl). */
    var permissions: List<String> = listOf("public_profile", "user_friends")
        /**
         * The JVM name differs so the property setter does not clash with setPermissions(List),
         * which has the same signature.
         */
        @JvmName("setPermissionList") set

    fun setPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    /**
     * Answers that are ready at once are posted here, so they reach the listener after the call
     * returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Starts the SDK on first use from the recent activity's application context; false when no
     * activity is known or starting throws.
     */
    private fun ensureSdk(): Boolean {
        if (FacebookSdk.isInitialized()) return true
        return try {
            val activity = HiveActivity.recentActivity ?: return false
            @Suppress("DEPRECATION")
            FacebookSdk.sdkInitialize(activity.applicationContext)
            true
        } catch (e: Exception) {
            LoggerImpl.w(SocialFacebook.TAG, "[SocialFacebookImpl] sdkInitialize: $e")
            false
        }
    }

    private fun validToken(): AccessToken? {
        if (!ensureSdk()) return null
        val token = AccessToken.getCurrentAccessToken()
        // An expired token counts as none, which makes withToken sign in again.
        return if (token != null && !token.isExpired) token else null
    }

    /**
     * answer("social/logout", 0) { put("result", 1) } gives {service: facebook, type:
     * social/logout, error_code: 0, result: 1}. extra runs last, so it can overwrite the base
     * keys.
     */
    private fun answer(type: String, errorCode: Int, extra: JSONObject.() -> Unit = {}): JSONObject {
        return JSONObject().apply {
            put("service", SERVICE)
            put("type", type)
            put("error_code", errorCode)
            extra()
        }
    }

    /**
     * Hosts one Facebook UI step in HiveUiActivity; [closed] runs once, when the activity goes away.
     */
    private fun launch(start: (Activity, CallbackManager) -> Unit, closed: () -> Unit) {
        // Without an activity, closed still runs, posted to the main thread, so the caller reports
        // its preset outcome.
        val current = HiveActivity.recentActivity
        if (current == null) {
            mainHandler.post { closed() }
            return
        }
        HiveUiActivity.launch(current, object : OnActivityLifecycle() {
            // One callback manager for each hosted step.
            private val callbackManager = CallbackManager.Factory.create()

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // When start throws, the activity is finished, so closed still runs with the
                    // preset outcome.
                    start(activity, callbackManager)
                } catch (e: Exception) {
                    LoggerImpl.w(SocialFacebook.TAG, "[SocialFacebookImpl] $e")
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // The registered Facebook callback runs here and updates the outcome before
                // finish, so closed reads the final value; any result ends the step.
                callbackManager.onActivityResult(requestCode, resultCode, data)
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                // closed runs after the result callback. A step that ends without a result keeps
                // the preset outcome.
                closed()
                super.onDestroy(activity)
            }
        })
    }

    /** Runs [action] with a valid token, signing in first when there is none. */
    private fun withToken(cancelCode: ResultAPI.Code, failCode: ResultAPI.Code, action: (AccessToken?, ResultAPI, Int) -> Unit) {
        if (!ensureSdk()) {
            // Posted, so the listener never runs before the caller returns.
            mainHandler.post { action(null, ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialFacebookNotInitialized, "facebook sdk"), AUTH_FAIL) }
            return
        }
        // With a valid token the action runs at once, on the calling thread.
        validToken()?.let { token ->
            action(token, ResultAPI(), SUCCESS)
            return
        }
        var token: AccessToken? = null
        // Preset to cancel; onCancel leaves these values as they are, and only onSuccess or
        // onError change them.
        var outcome = ResultAPI(ResultAPI.CANCELED, cancelCode, "facebook login cancelled")
        var errorCode = AUTH_CANCEL
        launch({ activity, callbackManager ->
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    token = result.accessToken
                    outcome = ResultAPI()
                    errorCode = SUCCESS
                }

                override fun onCancel() {}

                override fun onError(error: FacebookException) {
                    outcome = ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, error.toString())
                    errorCode = AUTH_FAIL
                }
            })
            // Reads permissions at call time, so a change made by setPermissions applies from the
            // next sign-in.
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
        }, {
            // token stays null unless onSuccess ran.
            action(token, outcome, errorCode)
        })
    }

    private fun graphResult(response: GraphResponse, failCode: ResultAPI.Code): ResultAPI {
        // No error is success; any Graph error becomes RESPONSE_FAIL with failCode and the error
        // text.
        val error = response.error ?: return ResultAPI()
        return ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, error.toString())
    }

    fun isAuthorized(listener: SocialFacebook.SocialRequestListener): Int {
        val authorized = validToken() != null
        // authorized is read before posting, so the answer reflects the state at call time.
        mainHandler.post { listener.onComplete(ResultAPI(), answer("social/is_authorized", SUCCESS) { put("is_authorized", if (authorized) 1 else 0) }) }
        return SUCCESS
    }

    fun requestUserTokenWithResponseCallback(listener: SocialFacebook.SocialRequestListener): Int {
        withToken(ResultAPI.Code.SocialFacebookCancelGetProfile, ResultAPI.Code.SocialFacebookResponseFailGetProfile) { token, result, errorCode ->
            listener.onComplete(result, answer("social/request_user_token", errorCode) {
                // Token fields are only present after a successful sign-in.
                if (token != null) {
                    put("token", token.token)
                    put("appid", token.applicationId)
                    put("uid", token.userId)
                }
            })
        }
        return SUCCESS
    }

    fun logout(listener: SocialFacebook.SocialRequestListener): Int {
        // Sign-out is skipped when the SDK can't start; the answer is success either way.
        if (ensureSdk()) LoginManager.getInstance().logOut()
        mainHandler.post { listener.onComplete(ResultAPI(), answer("social/logout", SUCCESS) { put("result", 1) }) }
        return SUCCESS
    }

    private fun toProfile(json: JSONObject): SocialFacebook.ProfileFacebook {
        return SocialFacebook.ProfileFacebook().apply {
            facebookId = json.optString("id")
            userName = json.optString("name")
            // has() keeps email null when the field is absent, rather than setting "".
            email = if (json.has("email")) json.optString("email") else null
            // Reads picture.data.url; null if any level is missing.
            profileImageUrl = json.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
        }
    }

    fun getMyProfile(listener: SocialFacebook.ProfileListener): Int {
        withToken(ResultAPI.Code.SocialFacebookCancelGetProfile, ResultAPI.Code.SocialFacebookResponseFailGetProfile) { token, result, _ ->
            if (token == null) {
                listener.onProfile(result, null)
                return@withToken
            }
            val request = GraphRequest.newMeRequest(token) { json, response ->
                val graph = graphResult(response, ResultAPI.Code.SocialFacebookResponseFailGetProfile)
                listener.onProfile(graph, if (graph.isSuccess() && json != null) arrayListOf(toProfile(json)) else null)
            }
            // The field list matches what toProfile reads.
            request.parameters = Bundle().apply { putString("fields", "id,name,email,picture") }
            request.executeAsync()
        }
        return SUCCESS
    }

    fun getFriends(listener: SocialFacebook.ProfileListener): Int {
        withToken(ResultAPI.Code.SocialFacebookCancelGetFriends, ResultAPI.Code.SocialFacebookResponseFailGetFriends) { token, result, _ ->
            if (token == null) {
                listener.onProfile(result, null)
                return@withToken
            }
            val request = GraphRequest.newMyFriendsRequest(token) { array, response ->
                val graph = graphResult(response, ResultAPI.Code.SocialFacebookResponseFailGetFriends)
                // Null on a Graph error; on success with no data it is an empty list, not null.
                val friends = if (graph.isSuccess()) ArrayList<SocialFacebook.ProfileFacebook>() else null
                if (friends != null && array != null) for (i in 0 until array.length()) array.optJSONObject(i)?.let { friends.add(toProfile(it)) }
                listener.onProfile(graph, friends)
            }
            request.parameters = Bundle().apply { putString("fields", "id,name,picture") }
            request.executeAsync()
        }
        return SUCCESS
    }

    fun requestUserProfileImage(jsonData: JSONObject, listener: SocialFacebook.SocialRequestListener): Int {
        val type = "social/user_profile_image"
        val userId = jsonData.optString("user_id")
        withToken(ResultAPI.Code.SocialFacebookCancelGetProfile, ResultAPI.Code.SocialFacebookResponseFailGetProfile) { token, result, errorCode ->
            if (token == null) {
                listener.onComplete(result, answer(type, errorCode))
                return@withToken
            }
            val parameters = Bundle().apply {
                // With redirect false, Graph answers with JSON holding data.url instead of the
                // image itself.
                putBoolean("redirect", false)
                putString("type", "large")
            }
            GraphRequest(token, "/$userId/picture", parameters, HttpMethod.GET, GraphRequest.Callback { response ->
                val graph = graphResult(response, ResultAPI.Code.SocialFacebookResponseFailGetProfile)
                val url = response.jsonObject?.optJSONObject("data")?.optString("url")
                // url is "" when missing; any Graph error sets AUTH_FAIL.
                listener.onComplete(graph, answer(type, if (graph.isSuccess()) SUCCESS else AUTH_FAIL) { put("url", url ?: "") })
            }).executeAsync()
        }
        return SUCCESS
    }

    fun requestReceivedInvite(jsonData: JSONObject?, listener: SocialFacebook.SocialRequestListener): Int {
        val type = "social/received_invite"
        withToken(ResultAPI.Code.SocialFacebookCancelGetFriends, ResultAPI.Code.SocialFacebookResponseFailGetFriends) { token, result, errorCode ->
            if (token == null) {
                listener.onComplete(result, answer(type, errorCode))
                return@withToken
            }
            val parameters = Bundle()
            // A limit is sent only when it is positive; 0, a negative value or a missing one sends
            // none.
            jsonData?.optInt("limit")?.takeIf { it > 0 }?.let { parameters.putString("limit", it.toString()) }
            GraphRequest(token, "/me/apprequests", parameters, HttpMethod.GET, GraphRequest.Callback { response ->
                val graph = graphResult(response, ResultAPI.Code.SocialFacebookResponseFailGetFriends)
                // An absent data array becomes an empty one.
                val data = response.jsonObject?.optJSONArray("data") ?: JSONArray()
                listener.onComplete(graph, answer(type, if (graph.isSuccess()) SUCCESS else AUTH_FAIL) { put("data", data) })
            }).executeAsync()
        }
        return SUCCESS
    }

    /** Game request dialog; the listener gets the ids of the invited users. */
    fun showInvitationDialog(facebookMessage: SocialFacebook.SocialFacebookMessage, listener: SocialFacebook.ShowInvitationDialogListener): Int {
        withToken(ResultAPI.Code.SocialFacebookCancelShowInvitation, ResultAPI.Code.SocialFacebookResponseFailShowInvitation) { token, loginResult, _ ->
            if (token == null) {
                listener.onShowInvitationDialog(loginResult, null)
                return@withToken
            }
            // Preset to cancel; only onSuccess or onError change it.
            var result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookSendInvitationCancelled, "invitation cancelled")
            var invited: ArrayList<String>? = null
            launch({ activity, callbackManager ->
                val dialog = GameRequestDialog(activity)
                dialog.registerCallback(callbackManager, object : FacebookCallback<GameRequestDialog.Result> {
                    override fun onSuccess(requestResult: GameRequestDialog.Result) {
                        // Null recipients become an empty list on success.
                        invited = ArrayList(requestResult.requestRecipients ?: emptyList())
                        result = ResultAPI()
                    }

                    override fun onCancel() {}

                    override fun onError(error: FacebookException) {
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookSendInvitationFail, error.toString())
                    }
                })
                dialog.show(GameRequestContent.Builder().setMessage(facebookMessage.message).build())
            }, {
                // Runs when the dialog activity goes away; invited stays null unless the request
                // was sent.
                listener.onShowInvitationDialog(result, invited)
            })
        }
        return SUCCESS
    }

    /** Share dialog with a link. */
    fun postFacebook(link: String, listener: SocialFacebook.PostFacebookListener): Int {
        // A blank link is rejected before the SDK is touched, and the error still goes to the
        // listener on the main thread.
        if (link.isBlank()) {
            mainHandler.post { listener.onPost(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialFacebookInvalidParamPost, "link is empty")) }
            // SUCCESS only means the call was handled; the error reaches the listener.
            return SUCCESS
        }
        if (!ensureSdk()) {
            mainHandler.post { listener.onPost(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialFacebookNotInitialized, "facebook sdk")) }
            return SUCCESS
        }
        var result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialFacebookShareCancelled, "share cancelled")
        launch({ activity, callbackManager ->
            val dialog = ShareDialog(activity)
            dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(shareResult: Sharer.Result) {
                    result = ResultAPI()
                }

                override fun onCancel() {}

                override fun onError(error: FacebookException) {
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialFacebookShareFail, error.toString())
                }
            })
            dialog.show(ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build())
        }, {
            listener.onPost(result)
        })
        return SUCCESS
    }
}
