package com.daldavel.module

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.galvivo.Promotion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The module's tracking job (an event reaches the game's tracker), engagement job (a deep link reaches the game) and lifecycle fan-out. */
@RunWith(RobolectricTestRunner::class)
class C2SModuleTrackerEngagementTest {
    /**
     * A new ModuleGame per test: its init clears the module layer's statics and the stored sign-in
     * that an earlier test left.
     */
    private val game = ModuleGame()

    @After
    fun tearDown() = game.stop()

    @Test
    fun sendEventReachesTheTrackerWithItsToken() {
        // The trackers and their event tokens are hive_config.xml's (Singular: Purchase -> "purchase"); the game turns the log on.
        game.initialize("{\"appId\":\"com.galvivo.sample\",\"Inapp\":{\"pidList\":[]},\"Promotion\":{\"showLog\":true}}")
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\"}").code)
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"gem10\","
                + "\"description\":\"gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"0.99\"}}").code)
        // No tracker SDK is linked: what a tracker gets is written to the SDK log with the tracker's token.
        val logs = ShadowLog.getLogs().map { it.msg }
        // The tracker's token follows the event name in parentheses: event "Purchase" goes out as
        // "purchase", as mapped in the config.
        assertTrue(logs.any { it.startsWith("[Singular] event Purchase (purchase)") })
        // A revenue event logs the price and then the currency, as given in the revenue object:
        // "0.99 USD".
        assertTrue(logs.any { it.startsWith("[Singular] revenue Purchase (purchase) 0.99 USD") })
    }

    @Test
    fun setReadyHandsADeepLinkToTheGame() {
        game.initialize()
        game.guestLogin()
        assertEquals(C2SModuleError.Code.Success, C2SModuleEngagement.SetReady("").code)
        // processURI is called only after SetReady, and the link is handed on. The path "/reward"
        // becomes the type and the query "id=3" becomes the params.
        assertTrue(Promotion.processURI("mygame://game/reward?id=3"))
        // Start and end each reach the common result delegate with no error, and both carry the
        // same engagement argument.
        val start = game.awaitDelegated(C2SModuleApi.EngagementStart)
        val end = game.awaitDelegated(C2SModuleApi.EngagementEnd)
        for (event in listOf(start, end)) {
            assertNull(event.third)
            val engagement = event.second!!.getObject("engagementArg", C2SModuleArgument::class.java)
            assertEquals("/reward", engagement.getString("type"))
            assertEquals("id=3", engagement.getString("params"))
        }
    }

    @Test
    fun lifecycleEventsReachEveryModuleWithThePermissionResultsInOrder() {
        val heard = ArrayList<String>()
        // Creating the module is all that joins it to the fan-out: nothing else registers it here.
        val module = object : C2SModule() {
            override fun onResumeInternal() { heard.add("resume") }
            override fun onPauseInternal() { heard.add("pause") }
            override fun onActivityResultInternal(requestCode: Int, resultCode: Int, data: Intent?) { heard.add("result $requestCode $resultCode") }
            override fun onStartInternal() {}
            override fun onStopInternal() {}
            override fun onRestartInternal() {}
            override fun onWindowFocusChangedInternal(hasFocus: Boolean) {}
            override fun onNewIntentInternal(intent: Intent?) {}
            override fun onDestroyInternal() { heard.add("destroy ${C2SModule.getVID()}") }
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                heard.add("permissions $requestCode ${permissions.single()} ${grantResults.single()}")
            }
        }
        C2SModule.onResume()
        C2SModule.onActivityResult(3, Activity.RESULT_OK, null)
        // The arguments come in a different order here: permissions, then results, then the
        // request code (9). The module's own callback takes the code first.
        C2SModule.onRequestPermissionsResult(arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED), 9)
        C2SModule.onPause()
        C2SModule.onDestroy()
        // -1 is Activity.RESULT_OK and 0 is PERMISSION_GRANTED. The vid is null because no one
        // signed in.
        assertEquals(listOf("resume", "result 3 -1", "permissions 9 android.permission.CAMERA 0", "pause", "destroy null"), heard)
        assertNotNull(module) // the fan-out holds modules weakly: this one stays reachable until here
    }
}
