/*
 * Fetches a user profile: the URL is set before SocialApi builds the body, and the reply is parsed
 * into UserMeResponse. That class reads the profile fields only when the inherited error_code
 * parse reported 0.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager

class UserMe : SocialApi() {

    lateinit var response: UserMeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.setUrl(UrlManager.SocialApi.getUserMe())
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeResponse(coreResponse)
    }

    class UserMeResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse) {

        var uid = ""
        var id = ""
        var name = ""
        var email = ""

        var fbid = ""

        var picture = ""
        var country = ""
        var birthday = ""
        var gender = ""
        var comment = ""

        var isTestAccount = false
        var cached = false

        init {
            try {

                // The superclass init has already run, so isSuccess reflects the parsed
                // error_code; otherwise every field keeps its empty or false default.
                if(isSuccess()){
                    this.uid = contentJSONObject.optString("uid")
                    this.id = contentJSONObject.optString("id")
                    this.name = contentJSONObject.optString("name")
                    this.email = contentJSONObject.optString("email")

                    this.fbid = contentJSONObject.optString("fbid")

                    this.picture = contentJSONObject.optString("picture")
                    this.country = contentJSONObject.optString("country")
                    this.birthday = contentJSONObject.optString("birthday")
                    this.gender = contentJSONObject.optString("gender")
                    this.comment = contentJSONObject.optString("comment")

                    // test_account is read as an int: a missing value or 0 gives false, and any
                    // other number, such as 1, gives true.
                    this.isTestAccount = contentJSONObject.optInt("test_account") != 0

                    // optBoolean yields false when cached is absent.
                    this.cached = contentJSONObject.optBoolean("cached")
                }


            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // A failure here overrides an earlier success: errorCode -1 makes isSuccess false,
                // even though some fields may already be filled.
                this.errorCode = -1
                this.errorMsg = "[Exception] " + e
            }
        }
    }

}
