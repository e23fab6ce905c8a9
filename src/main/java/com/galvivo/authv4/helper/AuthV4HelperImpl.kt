/*
 * Builds sign-in, account sync, connect, conflict handling and Google achievement and leaderboard
 * flows on top of AuthV4Impl, turning its many listener types into calls on one
 * AuthV4HelperListener shape. Two pending listeners, signInListener and connectListener, hold a
 * sign-in or connect in progress; signInResult and connectResult deliver to them and release them.
 * Conflict state (conflictPlayerInfo, conflictProviderType) is recorded by the connect and
 * provider-check callbacks and then read by showConflict, switchAccount and resolveConflict.
 * Sign-out, conflict resolution and a successful switch or selection clear it. Setup must be done
 * first: sign-in needs no current player, while sync and the Google flows need a stored signed-in
 * player.
 */
package com.galvivo.authv4.helper

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.TAG
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property

object AuthV4HelperImpl {

    /**
     * Chooses what handleHiveConflict does when a sync reports a conflict: NONE hands the conflict
     * back to the caller, SELECT opens the conflict dialog through showConflict, and SWITCH moves
     * straight to the other player through switchAccount.
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(1),
        SELECT(2),
        SWITCH(3);

        /**
         * The numeric value as text; for example, SELECT gives "2".
         */
        val stringValue: String get() = value.toString()

