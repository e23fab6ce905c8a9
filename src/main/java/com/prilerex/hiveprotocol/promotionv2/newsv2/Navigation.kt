/*
 * Requests news navigation data, calling putCI on the body and setting the URL before the base
 * class builds the request. NavigationResponse keeps the errors array and the result object when
 * they are present.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class Navigation: ProtocolRequest() {
    class NavigationResponse(coreResponse: Response): ProtocolResponse(coreResponse)  {
        var errors: JSONArray? = null
        var resultObject: JSONObject? = null

        init {
            // optJSONArray and optJSONObject give null for missing or mistyped keys, so both
            // fields can stay null.
            contentJSONObject.optJSONArray("errors") ?.let {
                errors = it
            }
            contentJSONObject.optJSONObject("result") ?.let {
                resultObject = it
            }
        }

        // Succeeds only when an error list is present and empty
        override fun isSuccess(): Boolean {
            // The inner return leaves the method directly: {"errors":[]} gives true, while a
            // missing errors key or any entry in it gives false.
            return errors ?.let { return (it.length() == 0) } ?: false
        }
    }

    lateinit var response: NavigationResponse
        private set

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.url = UrlManager.PromotionV2.navigation
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NavigationResponse(coreResponse)
    }
}
