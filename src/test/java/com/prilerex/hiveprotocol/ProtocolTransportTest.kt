package com.prilerex.hiveprotocol

import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.push.AgreeV1Get
import com.prilerex.hiveprotocol.push.AgreeV1Set
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The transport job: typed calls through Protocol, in each family's envelope, to the server stand-in and back. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTransportTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        Configuration.serverUrl = server.baseUrl()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Replies are delivered on the main looper, so the looper is idled between polls. The wait is
     * bounded at 100 × 100 ms, about 10 s.
     */
    private fun <T : ProtocolRequest> send(protocol: Protocol<T>): T {
        val replies = LinkedBlockingQueue<T>()
        protocol.request { replies.put(it) }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // This return leaves send itself, because repeat is inline.
            replies.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no reply from the server stand-in")
    }

    @Test
    fun encryptedAuthV4CallIsAnsweredAndParsed() {
        val signIn = send(Protocol { SignIn() }.apply {
            setParam(HiveKeys.KEY_appid, "com.example.game")
            setParam(HiveKeys.KEY_did, "4242")
        })

        assertTrue(signIn.response.isSuccess())
        // On success, data must be present. Otherwise this throws.
        val player = signIn.response.data!!
        assertEquals("4242", player.getString("did"))
        assertTrue(player.getLong("player_id") > 0)
    }

    @Test
    fun plainJsonCallIsAnsweredAndParsed() {
        // Both calls use the same appid and did, so Get reads the record that Set wrote.
        fun <T : ProtocolRequest> Protocol<T>.user() = apply {
            setParam(HiveKeys.KEY_appid, "com.example.game")
            setParam(HiveKeys.KEY_did, "4242")
        }
        // Set's reply is awaited before Get is sent, so the stored values are already there.
        send(Protocol { AgreeV1Set() }.user().apply {
            // The integers 0 and 1 are expected to come back as the booleans false and true.
            setParam(HiveKeys.KEY_ad_push, 0)
            setParam(HiveKeys.KEY_night_push, 1)
        })

        val agreement = send(Protocol { AgreeV1Get() }.user()).response

        assertTrue(agreement.isSuccess())
        assertFalse(agreement.adPush)
        assertTrue(agreement.nightPush)
    }
}
