package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl

/**
 * The SDK's public logger: log lines at a level, and a listener that receives every log line of
 * the SDK (the game's own lines included).
 */
object Logger {

    /**
     * value rises with severity, from Trace 0 to Error 5. Trace has no shortcut function below.
     */
    enum class HiveLogType(val value: Int) {
        Trace(0),
        Verbose(1),
        Debug(2),
        Info(3),
        Warning(4),
        Error(5),
    }

    interface HiveLoggerListener {
        fun onLogEvent(type: HiveLogType, tag: String, message: String)
    }

    /**
     * All five shortcuts log to both output targets with the same flag; only the level differs.
     */
    fun v(tag: String?, msg: String?) = LoggerImpl.logBase(HiveLogType.Verbose, tag, msg, LoggerImpl.HiveLogOutputTargetType.Both, false)

    fun d(tag: String?, msg: String?) = LoggerImpl.logBase(HiveLogType.Debug, tag, msg, LoggerImpl.HiveLogOutputTargetType.Both, false)

    fun i(tag: String?, msg: String?) = LoggerImpl.logBase(HiveLogType.Info, tag, msg, LoggerImpl.HiveLogOutputTargetType.Both, false)

    fun w(tag: String?, msg: String?) = LoggerImpl.logBase(HiveLogType.Warning, tag, msg, LoggerImpl.HiveLogOutputTargetType.Both, false)

    fun e(tag: String?, msg: String?) = LoggerImpl.logBase(HiveLogType.Error, tag, msg, LoggerImpl.HiveLogOutputTargetType.Both, false)

    /**
     * Each call wraps the given listener in a new lambda.
     */
    fun setLoggerListener(listener: HiveLoggerListener) {
        LoggerImpl.setLoggerListener { type, tag, message -> listener.onLogEvent(type, tag, message) }
    }

    fun removeLoggerListener() {
        LoggerImpl.removeLoggerListener()
    }
}
