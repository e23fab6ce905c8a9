package com.galvivo.base

import android.provider.Settings
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyAndroidTest {
    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
    }

    @Test
    fun propertyPersistsOnlyOnWriteAndEmptyClearsUnlessKept() {
        // A new Property with the same name reads storage, not the other instance's memory, so
        // only written values show.
        val store = Property("test")
        store.setValue("a", "1")
        store.setValue("b", "2")
        store.writeProperties()
        // Set after writeProperties, so it is never stored.
        store.setValue("c", "unsaved")
        assertEquals("1", Property("test").getValue("a"))
        assertNull(Property("test").getValue("c"))

        // An empty string removes the key unless SaveEmptyString is passed, as for "b".
        store.setValue("a", "")
        store.setValue("b", "", Property.PropertySaveOption.SaveEmptyString)
        assertNull(store.getValue("a"))
        assertEquals("", store.getValue("b"))
        // The default is given only when the key is absent.
        assertEquals("fallback", store.getValue("a", "fallback"))
    }

    @Test
    fun jsonBecomesMapsListsAndLongs() {
        // Numbers become Long, and JSON null entries are left out of the map.
        val map = Android.jsonToMap(JSONObject("""{"player_id": 12, "name": "egg", "tags": [1, {"x": true}], "none": null}"""))
        assertEquals(12L, map["player_id"])
        assertEquals(listOf(1L, mapOf("x" to true)), map["tags"])
        assertEquals(setOf("player_id", "name", "tags"), map.keys)
        // A null object gives an empty map, not null.
        assertEquals(mapOf<String, Any>(), Android.jsonToMap(null))

        val json = Android.mapToJSON(mapOf("a" to listOf(1, 2), "b" to mapOf("c" to null))) as JSONObject
        assertEquals(JSONArray().put(1).put(2).toString(), json.getJSONArray("a").toString())
        // A null map value becomes JSONObject.NULL, so the key is kept.
        assertEquals(JSONObject.NULL, json.getJSONObject("b").get("c"))
    }

    @Test
    fun serverPrivacyListHidesHardwareIds() {
        val context = HiveCoreInitProvider.getInitContext()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        // getHwIds is one shared map. Clearing it before and after keeps other tests' entries out.
        Android.getHwIds().clear()
        assertEquals("a1b2", Android.androidId)
        // false for the android id hides it from androidId. internalGetAndroidId reads past the
        // list.
        Android.getHwIds()[Android.HW_IDS_ANDROID_ID] = false
        assertNull(Android.androidId)
        assertEquals("a1b2", Android.internalGetAndroidId())
        Android.getHwIds().clear()
    }
}
