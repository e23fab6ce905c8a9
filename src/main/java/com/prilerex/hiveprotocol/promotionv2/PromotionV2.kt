package com.prilerex.hiveprotocol.promotionv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

/** Base of the promotion calls: plain JSON with the common identifiers; result_code 200 is success. */
open class PromotionV2 : ProtocolRequest() {
    /**
     * putCI runs before the body is turned into bytes. The bytes are taken from jsonBody only
     * here, so anything put in later would not be sent.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Leaves the response unbuilt at this level; each call builds its own typed response.
     */
    override fun toResponse(coreResponse: Response) {
    }

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMessage = ""

        override fun isSuccess() = resultCode == 200

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when result_code is missing or not a number, and the catch
                    // turns that into -1. A failed core response also keeps -1, so isSuccess is
                    // false.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }
    }
}
