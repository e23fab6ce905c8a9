package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val events = ArrayList<Triple<Logger.HiveLogType, String, String>>()

    @Before
    fun setUp() {
        // The core logger is switched on, so lines are written and passed to the listener.
        com.prilerex.hivecore.Logger.logEnable = true
        Logger.setLoggerListener(object : Logger.HiveLoggerListener {
            override fun onLogEvent(type: Logger.HiveLogType, tag: String, message: String) {
                events.add(Triple(type, tag, message))
            }
        })
    }

    @After
    fun tearDown() {
        // The listener is removed after each test so it does not collect lines from later tests.
        Logger.removeLoggerListener()
    }

    @Test
    fun gameLogLineReachesTheListener() {
        Logger.w("Game", "hello")

        assertEquals(1, events.size)
        assertEquals(Logger.HiveLogType.Warning, events[0].first)
        assertEquals("Game", events[0].second)
        // Only the start is checked; the SDK may add more text after the message.
        assertTrue(events[0].third.startsWith("hello"))
    }

    @Test
    fun traceLinesAreToldApartAndRemovedListenerHearsNothing() {
        LoggerImpl.apiCalledLog("Auth", "params")
        assertEquals(Logger.HiveLogType.Trace, events.single().first)
        // Trace lines come as Trace with "T/" before the tag: "Auth" becomes "T/Auth".
        assertEquals("T/Auth", events.single().second)

        Logger.removeLoggerListener()
        Logger.e("Game", "after")
        assertEquals(1, events.size)
    }
}
