package com.prilerex.hivecore

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test sets the Configuration fields it reads, because they are shared by every test in the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun putCIFillsOnlyAbsentKeysAndSkipsBlankIdentifiers() {
        Configuration.hiveCountry = "KR"
        Configuration.gameLanguage = "ko"
        // server_id is blank both here and in the JSON. The test expects JSON null for it, not a
        // blank string.
        Configuration.serverId = "   "
        Configuration.ageGateU13 = false
        // The "en" already in the JSON must win over Configuration's "ko": only absent keys are
        // filled.
        val json = JSONObject()
            .put(HiveKeys.KEY_game_language, "en")
            .put(HiveKeys.KEY_server_id, " ")

        json.putCI()

        assertEquals("en", json.get("game_language"))
        assertEquals("KR", json.get("hive_country"))
        assertSame(JSONObject.NULL, json.get("server_id"))
        // A false age gate adds no key at all, rather than the value false.
        assertFalse(json.has("age_gate_u13"))
    }

    @Test
    fun cryptoAndStringUtilGiveNullOnBadInput() {
        // 16 bytes, the key length AES-128 needs.
        val key = "0123456789abcdef".toByteArray()
        // A 5-byte key is the wrong length for AES-128. The test expects null, not an exception.
        assertNull(Crypto.encrypt(Crypto.CryptoType.AES128, "short".toByteArray(), key))
        assertNull(Crypto.encrypt(Crypto.CryptoType.AES128, null, key))
        // 15 bytes is not a whole number of 16-byte blocks, so this is not valid ciphertext.
        assertNull(Crypto.decrypt(Crypto.CryptoType.AES128, key, "not cipher text".toByteArray()))
        assertNull(Crypto.sha256(null))
        // Five characters cannot be complete Base64, which comes in groups of four.
        assertNull(StringUtil.toBase64Decode("abcde".toByteArray()))
        // An odd number of hex digits cannot make whole bytes.
        assertNull(StringUtil.toHexByteArray("abc"))
        assertNull(StringUtil.toHexByteArray("zz"))
        // Line breaks in Base64 are tolerated.
        assertArrayEquals("abcdef".toByteArray(), StringUtil.toBase64Decode("YWJj\nZGVm".toByteArray()))
    }

    @Test
    fun loggerReachesListenersOnlyWhenEnabled() {
        val seen = mutableListOf<String>()
        val listener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                seen += "$type $message"
            }
        }
        Logger.addListener(listener)
        try {
            // When logging is off, listeners get nothing either.
            Logger.logEnable = false
            Logger.i("TAG", "off")
            Logger.logEnable = true
            Logger.i("TAG", "on")
            // Listeners see the type and the message. The tag is not part of what is recorded.
            Logger.protocolLog("protocol", Logger.LogType.Warning)
        } finally {
            Logger.removeListener(listener)
        }
        Logger.i("TAG", "removed")
        // Turn logging back off, because the flag outlives this test.
        Logger.logEnable = false

        assertEquals(listOf("Info on", "Warning protocol"), seen)
    }
}
