package com.galvivo.iapv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.Purchase
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import org.json.JSONObject
import java.io.Serializable

/**
 * Queue of purchase logs (pre-purchase, purchase, post-purchase) that the server did not handle.
 * The queue is kept in Property, so it survives a restart. doWork() sends each log again with its
 * original body; a log leaves the queue once the server handles it, and then its revenue event
 * goes out.
 */
internal object IAPV4LogSender {

    /**
     * The queue is stored as one serialized value under this key, rewritten in full by every
     * save().
     */
    private const val PROPERTY_KEY = "iapv4.purchase_log_queue"

    internal class PurchaseLog(
        val url: String,
        val body: String,
        val revenue: AnalyticsImpl.AnalyticsRevenue?
    ) : Serializable {
        companion object {
            /**
             * This value is fixed so that queues stored earlier still deserialize. If the fields
             * change incompatibly, load() fails and falls back to an empty queue, so every stored
             * log is lost.
             */
            private const val serialVersionUID = 1L
        }
    }

    private var queue: ArrayList<PurchaseLog>? = null
    private var isWorking = false

    @Synchronized
    fun offer(url: String, body: String, revenue: AnalyticsImpl.AnalyticsRevenue?) {
        LoggerImpl.i("[HiveIAPLogSender] offer: $url")
        load().add(PurchaseLog(url, body, revenue))
        save()
    }

    @Synchronized
    fun reset() {
        LoggerImpl.i("[HiveIAPLogSender] reset")
        load().clear()
        save()
    }

    @Synchronized
    fun doWork() {
        // This is a copy, so remove() and offer() during the pass do not change the list being
        // walked. A log offered mid-pass waits for the next doWork().
        val logs = ArrayList(load())
        // A second doWork() while a pass runs does nothing, because isWorking is cleared only when
        // the pass reaches the end.
        if (isWorking || logs.isEmpty()) return
        isWorking = true
        LoggerImpl.i("[HiveIAPLogSender] resend ${logs.size} purchase logs")
        send(logs, 0)
    }

    /** Sends the logs one after another, each after the previous one's answer. */
    private fun send(logs: ArrayList<PurchaseLog>, index: Int) {
        if (index >= logs.size) {
            // send() runs outside the lock (it continues in request callbacks), so the flag is
            // cleared under it here.
            synchronized(this) { isWorking = false }
            return
        }
        val log = logs[index]
        val body = try {
            JSONObject(log.body)
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAPLogSender] drop unreadable log for ${log.url}: $e")
            // A body that is not JSON could never be resent, so it leaves the queue instead of
            // blocking it.
            remove(log)
            send(logs, index + 1)
            return
        }

        val req = Protocol { Purchase::class.java.newInstance() }
        for (key in body.keys()) {
            req.setParam(key, body.opt(key))
        }
        req.request {
            // If this returns false, the log stays queued and is retried on a later doWork(). The
            // pass still moves on.
            if (IAPV4Network.sendAnalyticsRevenue(it.response.iapV4Result, log.revenue)) {
                remove(log)
            }
            send(logs, index + 1)
        }
    }

    @Synchronized
    private fun remove(log: PurchaseLog) {
        // PurchaseLog does not override equals, so this removes by identity. That works only
        // because the pass copies the same objects out of load().
        if (load().remove(log)) save()
    }

    private fun load(): ArrayList<PurchaseLog> {
        queue?.let { return it }
        val stored = Property.INSTANCE.getValue(PROPERTY_KEY)
        @Suppress("UNCHECKED_CAST")
        val loaded = try {
            // A blank stored value gives an empty queue. An unreadable one is caught below and
            // also gives an empty queue.
            if (stored.isNullOrBlank()) arrayListOf() else Android.deserialize(stored) as ArrayList<PurchaseLog>
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAPLogSender] load failed. $e")
            arrayListOf()
        }
        queue = loaded
        return loaded
    }

    private fun save() {
        Property.INSTANCE.setValue(PROPERTY_KEY, Android.serialize(load()))
        Property.INSTANCE.writeProperties()
    }
}