        companion object {
            // Maps a raw number back to a mode and returns null for any value not declared above;
            // for example, findValue(3) is SWITCH and findValue(4) is null.
            fun findValue(value: Int): AuthV4HelperResolveMode? {
                return when (value) {
                    NONE.value -> NONE
                    SELECT.value -> SELECT
                    SWITCH.value -> SWITCH
                    else -> null
                }
            }
        }
    }

    /**
     * The other player from the most recent conflict. hasConflict looks only at this field, so a
     * non-null value is what enables showConflict, resolveConflict and switchAccount.
     */
    private var conflictPlayerInfo: PlayerInfo? = null
    /**
     * The provider that raised the recorded conflict. The dialog overload of showConflict needs it
     * and fails when it is null.
     */
    private var conflictProviderType: ProviderType? = null
    /**
     * Stops a second conflict dialog from opening while one is already pending.
     * ShowConflictCallback resets it when the dialog answers or when no activity is available.
     */
    private var isInProgressConflict = false

    /**
     * Non-null while a connect is in flight. A second connect is turned away until connectResult
     * delivers the result and clears this field.
     */
    private var connectListener: AuthV4HelperListener? = null
    /**
     * Non-null while a sign-in is in flight. signIn refuses a second call until signInResult
     * delivers the result and clears this field.
     */
    private var signInListener: AuthV4HelperListener? = null

    /**
     * All four UI flags return true. As a result, explicitLogin ends the sign-in with a failure
     * instead of showing the built-in screen, and the public syncAccount and connect pass true for
     * useCustomUI.
     */
    fun useSyncAccountCustomUI(): Boolean {
        return true
    }

    fun useAchievementCustomUI(): Boolean {
        return true
    }

    fun useSignInCustomUI(): Boolean {
        return true
    }

    fun useConnectCustomUI(): Boolean {
        return true
    }

    fun getIdpList(): ArrayList<ProviderType> {
        LoggerImpl.i(TAG, "[getIDPList]")
        return AuthV4Impl.getIdpList()
    }

    /**
     * Checks run in this order. First the status check (setup done and no current player); its
     * failure goes to the listener, and a null listener is skipped. Second, a null listener stops
     * the call before any flow starts. Third, a sign-in already in flight is refused.
     */
    fun signIn(listener: AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[signIn]")

        val checkResult = signInStatus()
        if (!checkResult.isSuccess) {
            LoggerImpl.w(TAG, checkResult.toString())
            listener?.onAuthV4Helper(checkResult, null)
            return
        }

        if (listener == null) {
            LoggerImpl.e(TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        // A pending sign-in is refused, and the new listener is not stored, so the earlier caller
        // still gets its result.
        if (signInListener != null) {
            listener.onAuthV4Helper(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn),
                null
            )
            return
        }

        // The listener is stored before the flow starts because signInResult reads it. The auto,
        // implified and explicit paths below each end in signInResult.
        signInListener = listener
        if (AuthV4Impl.isAutoSignIn()) {
            AuthV4Impl.signIn(ProviderType.AUTO, SignInCallback())
        } else {
            implifiedLogin()
        }
    }

    /**
     * Uses resolve mode NONE, so a detected conflict is reported to the caller with the other
     * player and nothing else is done.
     */
    fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[syncAccount] ProvideType : $providerType")
        syncAccount(
            providerType,
            useSyncAccountCustomUI(),
            AuthV4HelperResolveMode.NONE,
            listener
        )
    }

    /**
     * The listener is wrapped twice. InternalSignOutCallback clears the conflict state, then
     * SignOutCallback reports the result with a null player.
     */
    fun signOut(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[signOut]")
        internalSignOut(SignOutCallback(listener))
    }

    /**
     * The player passed to the listener is read when the disconnect result arrives, so it reflects
     * the state after the disconnect.
     */
    fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[disconnect] ProvideType : $providerType")
        AuthV4Impl.disconnect(providerType, DisconnectCallback(listener))
    }

    /**
     * A connect already in flight is refused with the same in-progress code that sign-in uses.
     * Otherwise the listener is held until ConnectCallback routes the result through
     * connectResult.
     */
    fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[connect] ProvideType : $providerType")
        if (connectListener != null) {
            listener.onAuthV4Helper(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgressSignIn),
                null
            )
            return
        }
        connectListener = listener
        internalConnect(providerType, useConnectCustomUI(), ConnectCallback())
    }

    /**
     * checkGoogleAccount first makes sure Google is both linked to the player and signed in on the
     * device. ShowAchievementsCallback opens the UI only if that check succeeds.
     */
    fun showAchievements(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showAchievements]")
        checkGoogleAccount(ShowAchievementsCallback(listener))
    }

    /**
     * Same gate as showAchievements, followed by the leaderboard UI.
     */
    fun showLeaderboard(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showLeaderboard]")
        checkGoogleAccount(ShowLeaderboardCallback(listener))
    }

    fun showConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[showConflict]")

        // The field is copied into a local so that the null check smart-casts. A mutable property
        // could change between the check and its use.
        val conflictProviderType = conflictProviderType
        if (!hasConflict() || conflictProviderType == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        // A dialog is already pending, so this call returns without calling its listener. Only the
        // first caller hears the outcome.
        if (isInProgressConflict) {
            LoggerImpl.w(TAG, "[showConflict] is in progress.")
            return
        }

        // Set before the post, because the dialog runs later on the main thread and a second call
        // could arrive in between.
        isInProgressConflict = true

        // The dialog is built on the main looper, since UI must be created on that thread whatever
        // thread called this method.
        Handler(Looper.getMainLooper()).post(
            ShowConflictCallback(
                conflictProviderType,
                listener
            )
        )
    }

    /**
     * The variant for a single-view conflict selection. It needs a recorded conflict player rather
     * than a provider type and leaves the choice to AuthV4Impl.showConflictSelection. The conflict
     * is cleared only when that selection succeeds.
     */
    fun showConflict(
        conflictData: AuthV4.Helper.ConflictSingleViewInfo,
        listener: AuthV4HelperListener
    ) {
        LoggerImpl.i(TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")

        val conflictPlayerInfo = conflictPlayerInfo
        if (!hasConflict() || conflictPlayerInfo == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        // A missing or empty player_id is filled from the recorded conflict player. The value is
        // written into the caller's own map.
        if (conflictData.playerData["player_id"] == null
            || conflictData.playerData["player_id"] == ""
        ) {
            conflictData.playerData["player_id"] = conflictPlayerInfo.playerId
        }

        AuthV4Impl.showConflictSelection(
            null,
            conflictData.playerData,
            ShowConflictSelectionCallback(listener)
        )
    }

    /**
     * Keeps the current player. The callback clears the conflict state whatever the result is and
     * reports the current player.
     */
    fun resolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[resolveConflict]")

        if (!hasConflict()) {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        internalResolveConflict(listener)
    }

    /**
     * Signs in as the recorded conflict player by id. The conflict is cleared only on success, so
     * a failed switch can be tried again. The id can be 0 when CheckProviderCallback found no
     * player for the device account.
     */
    fun switchAccount(listener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[switchAccount]")

        val conflictPlayerId = conflictPlayerInfo?.playerId

        if (!hasConflict() || conflictPlayerId == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        internalSwitchAccount(conflictPlayerId, listener)
    }

    /**
     * With no listener, the overload without a callback is used. Otherwise the result is reported
     * together with the current player.
     */
    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: AuthV4HelperListener?
    ) {
        LoggerImpl.i(TAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")

        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
            return
        }

        ProviderGoogle.leaderboardsSubmitScore(
            leaderboardId,
            score,
            LeaderboardsSubmitScoreCallback(listener)
        )
    }

    /**
     * Follows the same listener-or-not pattern as leaderboardsSubmitScore. achievementsUnlock and
     * achievementsIncrement below follow it too.
     */
    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[achievementsReveal] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
            return
        }

        ProviderGoogle.achievementsReveal(achievementId, AchievementsRevealCallback(listener))
    }

    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(TAG, "[achievementsUnlock] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
            return
        }

        ProviderGoogle.achievementsUnlock(
            achievementId,
            AchievementsUnlockCallback(listener)
        )
    }

    fun achievementsIncrement(
        achievementId: String,
        value: Int,
        listener: AuthV4HelperListener?
    ) {
        LoggerImpl.i(
            TAG,
            "[achievementsIncrement] achievementId : $achievementId, value : $value"
        )

        if (listener == null) {
            ProviderGoogle.achievementsIncrement(achievementId, value)
            return
        }

        ProviderGoogle.achievementsIncrement(
            achievementId,
            value,
            AchievementsIncrementCallback(listener)
        )
    }

    /**
     * Picks the provider-specific cancel code to use when a provider login returns no result. For
     * example, GOOGLE gives AuthV4GoogleLoginCancel, and any type not listed gives
     * AuthV4ProviderLoginCancel.
     */
    private fun cancelResultCodeBy(providerType: ProviderType): Code {
        return when (providerType) {
            ProviderType.GOOGLE -> Code.AuthV4GoogleLoginCancel
            ProviderType.FACEBOOK -> Code.AuthV4FacebookUserCanceled
            ProviderType.VK -> Code.AuthV4VKCancelLogin
            ProviderType.WECHAT -> Code.AuthV4WechatLoginCancel
            ProviderType.QQ -> Code.AuthV4QQCancelLogin
            ProviderType.HIVE -> Code.AuthV4HIVEDialogCancel
            else -> Code.AuthV4ProviderLoginCancel
        }
    }

    /**
     * Links another provider to the current player. useCustomUI and the player captured here go
     * only into the callback's log. The callback records a conflict or reports the player read
     * fresh after the connect.
     */
    internal fun internalConnect(
        providerType: ProviderType,
        useCustomUI: Boolean,
        authV4HelperListener: AuthV4HelperListener
    ) {

        LoggerImpl.i(
            TAG,
            "[internalConnect] ProviderType : $providerType\nuseCustomUI : $useCustomUI"
        )

        val currentPlayer = AuthV4Impl.getPlayerInfo()
        AuthV4Impl.connect(
            providerType,
            InternalConnectCallback(
                authV4HelperListener,
                currentPlayer,
                providerType,
                useCustomUI
            )
        )
    }

    /**
     * The shared sync path used by the public syncAccount and by the Google flows. It needs a
     * stored signed-in player and a provider already linked to that player. It then asks
     * checkProvider to compare the device account with the linked one and lets SyncAccountCallback
     * act on a conflict.
     */
    internal fun syncAccount(
        providerType: ProviderType,
        useCustomUI: Boolean,
        resolveMode: AuthV4HelperResolveMode,
        authV4HelperListener: AuthV4HelperListener
    ) {

        LoggerImpl.i(
            TAG,
            "[syncAccount] ProviderType : $providerType\nuseCustomUI : $useCustomUI\nResolveMode : $resolveMode"
        )

        val checkResult = syncAccountStatus(providerType)
        if (checkResult.isFailure) {
            authV4HelperListener.onAuthV4Helper(checkResult, null)
            return
        }

        val currentPlayer = currentPlayer()
        // AUTO is treated as Google. For example, AUTO looks up the GOOGLE entry, while FACEBOOK
        // looks up its own entry.
        val targetProviderType = if (providerType != ProviderType.AUTO) providerType else ProviderType.GOOGLE
        val connectedProviderInfo = getProviderInfo(currentPlayer, targetProviderType)
        // The failure carries currentPlayer, which can be null here.
        if (connectedProviderInfo == null || currentPlayer == null) {
            authV4HelperListener.onAuthV4Helper(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "Connected provider not found"
                ),
                currentPlayer
            )
            return
        }

        checkProvider(
            targetProviderType,
            connectedProviderInfo,
            currentPlayer,
            SyncAccountCallback(useCustomUI, authV4HelperListener, resolveMode)
        )
    }

    /**
     * Called after CheckProviderCallback has stored the conflict state. SELECT and SWITCH
     * therefore work from the stored conflictProviderType and conflictPlayerInfo, not from the
     * conflictPlayer argument; only NONE passes that argument on.
     */
    internal fun handleHiveConflict(
        conflictPlayer: PlayerInfo?,
        resolveMode: AuthV4HelperResolveMode,
        resultAPI: ResultAPI,
        authV4HelperListener: AuthV4HelperListener
    ) {
        LoggerImpl.iL(TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $resultAPI")
        LoggerImpl.iR(TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $resultAPI")

        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> {
                authV4HelperListener.onAuthV4Helper(resultAPI, conflictPlayer)
            }
            AuthV4HelperResolveMode.SELECT -> {
                showConflict(HandleHiveConflictSelectCallback(authV4HelperListener))
            }
            AuthV4HelperResolveMode.SWITCH -> {
                switchAccount(HandleHiveConflictSwitchCallback(authV4HelperListener))
            }
        }
    }

    internal fun internalSignOut(authV4HelperListener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[internalSignOut]")

        AuthV4Impl.signOut(InternalSignOutCallback(authV4HelperListener))
    }

    private fun internalResolveConflict(authV4HelperListener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[internalResolveConflict]")

        AuthV4Impl.resolveConflict(InternalResolveConflictCallback(authV4HelperListener))
    }

    private fun internalSwitchAccount(
        conflictPlayerId: Long,
        authV4HelperListener: AuthV4HelperListener
    ) {
        LoggerImpl.i(TAG, "[internalSwitchAccount]")

        AuthV4Impl.selectConflict(
            conflictPlayerId,
            InternalSwitchAccountCallback(authV4HelperListener)
        )

    }

    /**
     * Saves the flag before either branch, so later sign-ins skip the implified Google attempt.
     * With the custom UI, the pending sign-in ends with INVALID_SESSION so the game can show its
     * own screen. Otherwise the built-in sign-in screen is shown.
     */
    internal fun explicitLogin() {
        LoggerImpl.i(TAG, "[explicitLogin]")

        Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
        // Writes the properties to storage right away so the flag survives a restart.
        Property.INSTANCE.writeProperties()

        if (useSignInCustomUI()) {
            signInResult(
                ResultAPI(
                    ResultAPI.INVALID_SESSION,
                    ResultAPI.Code.AuthV4HelperImplifiedLoginFail,
                    "Need explicit login."
                ), null
            )
        } else {
            AuthV4Impl.showSignIn(ExplicitLoginCallback())
        }
    }

    /**
     * Tries the implified Google sign-in only when Google is available and the stored flag is not
     * yet true. A missing value defaults to "false"; toBoolean accepts only "true", ignoring case.
     * For example, on a first launch the value is "false", so Google is tried; after explicitLogin
     * the value is "true", so the explicit path runs.
     */
    internal fun implifiedLogin() {
        LoggerImpl.i(TAG, "[implifiedLogin]")

        val isImplifiedSignedInEver =
            Property.INSTANCE.getValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "false").toBoolean()
        if (AuthV4Impl.hasGoogleProvider && !isImplifiedSignedInEver) {
            internalImplifiedLogin()
        } else {
            explicitLogin()
        }
    }

    /**
     * A failure here falls back to explicitLogin through InternalImplifiedLoginCallback.
     */
    private fun internalImplifiedLogin() {
        LoggerImpl.i(TAG, "[internalImplifiedLogin]")

        AuthV4Impl.signIn(ProviderType.GOOGLE, InternalImplifiedLoginCallback())
    }

    /**
     * Asks AuthV4Impl for the account currently signed in on the device for this provider.
     * CheckProviderCallback compares it against currentProviderInfo for playerInfo.
     */
    private fun checkProvider(
        providerType: ProviderType,
        currentProviderInfo: ProviderInfo,
        playerInfo: PlayerInfo,
        authV4HelperListener: AuthV4HelperListener
    ) {
        LoggerImpl.iL(
            TAG,
            "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo"
        )
        LoggerImpl.iR(
            TAG,
            "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : ${playerInfo.playerId}"
        )

        AuthV4Impl.checkProvider(
            providerType,
            CheckProviderCallback(
                currentProviderInfo,
                playerInfo,
                providerType,
                authV4HelperListener
            )
        )
    }

    /**
     * Returns the GOOGLE entry of the player's linked providers, or null when the player is null
     * or has no Google entry.
     */
    internal fun getGoogleProviderInfo(playerInfo: PlayerInfo?): ProviderInfo? {
        LoggerImpl.iL(TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo ?: "playerInfo is null"}")
        LoggerImpl.iR(TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}")

        return getProviderInfo(playerInfo, ProviderType.GOOGLE)
    }

    /**
     * Clears the conflict fields so hasConflict becomes false. isInProgressConflict is left as it
     * is; ShowConflictCallback manages that flag.
     */
    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(TAG, "[cleanUpConflictInfo]")

        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * Scans the keys for one equal to providerType and returns its entry. The result is null when
     * the player is null or no key matches.
     */
    private fun getProviderInfo(playerInfo: PlayerInfo?, providerType: ProviderType): ProviderInfo? {
        LoggerImpl.iL(TAG, "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType")
        LoggerImpl.iR(
            TAG,
            "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\nProviderType : $providerType"
        )

        if (playerInfo != null) {
            for (key in playerInfo.providerInfoData.keys) {
                if (providerType == key) {
                    return playerInfo.providerInfoData[key]
                }
            }
        }

        return null
    }

    /**
     * Builds a player with the given id and at most one linked provider, stored under that
     * provider's own type. CheckProviderCallback uses it to stand for the player the device
     * account belongs to.
     */
    internal fun createPlayer(playerId: Long, providerInfo: ProviderInfo?): PlayerInfo {
        LoggerImpl.i(TAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo ?: "providerInfo is null"}")

        val player = PlayerInfo()

        player.playerId = playerId
        if (providerInfo != null) {
            player.providerInfoData[providerInfo.providerType] = providerInfo
        }

        return player
    }

    internal fun currentPlayer(): PlayerInfo? {
        LoggerImpl.i(TAG, "[currentPlayer]")
        return AuthV4Impl.getPlayerInfo()
    }

    /**
     * Delivers the result to the pending connect listener, if there is one, and then releases it
     * so the next connect is accepted.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: PlayerInfo?) {
        LoggerImpl.iL(TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(
            TAG,
            "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}"
        )

        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * Delivers the result to the pending sign-in listener, if there is one, and then releases it
     * so signIn accepts a new call.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: PlayerInfo?) {
        LoggerImpl.iL(
            TAG,
            "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo"
        )
        LoggerImpl.iR(
            TAG,
            "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}"
        )

        result.isSuccess

        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    /**
     * Checks setup and whether a serialized player is stored in the properties. The type argument
     * is only logged. The default ResultAPI() is what callers treat as success.
     */
    private fun syncAccountStatus(type: ProviderType?): ResultAPI {
        LoggerImpl.i(TAG, "[syncAccountStatus] ProviderType : $type")

        // Initialize Check
        if (!AuthV4Impl.isSetup()) {
            LoggerImpl.w(TAG, "Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized)
        }

        // Player Check
        val playerInfo = PlayerInfo.deserialize(
            Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        )
        if (playerInfo == null) {
            LoggerImpl.w(TAG, "User not authorized.")
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4SigninFirst)
        }
        return ResultAPI()
    }

    /**
     * The reverse of the sync check: sign-in is allowed only when there is no current player, and
     * an existing player gives AuthV4AlreadyAuthorized.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(TAG, "[signInStatus]")

        // Initialize Check
        if (!AuthV4Impl.isSetup()) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")
            return ResultAPI(
                ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                "[SignIn] Need AuthV4 setup first"
            )
        }

        // PlayerInfo Check
        val playerInfo = currentPlayer()
        if (playerInfo != null) {
            return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadyAuthorized)
        }

        return ResultAPI()
    }

    private fun hasConflict(): Boolean {
        LoggerImpl.i(TAG, "[hasConflict]")
        return conflictPlayerInfo != null
    }

    /**
     * After checking for a signed-in player and Google support, the method branches on two things:
     * whether Google is linked to the player and whether Google is signed in on the device. Linked
     * and signed in leads to a sync in SELECT mode. Linked but signed out leads to a login first,
     * then the sync. Not linked but signed in leads to a connect. Not linked and signed out leads
     * to a login, then the connect.
     */
    private fun checkGoogleAccount(authV4HelperListener: AuthV4HelperListener) {
        LoggerImpl.i(TAG, "[checkGoogleAccount]")

        var result: ResultAPI
        result = syncAccountStatus(ProviderType.GOOGLE)
        if (!result.isSuccess) {
            authV4HelperListener.onAuthV4Helper(result, null)
            return
        }

        if (!AuthV4Impl.hasGoogleProvider) {
            result = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported)
            authV4HelperListener.onAuthV4Helper(result, null)
            return
        }

        // Passes results straight to the caller's listener. Each branch below reports through it.
        val googleAuthV4HelperListener = GoogleAccountListener(authV4HelperListener)
        val currentPlayer = currentPlayer()
        if (getGoogleProviderInfo(currentPlayer) != null) {
            if (ProviderGoogle.isConnected()) {
                // already google sign-in
                syncAccount(
                    ProviderType.GOOGLE,
                    useAchievementCustomUI(),
                    AuthV4HelperResolveMode.SELECT,
                    googleAuthV4HelperListener
                )
            } else {
                // need google sign-in
                AuthV4ProviderAdapter.login(
                    ProviderType.GOOGLE,
                    ProviderLoginCallback(googleAuthV4HelperListener, authV4HelperListener)
                )
            }
        } else {
            // need connect google
            if (ProviderGoogle.isConnected()) {
                // already google sign-in
                internalConnect(
                    ProviderType.GOOGLE,
                    useAchievementCustomUI(),
                    googleAuthV4HelperListener
                )
            } else {
                // need google sign-in
                AuthV4ProviderAdapter.login(
                    ProviderType.GOOGLE,
                    ProviderLoginFallbackCallback(
                        googleAuthV4HelperListener,
                        authV4HelperListener
                    )
                )
            }
        }
    }

    /**
     * Routing the result through signInResult is what releases signInListener for the next
     * sign-in.
     */
    class SignInCallback : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
            signInResult(result, playerInfo)
        }
    }

    class ExplicitLoginCallback : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
            signInResult(result, playerInfo)
        }
    }

    /** The implicit Google sign-in; when it does not succeed, the game is asked for an explicit one. */
    class InternalImplifiedLoginCallback : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
            // A failed implified attempt moves on to explicitLogin. That sets the stored flag, so
            // later sign-ins go straight to the explicit path.
            if (result.isSuccess()) signInResult(result, playerInfo) else explicitLogin()
        }
    }

    class SignOutCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // The player argument is dropped, so sign-out always reports a null player.
            listener.onAuthV4Helper(result, null)
        }
    }

    class InternalSignOutCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) {
            // The conflict state is cleared whatever the sign-out result, before the caller is
            // told.
            cleanUpConflictInfo()
            listener.onAuthV4Helper(result, null)
        }
    }

    class DisconnectCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4DisconnectListener {
        override fun onAuthV4Disconnect(result: ResultAPI) {
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }

    class ConnectCallback : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // Ends the connect by releasing connectListener through connectResult.
            connectResult(result, playerInfo)
        }
    }

    /** A conflict is kept for showConflict / switchAccount / resolveConflict, and reported with the other player. */
    class InternalConnectCallback(
        private val listener: AuthV4HelperListener,
        private val currentPlayer: PlayerInfo?,
        private val providerType: ProviderType,
        private val useCustomUI: Boolean
    ) : AuthV4.AuthV4ConnectListener {
        override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) {
            LoggerImpl.i(TAG, "[InternalConnectCallback] $providerType $result, customUI: $useCustomUI, player: ${currentPlayer?.playerId}")
            // A conflict code that arrives with a null player falls to the else branch. Nothing is
            // recorded in that case, and the current player is reported along with the conflict
            // code.
            if (result.code == Code.AuthV4ConflictPlayer && conflictPlayer != null) {
                conflictPlayerInfo = conflictPlayer
                conflictProviderType = providerType
                listener.onAuthV4Helper(result, conflictPlayer)
            } else {
                listener.onAuthV4Helper(result, currentPlayer())
            }
        }
    }

    /**
     * Compares the account the device is signed in with to the one linked to the player. Another
     * account is a conflict with the player that account belongs to (0 when it has none yet).
     */
    class CheckProviderCallback(
        private val currentProviderInfo: ProviderInfo,
        private val playerInfo: PlayerInfo,
        private val providerType: ProviderType,
        private val listener: AuthV4HelperListener
    ) : AuthV4.AuthV4CheckProviderListener {
        /**
         * The device account id comes from the provider adapter, not from the providerInfo
         * argument. For example, if the linked id is "A", the device id is "B" and the lookup
         * returns {B: 42}, the conflict player gets id 42 and an entry for B. If B is missing from
         * the map, the id is 0.
         */
        override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?) {
            val deviceUserId = AuthV4ProviderAdapter.getInstance(providerType)?.userId
            // A failed check, or no device account, passes the original result through unchanged.
            if (result.isFailure() || deviceUserId == null) {
                listener.onAuthV4Helper(result, playerInfo)
                return
            }
            if (deviceUserId == currentProviderInfo.providerUserId) {
                listener.onAuthV4Helper(ResultAPI(), playerInfo)
                return
            }
            AuthV4Network.getIdpUid(playerInfo, providerType, deviceUserId) { idpResult, _, idpUidMap ->
                if (idpResult.isFailure()) {
                    listener.onAuthV4Helper(idpResult, playerInfo)
                    return@getIdpUid
                }
                val conflictPlayer = createPlayer(idpUidMap?.get(deviceUserId) ?: 0L, ProviderInfo(providerType, deviceUserId))
                conflictPlayerInfo = conflictPlayer
                conflictProviderType = providerType
                // The conflict is stored here and in AuthV4Impl before the listener runs, so the
                // SELECT or SWITCH handling that follows can find it.
                AuthV4Impl.setRecentConflictPlayerInfo(conflictPlayer)
                listener.onAuthV4Helper(ResultAPI(ResultAPI.CONFLICT_PLAYER, Code.AuthV4ConflictPlayer, "device account differs."), conflictPlayer)
            }
        }
    }

    class SyncAccountCallback(
        private val useCustomUI: Boolean,
        private val listener: AuthV4HelperListener,
        private val resolveMode: AuthV4HelperResolveMode
    ) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            LoggerImpl.i(TAG, "[SyncAccountCallback] $result, customUI: $useCustomUI")
            // Only the conflict code starts conflict handling. Any other result, success or
            // failure, goes straight to the caller.
            if (result.code == Code.AuthV4ConflictPlayer) handleHiveConflict(playerInfo, resolveMode, result, listener)
            else listener.onAuthV4Helper(result, playerInfo)
        }
    }

    class HandleHiveConflictSelectCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // Passes the dialog outcome through unchanged.
            listener.onAuthV4Helper(result, playerInfo)
        }
    }

    class HandleHiveConflictSwitchCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // Passes the switch outcome through unchanged.
            listener.onAuthV4Helper(result, playerInfo)
        }
    }

    /** The conflict dialog: "yes" switches to the other player, "no" keeps the current one. */
    class ShowConflictCallback(private val providerType: ProviderType, private val listener: AuthV4HelperListener) : Runnable {
        /**
         * Runs on the main thread. With no recent activity, the in-progress flag is reset here;
         * otherwise a later showConflict would return silently.
         */
        override fun run() {
            val activity = HiveActivity.getRecentActivity()
            if (activity == null) {
                isInProgressConflict = false
                listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "no activity."), null)
                return
            }
            AuthV4HelperConflictDialog(activity, providerType, object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    // The flag is reset before the switch or resolve call so that a new conflict
                    // can reopen the dialog.
                    isInProgressConflict = false
                    if (result.code == Code.AuthV4PlayerChange) switchAccount(listener) else resolveConflict(listener)
                }
            }).show()
        }
    }

    class ShowConflictSelectionCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
            // The conflict is kept when the selection fails, so it can be offered again.
            if (result.isSuccess()) cleanUpConflictInfo()
            listener.onAuthV4Helper(result, playerInfo)
        }
    }

    class InternalResolveConflictCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4ResolveConflictListener {
        override fun onResolveConflict(result: ResultAPI) {
            // The conflict is cleared even when resolving fails.
            cleanUpConflictInfo()
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }

    class InternalSwitchAccountCallback(private val listener: AuthV4HelperListener) : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
            // The conflict is kept when the switch fails, so switchAccount can be retried.
            if (result.isSuccess()) cleanUpConflictInfo()
            listener.onAuthV4Helper(result, playerInfo)
        }
    }

    class GoogleAccountListener(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // Passes results straight through to the wrapped listener.
            listener.onAuthV4Helper(result, playerInfo)
        }
    }

    class ShowAchievementsCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // A failed Google check goes back with its own result, and the achievements UI is not
            // opened.
            if (!result.isSuccess()) {
                listener.onAuthV4Helper(result, playerInfo)
                return
            }
            ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, currentPlayer())
                }
            })
        }
    }

    class ShowLeaderboardCallback(private val listener: AuthV4HelperListener) : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
            // A failed Google check goes back with its own result, and the leaderboard UI is not
            // opened.
            if (!result.isSuccess()) {
                listener.onAuthV4Helper(result, playerInfo)
                return
            }
            ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, currentPlayer())
                }
            })
        }
    }

    /** Google signed in on the device: its account is checked against the linked one. */
    class ProviderLoginCallback(
        private val googleListener: AuthV4HelperListener,
        private val listener: AuthV4HelperListener
    ) : AuthV4ProviderAdapter.ProviderLoginListener {
        override fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?) {
            // A null result from the provider login is treated as a Google cancel, using
            // cancelResultCodeBy. After a successful login, the sync runs in SELECT mode with the
            // custom UI flag set to true.
            if (resultAPI != null && resultAPI.isSuccess()) {
                syncAccount(ProviderType.GOOGLE, true, AuthV4HelperResolveMode.SELECT, googleListener)
            } else {
                listener.onAuthV4Helper(resultAPI ?: ResultAPI(ResultAPI.CANCELED, cancelResultCodeBy(ProviderType.GOOGLE), ""), null)
            }
        }
    }

    /** Google signed in on the device but not linked yet: it is linked to the player. */
    class ProviderLoginFallbackCallback(
        private val googleListener: AuthV4HelperListener,
        private val listener: AuthV4HelperListener
    ) : AuthV4ProviderAdapter.ProviderLoginListener {
        override fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?) {
            // Same handling of a null result as ProviderLoginCallback, but a successful login
            // leads to a connect instead of a sync.
            if (resultAPI != null && resultAPI.isSuccess()) {
                internalConnect(ProviderType.GOOGLE, true, googleListener)
            } else {
                listener.onAuthV4Helper(resultAPI ?: ResultAPI(ResultAPI.CANCELED, cancelResultCodeBy(ProviderType.GOOGLE), ""), null)
            }
        }
    }

    class LeaderboardsSubmitScoreCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleLeaderboardsListener {
        /**
         * Reports the submit result with the current player as read when the result arrives.
         */
        override fun onLeaderboardsResult(result: ResultAPI) {
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }

    class AchievementsRevealCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
        /**
         * Reports the reveal result with the current player.
         */
        override fun onAchievementsResult(result: ResultAPI) {
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }

    class AchievementsUnlockCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
        /**
         * Reports the unlock result with the current player.
         */
        override fun onAchievementsResult(result: ResultAPI) {
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }

    class AchievementsIncrementCallback(private val listener: AuthV4HelperListener) : ProviderGoogle.GoogleAchievementsListener {
        /**
         * Reports the increment result with the current player.
         */
        override fun onAchievementsResult(result: ResultAPI) {
            listener.onAuthV4Helper(result, currentPlayer())
        }
    }
}
