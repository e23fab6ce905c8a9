package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.ShadowGoogleSignIn
import com.galvivo.base.Property
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testhost.TestHost

/** The helper's sign-in: with no stored player it signs in with the device's Google account. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleSignIn::class], instrumentedPackages = ["com.google.android.gms.auth.api.signin"])
class AuthV4HelperTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun helperSignInUsesTheDevicesGoogleAccount() {
        // Empty values remove the stored player info and IMPLIFIED_SIGNED_IN_EVER. memoryReset
        // then drops what was already loaded, so the helper finds no stored player.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "")
        AuthV4Impl.memoryReset()
        // The device account must exist before setup and sign-in ask for it.
        ShadowGoogleSignIn.signIn("g-7")
        var setup: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) {
                setup = result
            }
        })
        // Helper.signIn must wait for setup. Only the arrival of setup's answer is awaited here,
        // not its success.
        TestHost.await { setup != null }

        var answer: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.Helper.signIn(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                answer = result to playerInfo
            }
        })
        TestHost.await { answer != null }
        assertTrue(answer!!.first.toString(), answer!!.first.isSuccess)
        // The Google entry holds the device account's id, which shows which account the helper
        // used.
        assertEquals("g-7", answer!!.second!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
    }
}
