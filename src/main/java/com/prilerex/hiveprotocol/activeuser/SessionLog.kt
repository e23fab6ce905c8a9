/*
 * Builds the active-user session-log request: the constructor lists the body keys, toCoreRequest
 * points the shared request at the session-log URL before the parent's version runs, and
 * toResponse wraps the reply in SessionLogResponse, which reads the session limits. response can
 * be read only after toResponse has run.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class SessionLog : ActiveUser() {

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_sessions)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        // Set first so the URL is already in place when the parent's toCoreRequest runs.
        coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SessionLogResponse(coreResponse)
    }

    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var session_max_num = 1
        var session_max_time = 0

        init {
            if (isSuccess()) {
                try {
                    // A missing config object skips the block and keeps the defaults of 1 and 0; a
                    // config object that lacks either key falls back to the same values through
                    // optInt.
                    contentJSONObject.optJSONObject("config")?.run {
                        session_max_num = optInt("session_max_num", 1)
                        session_max_time = optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SessionLogResponse
        private set

}
