package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.authv4.AuthV4
import org.json.JSONArray
import org.json.JSONObject

/** Base of the setup (provisioning) calls: the AuthV4 envelope (headers, AES body, signature). */
open class Provision : AuthV4() {
    /** data.maintenance holds the maintenance entries; it is read whatever the result code. */
    open class ProvisionResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var maintenanceJSONArray: JSONArray? = null

        init {
            // optJSONObject gives null when data is missing or is not an object.
            // maintenanceJSONArray is then null too, whatever the result code.
            data = contentJSONObject.optJSONObject("data")
            maintenanceJSONArray = data?.optJSONArray("maintenance")
        }
    }
}
