package com.galvivo.plugin

import android.app.Activity
import android.os.Looper
import com.galvivo.base.HiveInitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The engine bridge: a JSON message reaches its API, and the answer comes back through callEngine. */
@RunWith(RobolectricTestRunner::class)
class HivePluginTest {
    private val messages = ArrayList<Pair<String, JSONObject>>()
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, message: String) {
            messages.add(targetObject to JSONObject(message))
        }
    }

    @Test
    fun pushSettingSetThroughTheEngineIsReadBack() {
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        Robolectric.setupActivity(Activity::class.java)
        val set = JSONObject().put("class", "Push").put("method", "setForegroundPush").put("handler", 7)
            .put("targetObject", "game").put("pushSetting", JSONObject().put("isRemotePushEnabledWhileRunning", false).put("isLocalPushEnabledWhileRunning", true))
        assertEquals("", engine.executeNative(set.toString()))
        engine.executeNative(JSONObject().put("class", "Push").put("method", "getForegroundPush").put("handler", 8).put("targetObject", "game").toString())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("game", "game"), messages.map { it.first })
        val answer = messages[1].second
        assertEquals(8, answer.getInt("handler"))
        assertEquals(0, answer.getJSONObject("resultAPI").getInt("code"))
        assertFalse(answer.getJSONObject("pushSetting").getBoolean("isRemotePushEnabledWhileRunning"))
        assertTrue(answer.getJSONObject("pushSetting").getBoolean("isLocalPushEnabledWhileRunning"))
    }

    @Test
    fun loginWithoutALoginTypeAnswersTheEngine() {
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        Robolectric.setupActivity(Activity::class.java)
        engine.executeNative(JSONObject().put("class", "Auth").put("method", "login").put("handler", 3).put("targetObject", "game").toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, messages.single().second.getInt("handler"))
    }
}
