package com.galvivo.analytics.logger

import android.app.Activity

/**
 * Holds the SDK's remote copies of log lines until remote logging is validated at setup. No server
 * call for remote logs exists in this SDK, so validation turns remote logging off and the held
 * lines are dropped.
 */
object RemoteLoggerV2 {
    private const val MAX_STACKED_LOGS = 100

    private class StackedLog(val type: Int, val tag: String, val message: String, val isSdkLog: Boolean)

    private val stackedLogs = ArrayList<StackedLog>()
    private var validated = false

    @Synchronized
    fun log(type: Int, tag: String, message: String, isSdkLog: Boolean) {
        if (validated) return
        if (stackedLogs.size >= MAX_STACKED_LOGS) stackedLogs.removeAt(0)
        stackedLogs.add(StackedLog(type, tag, message, isSdkLog))
    }

    @Synchronized
    fun discardStackedLog() {
        stackedLogs.clear()
    }

    @Synchronized
    fun remoteLoggingValidation(activity: Activity?) {
        validated = true
        discardStackedLog()
    }
}
