package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetNotice : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetNoticeResponse(coreResponse)
    }

    class GetNoticeResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /** Notices (maintenance entries: title, message, button, action, url, remaining_time, start_date, end_date). */
        var noticeJSONArray: JSONArray? = null

        init {
            if (isSuccess()) {
                // optJSONArray gives null when notice is absent or not an array, and on failure
                // the field is null as well. Only an empty array means no notices.
                noticeJSONArray = contentJSONObject.optJSONArray("notice")
            }
        }
    }

    /**
     * lateinit: reading it before toResponse throws.
     */
    lateinit var response: GetNoticeResponse
        private set
}
