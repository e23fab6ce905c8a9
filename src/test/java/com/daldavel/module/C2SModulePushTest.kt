package com.daldavel.module

import android.app.AlarmManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's local push job: a push registered with an alarm, then unregistered. */
@RunWith(RobolectricTestRunner::class)
class C2SModulePushTest {
    private val game = ModuleGame()

    @After
    fun tearDown() = game.stop()

    @Test
    fun registerThenUnregisterALocalPush() {
        game.initialize()
        val alarms = shadowOf(game.host.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        val register = ModuleGame.Answer()
        // pushId 7 is the id that Unregister names later.
        assertEquals(C2SModuleError.Code.Success, C2SModulePush.Register("{\"pushId\":7,\"after\":60,\"title\":\"Energy\",\"message\":\"full\"}", register).code)
        register.await()
        assertNull(register.error)
        assertEquals("Energy", register.arg!!.getString("title"))
        // Exactly one alarm, so the register scheduled one and did not only answer.
        assertEquals(1, alarms.scheduledAlarms.size)

        val unregister = ModuleGame.Answer()
        assertEquals(C2SModuleError.Code.Success, C2SModulePush.Unregister("{\"pushId\":7}", unregister).code)
        unregister.await()
        // Unregister answers the ids as an array, even for a single id.
        assertArrayEquals(arrayOf<Any>(7), unregister.arg!!.getObject<Array<Any>>("pushId"))
        // The alarm itself is removed, not only answered for.
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
