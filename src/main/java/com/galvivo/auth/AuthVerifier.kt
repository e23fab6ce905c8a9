package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth(v1) 기기 검증: DID 갱신 (activeuser update_did), 설치/업데이트 보고 (activeuser download, 앱 버전마다
 * 한 번), 세션 로그 (activeuser session_log).
 * A session runs from an activity start to its stop; finished sessions are kept in
 * AuthKeys.SESSION_DATA and sent once session_max_num of them are stored (the server's config).
 */
object AuthVerifier {

    interface VerifierListener {
        fun onFinish(resultCode: Int)
    }

    private var isSessionStarted = false
    /**
     * 0 means no session is open. Start and end are stored in epoch seconds.
     */
    private var sessionStartTime = 0L
    /**
     * Until a session log succeeds, every stop sends, since one stored session already reaches
     * this default of 1.
     */
    private var sessionMaxNum = 1
    private var isSendingSessionLog = false

    /**
     * Starts recording sessions (the current one from now).
     * @param sendStoredSessions true sends the sessions stored by earlier runs at once
     */
    @Synchronized
    fun startSession(sendStoredSessions: Boolean) {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] startSession($sendStoredSessions)")
        isSessionStarted = true
        // An open session keeps its start, so repeated calls do not restart it.
        if (sessionStartTime == 0L) sessionStartTime = System.currentTimeMillis()
        if (sendStoredSessions) sendSessionLog()
    }

    @Synchronized
    fun onActivityStarted() {
        // Activity starts before startSession are not recorded.
        if (isSessionStarted && sessionStartTime == 0L) sessionStartTime = System.currentTimeMillis()
    }

    @Synchronized
    fun onActivityStoped() {
        if (!isSessionStarted || sessionStartTime == 0L) return
        val sessions = storedSessions()
        sessions.put(JSONObject().apply {
            // Milliseconds to seconds, e.g. 1234567890123 ms gives 1234567890.
            put("start", sessionStartTime / 1000)
            put("end", System.currentTimeMillis() / 1000)
        })
        sessionStartTime = 0L
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
        Property.INSTANCE.writeProperties()
        if (sessions.length() >= sessionMaxNum) sendSessionLog()
    }

    /**
     * DID 갱신 → (앱 버전이 바뀐 경우) 다운로드 보고 → 세션 시작 → listener.onFinish(0).
     * A failed call is only logged: the stored DID, if any, stays and initialize goes on.
     */
    fun verifier(listener: VerifierListener?) {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] verifier")
        // listener always gets 0, whatever the three calls answer.
        AuthNetwork.ActiveUser.updateDid().request { updateDid ->
            val response = updateDid.response
            LoggerImpl.d(Auth.TAG, "[AuthVerifier] updateDid : $response")
            if (response.isSuccess() && response.did.isNotBlank()) {
                Property.INSTANCE.setValue(AuthKeys.DID, response.did)
                Property.INSTANCE.writeProperties()
            }

            val appVersion = Android.appVersion
            // The version is saved only on success, so a failed report is repeated on the next
            // verifier.
            if (Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION) != appVersion) {
                AuthNetwork.ActiveUser.download().request { download ->
                    LoggerImpl.d(Auth.TAG, "[AuthVerifier] download : ${download.response}")
                    if (download.response.isSuccess()) {
                        if (download.response.did.isNotBlank()) Property.INSTANCE.setValue(AuthKeys.DID, download.response.did)
                        Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, appVersion)
                        Property.INSTANCE.writeProperties()
                    }
                    startSession(true)
                    listener?.onFinish(0)
                }
            } else {
                startSession(true)
                listener?.onFinish(0)
            }
        }
    }

    private fun storedSessions(): JSONArray = try {
        // Missing or unreadable data counts as no sessions, and the next stop overwrites it.
        JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) ?: "[]")
    } catch (e: Exception) {
        JSONArray()
    }

    private fun sendSessionLog() {
        // Counted before the request, and only these first entries are removed afterwards. E.g. 3
        // sent plus 1 stored meanwhile leaves 1.
        val sent = storedSessions().length()
        if (sent == 0 || isSendingSessionLog) return
        isSendingSessionLog = true
        AuthNetwork.ActiveUser.sessionLog().request { sessionLog ->
            val response = sessionLog.response
            LoggerImpl.d(Auth.TAG, "[AuthVerifier] sessionLog : $response")
            synchronized(this) {
                isSendingSessionLog = false
                // On failure the sessions stay stored and go out with the next send.
                if (response.isSuccess()) {
                    // The server's value is used as it is, so 0 or less makes every stop send.
                    sessionMaxNum = response.session_max_num
                    // Sessions stored while the log was on its way stay for the next one.
                    val sessions = storedSessions()
                    val rest = JSONArray()
                    for (i in sent until sessions.length()) rest.put(sessions.opt(i))
                    Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, rest.toString())
                    Property.INSTANCE.writeProperties()
                }
            }
        }
    }
}
