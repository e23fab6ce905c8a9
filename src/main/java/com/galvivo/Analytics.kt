package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONObject

/** Analytics for the game: its own logs to the server, tracker events, entry funnels. */
object Analytics {

    /** The attribution trackers (names as in the configuration's trackers). */
    enum class TrackingType {
        Singular,
        Adjust,
        Partytrack,
    }

    /** False when logData is null or the queue is full. */
    fun sendAnalyticsLog(logData: JSONObject?): Boolean {
        if (logData == null) return false
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {
        // The constant's name is passed as the provider name, so renaming a constant changes which
        // tracker it switches.
        AnalyticsImpl.setEnableProvider(trackingType.name, isEnable)
    }

    fun sendEvent(eventName: String) {
        AnalyticsImpl.sendEvent(eventName)
    }

    fun getRemainAnalyticsLogCount(): Int = AnalyticsImpl.remainAnalyticsLogCount()

    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }
}
