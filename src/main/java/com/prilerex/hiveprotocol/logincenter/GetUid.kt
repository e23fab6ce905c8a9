/*
 * Asks the login center for the uid values that match a vid list. The request adds its own body
 * keys to those of LoginCenter and sets the getUid URL before the base class encrypts the body.
 * Each reply is wrapped in GetUidResponse, which fills a list from the uid_list array.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetUid: LoginCenter() {
    /**
     * Assigned only in toResponse, so reading it before a reply has been handled throws.
     */
    lateinit var response: GetUidResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_vid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse(coreResponse: Response): LoginCenterResponse(coreResponse) {
        private val uidList = mutableListOf<String>()

        init {
            // errno was already parsed by the base constructor, which runs first. Any errno other
            // than 0 leaves the list empty.
            if (isSuccess()) {
                try {
                    // A missing uid_list array gives an empty list rather than an error.
                    contentJSONObject.optJSONArray("uid_list")?.let {
                        for (index in 0 until it.length()) {
                            uidList.add(it.optString(index))
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }

        fun getUidList(): List<String> {
            return uidList
        }
    }
}
