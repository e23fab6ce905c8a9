package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4.ProviderType

class Idp : AuthV4() {
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The IdPs the game offers: data.idp_list, as idp ids. */
        var idpList: ArrayList<ProviderType>? = null

        init {
            if (isSuccess()) {
                try {
                    // A missing data or idp_list throws and sets resultCode -1; idpList then stays
                    // null, which differs from an empty list.
                    val list = contentJSONObject.getJSONObject("data").getJSONArray("idp_list")
                    idpList = ArrayList<ProviderType>().apply {
                        // Ids that getProviderType maps to null are dropped without a log, so
                        // idpList can be shorter than idp_list, or empty.
                        for (i in 0 until list.length()) ProviderType.getProviderType(list.getString(i))?.let { add(it) }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    /**
     * Reads through response, so it throws until toResponse has run.
     */
    val idpList get() = response.idpList

    lateinit var response: IdpResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_agreement)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }
}
