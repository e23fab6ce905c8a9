package com.galvivo.push.local

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.galvivo.Push
import com.galvivo.ResultAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import testhost.TestHost
import java.time.Duration

/** Local push: scheduled on the AlarmManager, fired through LocalPushReceiver and shown, or cancelled. */
@RunWith(RobolectricTestRunner::class)
class LocalPushTest {
    private lateinit var host: TestHost
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        host = TestHost()
        // Alarms go off when the clock reaches their time.
        ShadowAlarmManager.setAutoSchedule(true)
        // Clears every registered local push, so alarms from an earlier test cannot show up in
        // scheduledAlarms.
        LocalMessaging.unRegisterAllLocalpush()
    }

    @After
    fun tearDown() = host.stop()

    private fun register(noticeID: Int, msg: String, after: Long) {
        var answer: ResultAPI? = null
        Push.registerLocalPush(Push.LocalPush(noticeID = noticeID, title = "Farm", msg = msg, after = after), object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) {
                answer = result
            }
        })
        TestHost.await { answer != null }
        assertTrue(answer.toString(), answer!!.isSuccess())
    }

    /**
     * Moves the main looper's clock forward; with auto-schedule on, this fires the alarms that
     * fall due.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun localPushFiresAtItsTimeAndIsShownAndACancelledOneNever() {
        // Robolectric's clock stands still unless idled, so the alarm time is exactly this value
        // plus the delay.
        val registeredAt = SystemClock.elapsedRealtime()
        register(3, "Your crops are ready", 60)
        register(4, "Cancelled", 60)
        Push.unregisterLocalPush(4)
        // The cancel removes the alarm, so only the one for id 3 remains.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(registeredAt + 60_000, alarm.triggerAtTime)

        // One second short of the 60 s delay nothing shows; the next second fires it.
        passSeconds(59)
        assertNull(notifications.getNotification(3))
        passSeconds(1)
        val shown = notifications.getNotification(3)
        assertEquals("Farm", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(notifications.getNotification(4))
        // A push that has fired is no longer stored.
        assertTrue(PushResourceHandler.load(app).isEmpty())
    }

    @Test
    fun aNoticeIdHoldsOnePushAndACancelReachesOnlyItsId() {
        register(5, "first", 60)
        // Registering id 5 again replaces the first push. Its 30 s delay wins, and after 60 s only
        // one notification for id 5 shows, with "second".
        register(5, "second", 30)
        register(6, "other", 30)
        // Cancelling 6 leaves 5 alone.
        Push.unregisterLocalPush(6)
        passSeconds(60)
        assertEquals(1, notifications.size())
        assertEquals("second", notifications.getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(notifications.getNotification(6))
    }

    @Test
    fun aPushStoredBeforeARestartKeepsItsDueTime() {
        // Registered 20 s ago with a 60 s delay, under an elapsed clock that has since restarted.
        val map = PushResourceHandler.load(app)
        // Due time on the elapsed clock an hour ahead, registration 20 s ago by the wall clock,
        // delay 60 000 ms.
        map["8"] = PushResource("8", "Farm", "restored", "", "", "8", "", "", "", "", app.packageName,
            SystemClock.elapsedRealtime() + 3_600_000, System.currentTimeMillis() - 20_000, 60_000, "", 0, 1, "", "")
        PushResourceHandler.save(app, map)
        val now = SystemClock.elapsedRealtime()
        // loadConfig is private and reads the stored pushes back; it is called here by reflection.
        LocalMessaging::class.java.getDeclaredMethod("loadConfig").apply { isAccessible = true }.invoke(LocalMessaging)
        // The due time comes from the wall clock, not the stored hour: a 60 s delay minus the 20 s
        // gone leaves about 40 s. The range allows for the time spent since the save.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime in now + 39_000..now + 40_000)
        passSeconds(40)
        assertEquals("restored", notifications.getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
