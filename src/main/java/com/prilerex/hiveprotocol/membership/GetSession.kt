/*
 * Requests a session from the membership service and extracts the hive and member session strings
 * from the reply's data object. The constructor adds app, device, OS, locale and player entries to
 * the body, which Membership signs and encrypts. Constructing GetSessionResponse first runs the
 * MembershipResponse decryption and result_code check, then reads data only when resultCode is
 * non-negative.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

class GetSession : Membership() {

    lateinit var response: GetSessionResponse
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
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_player_token)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Membership.getSession
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }

    class GetSessionResponse(coreResponse : Response) : MembershipResponse(coreResponse) {
        var hiveSession = ""
        var memberSession = ""
        var data : JSONObject? = null

        init {
            if (isSuccess()) {
                try {
                    // data stays null when the content has no data object, which leaves both
                    // sessions empty. hiveSession comes from session_key and memberSession from
                    // member.
                    data = contentJSONObject.optJSONObject("data")
                    data?.run {
                        hiveSession = optString("session_key")
                        memberSession = optString("member")
                    }
                } catch (e: Exception) {
                    // Setting resultCode to -1 makes isSuccess return false even though the base
                    // response had passed its own checks.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
