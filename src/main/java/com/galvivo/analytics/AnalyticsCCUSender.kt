package com.galvivo.analytics

import android.os.Handler
import android.os.Looper
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * While a player is signed in, sends a concurrent-user log through the analytics upload at a fixed
 * interval.
 */
object AnalyticsCCUSender {
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private const val INTERVAL_MS = 5 * 60 * 1000L

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var running = false

    /**
     * Every run reschedules itself, even with no vid set, so sending resumes by itself after
     * sign-in.
     */
    private val sendTask = object : Runnable {
        override fun run() {
            val vid = HiveLifecycle.account.vid
            if (!vid.isNullOrEmpty()) {
                AnalyticsImpl.sendAnalyticsHiveLog(JSONObject().put("category", "hive_concurrent_user_log").put("vid", vid))
            }
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    @Synchronized
    fun onStart() {
        // Without this guard, a second onStart would post a second, parallel chain of sends.
        if (running) return
        running = true
        handler.post(sendTask)
    }

    @Synchronized
    fun onStop() {
        running = false
        handler.removeCallbacks(sendTask)
    }
}
