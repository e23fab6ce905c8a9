/*
 * Fetches the news banner list and parses the banners, a count and a result code from the reply
 * content. Unlike the promotion calls, it derives from ProtocolRequest directly, sends its JSON
 * body as UTF-8 bytes and keeps its own result fields.
 */
package com.prilerex.hiveprotocol.promotionv2.newsv2

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class BannerList : ProtocolRequest() {

    class BannerListResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var count = -1
        var resultCode = -1
        var resultMessage = ""
        var bannerList: JSONArray? = null
        /**
         * Success comes from result_code in the content, not from the transport;
         * {"banner":[],"count":0,"result_code":200} succeeds.
         */
        override fun isSuccess(): Boolean {
            return resultCode == 200
        }

        init {
            try {
                if (coreResponse.isSuccess()) {
                    bannerList = contentJSONObject.getJSONArray("banner")
                    count = contentJSONObject.getInt("count")
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                // A missing banner, count or result_code makes the get calls throw; every field is
                // reset here, so a banner array read before a missing count is not kept.
                Logger.protocolLog(
                    e.toString(), Logger.LogType.Warning
                )
                bannerList = null
                count = -1
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }
    }

    lateinit var response: BannerListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.bannerList
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerListResponse(coreResponse)
    }
}
