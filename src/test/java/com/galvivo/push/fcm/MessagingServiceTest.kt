package com.galvivo.push.fcm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.push.PushKeys
import com.galvivo.push.local.LocalPushReceiver
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testhost.TestHost

/** A remote push from FCM reaching the manifest's MessagingService and shown as a notification. */
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private lateinit var host: TestHost
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        host = TestHost()
        Property.INSTANCE.removeValue(PushKeys.FOREGROUND_REMOTE_PUSH)
        Property.INSTANCE.removeValue(PushKeys.FOREGROUND_LOCAL_PUSH)
    }

    @After
    fun tearDown() = host.stop()

    private fun deliver(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    private fun runsInForeground(foreground: Boolean) {
        val info = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(info))
    }

    @Test
    fun remoteMessageIsShownAsNotification() {
        deliver("noticeID" to "7", "title" to "Event", "msg" to "Your energy is full")
        val shown = notifications.getNotification(1000007)
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun whileTheGameRunsAPushShowsOnlyIfTheForegroundSettingOfItsKindAllowsIt() {
        Push.setForegroundPush(Push.PushSetting(isRemotePushEnabledWhileRunning = false, isLocalPushEnabledWhileRunning = true), object : Push.PushSettingListener {
            override fun onPushSetting(result: com.galvivo.ResultAPI, pushSetting: Push.PushSetting?) {}
        })
        runsInForeground(true)
        deliver("noticeID" to "1", "msg" to "remote")
        LocalPushReceiver().onReceive(app, Intent().putExtra("noticeID", 2).putExtra("msg", "local").putExtra("isRemotePush", false))
        assertNull(notifications.getNotification(1000001))
        assertNotNull(notifications.getNotification(2))

        runsInForeground(false)
        deliver("noticeID" to "1", "msg" to "remote")
        assertNotNull(notifications.getNotification(1000001))
    }

    @Test
    fun payloadRules() {
        // No message: nothing is shown.
        deliver("noticeID" to "3", "title" to "Event")
        assertEquals(0, notifications.size())
        // A notice id that is not a number: the fixed id; no title: the app's label.
        deliver("noticeID" to "x", "msg" to "hello")
        assertEquals(app.applicationInfo.loadLabel(app.packageManager).toString(),
            notifications.getNotification(1100001).extras.getString(Notification.EXTRA_TITLE))
        // A broadcast action: the push goes to the game, and only to the game, as a broadcast too.
        deliver("noticeID" to "4", "msg" to "hello", "broadcastAction" to "game.PUSH")
        val broadcast = shadowOf(app).broadcastIntents.single { it.action == "game.PUSH" }
        assertEquals(1000004, broadcast.getIntExtra("noticeID", 0))
        assertEquals(app.packageName, broadcast.`package`)
        LocalPushReceiver().onReceive(app, Intent().putExtra("noticeID", 5).putExtra("msg", "local").putExtra("isRemotePush", false).putExtra("broadcastAction", "game.LOCAL"))
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single { it.action == "game.LOCAL" }.`package`)
    }
}
