package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetMaintenance : Provision() {
    class GetMaintenanceResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: GetMaintenanceResponse
        private set

    /**
     * These puts run at construction. timestamp and timezone_offset go with the other fields on
     * every check.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super.toCoreRequest builds the request from coreRequest.
        coreRequest.url = UrlManager.Provision.getMaintenance
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base is handled first, then GetMaintenanceResponse reads data and maintenance.
        super.toResponse(coreResponse)
        response = GetMaintenanceResponse(coreResponse)
    }
}
