/*
 * Posts an analytics log to the analytics log URL. Its fields are added to jsonBody when the
 * object is built, and the gzip encoding comes from Analytics. The parsed result is exposed
 * through response, which is only assigned in toResponse.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class AnalyticsLog : Analytics() {
    /**
     * Reading this before toResponse has run throws UninitializedPropertyAccessException.
     */
    lateinit var response: AnalyticsLogResponse
        private set

    /**
     * The fields are placed at construction, so they are in jsonBody before toCoreRequest
     * serializes it.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appId)
        jsonBody.put(HiveKeys.KEY_appVer)
        jsonBody.put(HiveKeys.KEY_channel)
        jsonBody.put(HiveKeys.KEY_company)
        jsonBody.put(HiveKeys.KEY_companyIndex)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_cpu)
        jsonBody.put(HiveKeys.KEY_device_language)
        jsonBody.put(HiveKeys.KEY_game)
        jsonBody.put(HiveKeys.KEY_gameLanguage)
        jsonBody.put(HiveKeys.KEY_logBody)
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_model)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_osVer)
        jsonBody.put(HiveKeys.KEY_sdkVer)
    }

    /**
     * The URL is assigned before super so that the base request is built with it.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.analyticsLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // This replaces any earlier response each time toResponse is called.
        response = AnalyticsLogResponse(coreResponse)
    }

    class AnalyticsLogResponse(coreResponse: Response) : AnalyticsResponse(coreResponse)
}
