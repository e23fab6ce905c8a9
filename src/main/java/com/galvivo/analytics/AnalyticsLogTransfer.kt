package com.galvivo.analytics

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues analytics logs (the game's and the SDK's) and uploads them to the server with
 * AnalyticsLog, at most AnalyticsImpl.analyticsSendLimit logs a request, one request each
 * AnalyticsImpl.analyticsSendCycleSeconds while logs remain. At most analyticsQueueLimit logs wait;
 * more are refused. Pending logs are kept on disk while the game is paused.
 */
object AnalyticsLogTransfer {
    private const val TAG = "AnalyticsLogTransfer"
    private const val KEY_SAVED_LOGS = "savedLogs"

    private val queue = ArrayList<JSONObject>()
    /**
     * Size of the batch in flight. While it is above zero no other send starts, so at most one
     * request runs at a time.
     */
    private var sendingCount = 0
    /**
     * While false, logs pile up unsent; setting it true sends at once.
     */
    private var ready = true
    private var sendScheduled = false
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val property by lazy { Property(TAG) }

    fun initialize() {
        loadSavedLog()
    }

    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean =
        sendAnalyticsLog(Android.mapToJSON(logData) as JSONObject)

    fun sendAnalyticsLog(logData: JSONObject): Boolean = enqueue(logData)

    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean = enqueue(logData)

    /**
     * Counts the batch in flight as well as the waiting logs.
     */
    @Synchronized
    fun remainLogCount(): Int = queue.size + sendingCount

    fun setSenderReadyState(readyFlag: Boolean) {
        synchronized(this) { ready = readyFlag }
        if (readyFlag) scheduleSend(0)
    }

    /** Reloads the logs saved at pause and sends them. */
    fun loadSavedLog() {
        // Unreadable saved data is dropped, since the key is removed either way. Saved logs join
        // the queue behind those already in it and bypass analyticsQueueLimit.
        val saved = property.getValue(KEY_SAVED_LOGS)
        if (!saved.isNullOrEmpty()) {
            try {
                val array = JSONArray(saved)
                synchronized(this) {
                    for (i in 0 until array.length()) array.optJSONObject(i)?.let { queue.add(it) }
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "saved logs unreadable: $e")
            }
            property.removeValue(KEY_SAVED_LOGS)
            property.writeProperties()
        }
        scheduleSend(0)
    }

    /** Writes the pending logs to disk and empties the queue. */
    fun saveAndClearLog() {
        // The batch in flight is not in the queue, so it is not saved.
        val array = JSONArray()
        synchronized(this) {
            queue.forEach { array.put(it) }
            queue.clear()
        }
        // With nothing pending, the stored value is left as it is.
        if (array.length() == 0) return
        property.setValue(KEY_SAVED_LOGS, array.toString())
        property.writeProperties()
    }

    private fun enqueue(logData: JSONObject): Boolean {
        synchronized(this) {
            // The queue is full at analyticsQueueLimit waiting logs; the batch in flight does not
            // count toward it.
            if (queue.size >= AnalyticsImpl.analyticsQueueLimit) {
                LoggerImpl.w(TAG, "queue full, log dropped: $logData")
                return false
            }
            queue.add(logData)
        }
        scheduleSend(0)
        return true
    }

    private fun scheduleSend(delayMs: Long) {
        synchronized(this) {
            // Coalesces sends: while one is pending, later calls are ignored, whatever delay they
            // ask for.
            if (sendScheduled) return
            sendScheduled = true
        }
        handler.postDelayed({
            synchronized(this) { sendScheduled = false }
            sendBatch()
        }, delayMs)
    }

    private fun sendBatch() {
        val batch = synchronized(this) {
            if (!ready || sendingCount > 0 || queue.isEmpty()) return
            // A request carries at least one log, even when analyticsSendLimit is 0 or less. E.g.
            // 250 queued logs with a limit of 100 go as 100, 100 and 50.
            val count = minOf(queue.size, maxOf(1, AnalyticsImpl.analyticsSendLimit))
            val batch = ArrayList(queue.subList(0, count))
            queue.subList(0, count).clear()
            sendingCount = batch.size
            batch
        }
        val logBody = JSONArray()
        batch.forEach { logBody.put(it) }

        Protocol { AnalyticsLog() }.apply {
            setParam(HiveKeys.KEY_appId, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_appVer, Android.appVersion)
            setParam(HiveKeys.KEY_channel, ConfigurationImpl.channel)
            setParam(HiveKeys.KEY_company, ConfigurationImpl.company)
            setParam(HiveKeys.KEY_country, Android.country)
            // The first ABI the device lists, or null when the list is empty.
            setParam(HiveKeys.KEY_cpu, Build.SUPPORTED_ABIS.firstOrNull())
            setParam(HiveKeys.KEY_device_language, Android.language)
            setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            setParam(HiveKeys.KEY_logBody, logBody)
            setParam(HiveKeys.KEY_market, ConfigurationImpl.market)
            setParam(HiveKeys.KEY_model, Android.deviceModel)
            setParam(HiveKeys.KEY_os, Platform.platform)
            setParam(HiveKeys.KEY_osVer, Android.oSVersion)
            setParam(HiveKeys.KEY_sdkVer, Configuration.sdkVersion)
        }.request { t ->
            val success = t.response.isSuccess()
            // sendingCount returns to 0 on success and failure alike, so a finished request never
            // blocks the next send.
            synchronized(this) {
                sendingCount = 0
                // A failed batch goes back to the front of the queue for the next send.
                if (!success) queue.addAll(0, batch)
            }
            // Only a success schedules the next batch. After a failure, the batch waits for the
            // next enqueue, ready change or reload.
            if (success) {
                if (synchronized(this) { queue.isNotEmpty() }) {
                    // E.g. an analyticsSendCycleSeconds of 30 sends the next batch 30000 ms later.
                    scheduleSend((AnalyticsImpl.analyticsSendCycleSeconds * 1000).toLong())
                }
            } else {
                LoggerImpl.w(TAG, "upload failed: ${t.response}")
            }
        }
    }
}
