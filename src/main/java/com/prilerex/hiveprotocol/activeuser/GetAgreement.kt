package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetAgreement : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_agreement_sms)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    /**
     * Each field keeps its default (0 or empty) unless errno is 0 and the key is present. optInt
     * also gives 0 for a value that is not a number.
     */
    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var agreement_show = 0
        var agreement_ex_show = 0
        var agreement_scheme = ""
        var agreement_url = ""
        var agreement_ex_url = ""
        var agreement_version = 0

        init {
            // The superclass init runs first, so errno already holds the parsed server result
            // here.
            if (isSuccess()) {
                try {
                    agreement_show = contentJSONObject.optInt("agreement_show")
                    agreement_ex_show = contentJSONObject.optInt("agreement_ex_show")
                    agreement_scheme = contentJSONObject.optString("agreement_scheme")
                    agreement_url = contentJSONObject.optString("agreement_url")
                    agreement_ex_url = contentJSONObject.optString("agreement_ex_url")
                    // A 0 here means missing, unreadable, or a real 0; callers cannot tell these
                    // apart.
                    agreement_version = contentJSONObject.optInt("agreement_version")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetAgreementResponse
        private set
}
