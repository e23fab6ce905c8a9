/*
 * Asks the login center for the vid values that match a uid list. The request adds its own body
 * keys to those of LoginCenter and sets the getVid URL before the base class encrypts the body.
 * Each reply is wrapped in GetVidResponse, which fills a list from the vid_list array.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetVid: LoginCenter() {
    /**
     * Assigned only in toResponse, so reading it before a reply has been handled throws.
     */
    lateinit var response: GetVidResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    class GetVidResponse(coreResponse: Response): LoginCenterResponse(coreResponse) {
        private val vidList = mutableListOf<String>()

        init {
            // errno was already parsed by the base constructor, which runs first. Any errno other
            // than 0 leaves the list empty.
            if (isSuccess()) {
                try {
                    // A missing vid_list array gives an empty list rather than an error.
                    contentJSONObject.optJSONArray("vid_list")?.let {
                        for (index in 0 until it.length()) {
                            vidList.add(it.optString(index))
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }

        fun getVidList(): List<String> {
            return vidList
        }
    }
}
