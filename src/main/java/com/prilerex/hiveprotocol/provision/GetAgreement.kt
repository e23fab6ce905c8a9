package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetAgreement : Provision() {
    class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /** The hive country the server decided for this device (data.hive_country). */
        var hiveCountry = ""
        /** The terms to show or send: data.agreement items (show, view_mode, type, url, group_code, version, review_url, scheme). */
        var agreementJSONArray: JSONArray? = null

        init {
            // With no data, hiveCountry stays "" and agreementJSONArray stays null. A missing
            // hive_country gives "", and a missing or non-array agreement gives null.
            data?.let {
                hiveCountry = it.optString("hive_country")
                agreementJSONArray = it.optJSONArray("agreement")
            }
        }
    }

    /**
     * Callers must wait for toResponse: reading this earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetAgreementResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_is_exist_mdn)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base response handling runs before the typed response is built.
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }
}
