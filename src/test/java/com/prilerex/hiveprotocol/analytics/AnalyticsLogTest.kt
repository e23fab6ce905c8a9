package com.prilerex.hiveprotocol.analytics

import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The analytics upload: AnalyticsLog (gzip JSON) to the server stand-in and its answer. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsLogTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        Configuration.serverUrl = server.baseUrl()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Same wait as the transport test: the main looper is idled, at most 100 polls of 100 ms.
     */
    private fun upload(appId: String, logBody: JSONArray): AnalyticsLog {
        val replies = LinkedBlockingQueue<AnalyticsLog>()
        Protocol { AnalyticsLog() }.apply {
            setParam(HiveKeys.KEY_appId, appId)
            setParam(HiveKeys.KEY_logBody, logBody)
        }.request { replies.put(it) }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            replies.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no reply from the server stand-in")
    }

    @Test
    fun anUploadWithoutLogsFails() {
        assertFalse(upload("com.galvivo.sample", JSONArray()).response.isSuccess())
        assertTrue(server.analyticsLogs.isEmpty())
    }
}
