package com.galvivo.analytics

import android.os.Looper
import com.galvivo.base.HiveInitProvider
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.Configuration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** The analytics job: a log queued by the game reaches the server and leaves the queue. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsLogTransferTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // The SDK's init provider runs first, as at app start, before any SDK call.
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        // Robolectric drops the main looper's pending sends between tests: start from an idle, empty transfer.
        AnalyticsLogTransfer::class.java.run {
            (getDeclaredField("queue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
            // If a send was still counted or scheduled, the new log would wait on a send that
            // never finishes.
            getDeclaredField("sendingCount").apply { isAccessible = true }.setInt(null, 0)
            getDeclaredField("sendScheduled").apply { isAccessible = true }.setBoolean(null, false)
        }
        server = StandInServer.start()
        Configuration.serverUrl = server.baseUrl()
        ConfigurationImpl.parseXmlConfigurationFile()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun queuedLogArrivesAtTheServerAndLeavesTheQueue() {
        assertTrue(AnalyticsLogTransfer.sendAnalyticsLog(JSONObject().put("category", "game_event").put("level", 3)))
        // This allows up to 100 rounds of 50 ms, about 5 seconds. Idling the main looper alone
        // does not wait for the server's reply.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (server.analyticsLogs.isNotEmpty() && AnalyticsLogTransfer.remainLogCount() == 0) break
            Thread.sleep(50)
        }
        // single(): the log reached the server exactly once.
        assertEquals("game_event", server.analyticsLogs.single().getString("category"))
        assertEquals(0, AnalyticsLogTransfer.remainLogCount())
    }
}
