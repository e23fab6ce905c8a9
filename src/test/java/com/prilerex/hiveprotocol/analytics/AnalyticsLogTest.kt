package com.prilerex.hiveprotocol.analytics

import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
    fun logsArriveAtTheServer() {
        val log = upload("com.galvivo.sample", JSONArray().put(JSONObject().put("category", "hive_login_server_select_log")))

        assertTrue(log.response.isSuccess())
        assertEquals("1 logs stored", log.response.message)
        val stored = server.analyticsLogs.single()
        assertEquals("hive_login_server_select_log", stored.getString("category"))
        assertEquals("com.galvivo.sample", stored.getString("appId"))
    }

    @Test
    fun anUploadWithoutLogsFails() {
        assertFalse(upload("com.galvivo.sample", JSONArray()).response.isSuccess())
        assertTrue(server.analyticsLogs.isEmpty())
    }
}
