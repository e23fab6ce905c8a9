package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil
import com.prilerex.hiveprotocol.authv4.Blacklist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    /**
     * Builds an encrypted AuthV4 reply. The key is the first 16 hex characters of
     * SHA-256(timestamp), taken as ASCII: 64 hex characters become a 16-byte AES-128 key.
     */
    private fun authV4Reply(plain: String, signature: String): Response {
        val timestamp = "1700000000"
        val key = StringUtil.toHexString(Crypto.sha256(timestamp.toByteArray())!!).substring(0, 16).toByteArray()
        val body = StringUtil.toBase64Encode(Crypto.encrypt(Crypto.CryptoType.AES128, key, plain.toByteArray()))
        return Response(Result(), 200, mapOf("timestamp" to timestamp, "Signature" to signature), body)
    }

    @Test
    fun signatureMismatchGivesDecryptionFailed() {
        val plain = """{"result_code":0,"result_msg":"ok"}"""

        // The signature has the right length (64 hex characters) but the wrong value, so the body
        // must be rejected.
        val forged = Blacklist.BlacklistResponse(authV4Reply(plain, "0".repeat(64)))
        assertEquals(Result.Code.DecryptionFailed, forged.result.code)
        assertFalse(forged.isSuccess)

        // A valid signature is the hex SHA-256 of the decrypted plain text.
        val signed = Blacklist.BlacklistResponse(authV4Reply(plain, StringUtil.toHexString(Crypto.sha256(plain.toByteArray())!!)))
        assertTrue(signed.isSuccess)
        assertEquals("ok", signed.resultMsg)
    }

    @Test
    fun urlManagerFollowsTheConfiguredAddress() {
        // UrlManager must read serverUrl on every access. The second address below proves nothing
        // is cached.
        Configuration.serverUrl = "http://127.0.0.1:1234"
        assertEquals("http://127.0.0.1:1234/AuthV4/signIn", UrlManager.AuthV4.signIn)
        assertEquals("http://127.0.0.1:1234/AuthV4/selectIdp", UrlManager.AuthV4.getSelectIdp())

        Configuration.serverUrl = "http://127.0.0.1:5678"
        assertEquals("http://127.0.0.1:5678/SocialApi/deviceRegistered", UrlManager.SocialApi.getDeviceRegistered())
        // The property and the getter give the same URL.
        assertEquals(UrlManager.SocialApi.deviceRegistered, UrlManager.SocialApi.getDeviceRegistered())
        assertEquals("http://127.0.0.1:5678/SocialApi/undefinedRequest", UrlManager.SocialApi.getUndefinedRequest())
    }
}
