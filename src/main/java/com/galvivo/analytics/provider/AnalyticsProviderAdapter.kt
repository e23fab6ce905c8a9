package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands tracker events (Install, Open, Update, Purchase, ...) to the attribution trackers set in
 * the configuration (trackers: name, id, key and the token of each event). No tracker SDK is
 * linked into this build: each event a tracker would get is written to the SDK log with the
 * tracker's token.
 */
object AnalyticsProviderAdapter {
    private const val TAG = "AnalyticsProvider"

    private val disabledProviders = HashSet<String>()
    private var initialized = false
    private var ageGateUnder13 = false
    private var customUserId: String? = null

    fun initializeProviders(did: String?, analyticsId: String?) {
        initialized = true
        trackers().forEach { LoggerImpl.d(TAG, "[${it.optString("@name")}] initialize did=$did analyticsId=$analyticsId") }
    }

    /** Under-13 players are not tracked. */
    fun setAgeGateUnder13() {
        // One-way: nothing here clears it, so for the rest of the run no tracker gets events.
        ageGateUnder13 = true
    }

    fun setEnableProvider(name: String, isEnable: Boolean) {
        if (isEnable) disabledProviders.remove(name) else disabledProviders.add(name)
    }

    fun sendEvents(eventName: String) {
        activeTrackers().forEach { tracker ->
            eventToken(tracker, eventName)?.let { LoggerImpl.d(TAG, "[${tracker.optString("@name")}] event $eventName ($it) user=$customUserId") }
        }
    }

    fun sendRevenueEvents(eventName: String, revenue: AnalyticsImpl.AnalyticsRevenue) {
        activeTrackers().forEach { tracker ->
            eventToken(tracker, eventName)?.let {
                LoggerImpl.d(TAG, "[${tracker.optString("@name")}] revenue $eventName ($it) ${revenue.getPriceDouble()} ${revenue.currency} user=$customUserId")
            }
        }
    }

    fun setCustomUserId(vid: String?) {
        // A null vid is written into the log lines as "null".
        customUserId = vid
    }

    fun onResumed() {}

    fun onPaused() {}

    fun onReferrerReceives(context: Context, intent: Intent) {
        activeTrackers().forEach { LoggerImpl.d(TAG, "[${it.optString("@name")}] referrer ${intent.getStringExtra("referrer")}") }
    }

    private fun trackers(): List<JSONObject> {
        val array: JSONArray = ConfigurationImpl.trackers
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Empty before initializeProviders or for an under-13 player, so every event is skipped then.
     */
    private fun activeTrackers(): List<JSONObject> =
        if (!initialized || ageGateUnder13) emptyList() else trackers().filter { it.optString("@name") !in disabledProviders }

    /** The tracker's token for eventName, or null when the tracker has no such event. */
    private fun eventToken(tracker: JSONObject, eventName: String): String? {
        // "event" may hold one object or an array of them; both shapes are read.
        val events = tracker.optJSONObject("events")?.opt("event") ?: return null
        val list = if (events is JSONArray) (0 until events.length()).mapNotNull { events.optJSONObject(it) } else listOfNotNull(events as? JSONObject)
        // optString gives "" for a missing "@value". A matched event without one therefore yields
        // an empty token, not null.
        return list.firstOrNull { it.optString("@name") == eventName }?.optString("@value")
    }
}
