package com.galvivo.configuration

import com.galvivo.base.Android
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationImplTest {

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
    }

    @Test
    fun readsHiveConfigXmlAndChangesThroughTheApi() {
        // An empty serverUrl lets the file set it. A non-empty one is kept, as the second parse
        // shows.
        Configuration.serverUrl = ""
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())

        assertEquals("com.galvivo.sample", ConfigurationImpl.appId)
        assertEquals("com.galvivo.sample", Configuration.appId)
        assertEquals(ZoneType.REAL, Configuration.zone)
        // These values come from the test config file.
        assertEquals("http://127.0.0.1:8080", Configuration.serverUrl)
        assertEquals("en", Configuration.gameLanguage)
        assertEquals(false, ConfigurationImpl.permissions["SDWRITE"])
        assertEquals(listOf("public_profile", "user_friends"), ConfigurationImpl.facebookPermissions)
        assertEquals("Singular", ConfigurationImpl.trackers.getJSONObject(0).getString("@name"))

        ConfigurationImpl.setZone(ZoneType.SANDBOX)
        ConfigurationImpl.appId = "com.galvivo.other"
        // Set in seconds, read in milliseconds: 3 becomes 3000.
        ConfigurationImpl.httpConnectTimeout = 3

        assertEquals(ZoneType.SANDBOX, Configuration.zone)
        assertEquals("com.galvivo.other", Configuration.appId)
        assertEquals(3000, Configuration.httpConnectTimeout)
        // Analytics URLs are built from serverUrl, which the zone change leaves at the file's
        // address.
        assertTrue(UrlManager.Analytics.analyticsLog.startsWith("http://127.0.0.1:8080/"))

        // An address the host set first (the stand-in's) is kept when the file is read again.
        Configuration.serverUrl = "http://127.0.0.1:9"
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
        assertEquals("http://127.0.0.1:9", Configuration.serverUrl)
    }

    @Test
    fun moduleArgumentsPickTheZoneSandboxFirst() {
        // useSandbox wins when both flags are set.
        ConfigurationImpl.parseArgConfigurationData(null, JSONObject().put("useSandbox", true).put("useDevelop", true))
        assertEquals(ZoneType.SANDBOX, Configuration.zone)
        // useDevelop alone picks TEST, and serverId is taken along with it.
        ConfigurationImpl.parseArgConfigurationData(null, JSONObject().put("useDevelop", true).put("serverId", "KR"))
        assertEquals(ZoneType.TEST, Configuration.zone)
        assertEquals("KR", Configuration.serverId)
        // With no flags the zone goes back to REAL, whatever an earlier call set.
        ConfigurationImpl.parseArgConfigurationData(null, JSONObject())
        assertEquals(ZoneType.REAL, Configuration.zone)
    }

    @Test
    fun ageGateBlocksAHardwareIdUntilTheServerAllowsIt() {
        // With the gate on, a missing entry blocks the id and true frees it. With the gate off, a
        // missing entry blocks nothing. The entry is removed after, since getHwIds is shared.
        ConfigurationImpl.setAgeGateU13(true)
        Android.getHwIds().remove(Android.HW_IDS_DEVICE_TOKEN)
        assertTrue(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN))
        Android.getHwIds()[Android.HW_IDS_DEVICE_TOKEN] = true
        assertFalse(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN))
        ConfigurationImpl.setAgeGateU13(false)
        Android.getHwIds().remove(Android.HW_IDS_DEVICE_TOKEN)
        assertFalse(ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN))
    }
}
