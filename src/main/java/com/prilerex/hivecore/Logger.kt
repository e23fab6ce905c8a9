package com.prilerex.hivecore

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log: writes to logcat and hands every line to the registered listeners, only while
 * logEnable is on. coreLog and protocolLog are further gated by their own flags.
 */
object Logger {
    enum class LogType(val priority: Int) {
        Verbose(Log.VERBOSE), Debug(Log.DEBUG), Info(Log.INFO), Warning(Log.WARN), Error(Log.ERROR)
    }

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    var logEnable = false
    var coreLogEnable = true
    var protocolLogEnable = true

    /**
     * Copy-on-write lets listeners be added or removed from another thread, or from inside
     * onLogEvent, while a line is being handed out.
     */
    private val listeners = CopyOnWriteArrayList<OnLoggerListener>()

    fun addListener(listener: OnLoggerListener?) {
        // A null listener is ignored, and a listener already registered is not added twice.
        if (listener != null) listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: OnLoggerListener?) {
        listeners.remove(listener)
    }

    fun v(tag: String, msg: String) = log(LogType.Verbose, tag, msg)
    fun d(tag: String, msg: String) = log(LogType.Debug, tag, msg)
    fun i(tag: String, msg: String) = log(LogType.Info, tag, msg)
    fun w(tag: String, msg: String) = log(LogType.Warning, tag, msg)
    fun e(tag: String, msg: String) = log(LogType.Error, tag, msg)

    fun coreLog(msg: String, type: LogType = LogType.Debug) {
        // Needs both coreLogEnable and logEnable; the same holds for protocolLog with
        // protocolLogEnable.
        if (coreLogEnable) log(type, "HIVE/Core", msg)
    }

    fun protocolLog(msg: String, type: LogType = LogType.Debug) {
        if (protocolLogEnable) log(type, "HIVE/Protocol", msg)
    }

    private fun log(type: LogType, tag: String, msg: String) {
        // Off by default: nothing reaches logcat or the listeners until logEnable is set.
        if (!logEnable) return
        Log.println(type.priority, tag, msg)
        listeners.forEach { it.onLogEvent(type, tag, msg) }
    }
}
