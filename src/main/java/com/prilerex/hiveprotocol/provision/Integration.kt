package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class Integration : Provision() {
    class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: IntegrationResponse
        private set

    /**
     * This call sends the widest set of fields, device and ad identifiers included. All of them
     * are put at construction.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_download)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        // This URL must be assigned before the base builds the request.
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base handling comes first; only then is response assigned, so reading it earlier throws.
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }
}
