/*
 * Handles the sign-in-player response: it turns the response into a ResultAPI and, on success,
 * rebuilds playerInfo.providerInfoData from the data array. The callback is always called once,
 * with the result, the response and playerInfo. A failure outside the per-entry loop replaces the
 * result with a RESPONSE_FAIL / AuthV4InvalidResponseData error, while the callback still gets the
 * partly filled playerInfo.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.HashMap

internal class SignInPlayerHandler(
    private val playerInfo: AuthV4.PlayerInfo,
    private val protocol: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit
): (SignInPlayer) -> Unit {

    override fun invoke(signInPlayer: SignInPlayer) {
        var resultAPI = AuthV4Network.toResultAPI(signInPlayer.response)

        if (signInPlayer.response.isSuccess) {
            try {
                signInPlayer.response.data?.run {
                    // The map is replaced only when data is non-null; with null data the block is
                    // skipped and the previous map stays.
                    playerInfo.providerInfoData = HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>()

                    for (i in 0 until length()) {
                        try {
                            val providerInfoJson = getJSONObject(i)
                            val providerPlayerId = providerInfoJson.getLong("player_id")
                            val idpUserId = providerInfoJson.getString("idp_user_id")
                            val idpId = providerInfoJson.getString("idp_id")
                            val providerType = AuthV4.ProviderType.getProviderType(idpId)

                            // Keeps an entry only if it belongs to this player, has a known
                            // provider type other than GUEST or AUTO, and has a non-blank user id
                            // other than "-1"; a later entry of the same type overwrites an
                            // earlier one.
                            if (playerInfo.playerId == providerPlayerId && providerType != null &&
                                providerType != AuthV4.ProviderType.GUEST && providerType != AuthV4.ProviderType.AUTO &&
                                idpUserId.isNotBlank() && "-1" != idpUserId) {

                                playerInfo.providerInfoData[providerType] =
                                    AuthV4.ProviderInfo(providerType, idpUserId)
                            }
                        } catch (e: Exception) {
                            // A malformed entry is logged along with the whole array and skipped,
                            // and the loop goes on.
                            LoggerImpl.w("invaild provider info. : " + toString(4))
                        }
                    }
                }
            } catch (e: Exception) {
                val errorMsg = "ResponseAuthSignInPlayer Exception: $e\n$protocol"
                LoggerImpl.w(errorMsg)
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data: $errorMsg"
                )
            }
        }

        callback(resultAPI, signInPlayer, playerInfo)
    }
}
