/*
 * Sends the device's identity and environment fields to the active-user update-did endpoint and
 * reads back the did the server returns. The constructor lists the body keys, toCoreRequest sets
 * the URL before the parent finishes the request, and toResponse builds UpdateDidResponse from the
 * reply.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class UpdateDid : ActiveUser() {
    init {
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_emulator)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_vendor_id)
        jsonBody.put(HiveKeys.KEY_zone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.updateDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateDidResponse(coreResponse)
    }

    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * Stays empty unless the reply is successful and the did is read.
         */
        var did = ""

        init {
            if (isSuccess()) {
                try {
                    // Read only on success; if reading throws, did keeps its previous value and
                    // the response is marked failed with errno -1.
                    did = contentJSONObject.optString("did")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[JSONException] $e"
                }
            }
        }
    }

    /**
     * This is lateinit, so reading it before toResponse has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UpdateDidResponse
        private set
}
