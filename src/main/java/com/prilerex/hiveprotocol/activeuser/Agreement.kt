package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

/**
 * Call to ActiveUser/agreement; the reply carries only errno and error.
 */
class Agreement : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_agreement_ex)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.agreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response is lateinit: reading it before toResponse has run throws
        // UninitializedPropertyAccessException.
        response = AgreementResponse(coreResponse)
    }

    class AgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response: AgreementResponse
        private set
}
