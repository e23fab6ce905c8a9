/*
 * Fetches the current user's profile. toCoreRequest points the shared coreRequest at the userMeV2
 * URL before the base class builds the Request. toResponse lets the base class process the reply
 * first, then wraps it in UserMeExResponse. That response copies the profile fields out of
 * contentJSONObject only when the reply is a success.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMeEx : SocialApi() {

    override fun toCoreRequest(): Request {
        // Assigned before delegating so the Request that the superclass returns is built with this
        // URL.
        coreRequest.url = UrlManager.SocialApi.userMeV2
        return super.toCoreRequest()
    }

    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: UserMeExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        var uid: String = ""
        var id: String = ""
        var name: String = ""
        var email: String = ""
        var fbid: String = ""
        var picture: String = ""
        var country: String = ""  // 국가 코드
        var birthday: String = ""
        var gender: String = ""
        var comment: String = ""
        var isTestAccount: Boolean = false
        var cached: Boolean = false

        init {
            // If the reply is not a success, every field stays at its default: an empty string or
            // false.
            if (isSuccess()) {
                try {
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    email = contentJSONObject.optString("email")
                    fbid = contentJSONObject.optString("fbid")
                    picture = contentJSONObject.optString("picture")
                    country = contentJSONObject.optString("country")
                    birthday = contentJSONObject.optString("birthday")
                    gender = contentJSONObject.optString("gender")
                    comment = contentJSONObject.optString("comment")
                    // Any nonzero value marks a test account, so 1 gives true, while 0 or an
                    // absent key gives false.
                    isTestAccount = contentJSONObject.optInt("test_account") != 0
                    cached = contentJSONObject.optBoolean("cached")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // Marks the response as failed with code -1, but fields assigned before the
                    // exception keep their values.
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
