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

                if(isSuccess()){
                    this.uid = contentJSONObject.optString("")
                    this.id = contentJSONObject.optString("")
                    this.name = contentJSONObject.optString("")
                    this.email = contentJSONObject.optString("")

                    this.fbid = contentJSONObject.optString("")

                    this.picture = contentJSONObject.optString("")
                    this.country = contentJSONObject.optString("")
                    this.birthday = contentJSONObject.optString("")
                    this.gender = contentJSONObject.optString("")
                    this.comment = contentJSONObject.optString("")

                    this.isTestAccount = contentJSONObject.optInt("") != 0

                    this.cached = contentJSONObject.optBoolean("")
                }


            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                this.errorCode = -1
                this.errorMsg = "[Exception] " + e
            }
        }
    }

}
