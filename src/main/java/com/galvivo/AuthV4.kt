package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * SDK 에서 AuthV4 (player sign-in) 서비스를 정의한다. Every call is logged and handed on to AuthV4Impl.
 */
object AuthV4 {
    /**
     * Log tag used by every wrapper below and by PlayerInfo.deserialize; it resolves to "AuthV4".
     */
    val TAG: String = AuthV4::class.java.simpleName

    /**
     * Every wrapper follows the same steps: log the arguments, hand on to AuthV4Impl, then log the
     * return. The return log marks when the forwarding call returned, not when the listener fired.
     */
    fun setup(listener: AuthV4SetupListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun signOut(listener: AuthV4SignOutListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun connect(providerType: ProviderType, listener: AuthV4ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun disconnect(providerType: ProviderType, listener: AuthV4DisconnectListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("selectedPlayerId = %s, listener = %s", selectedPlayerId, listener))
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val isAutoSignIn = AuthV4Impl.isAutoSignIn()
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn = $isAutoSignIn")
        return isAutoSignIn
    }

    /**
     * Reads ConfigurationImpl directly, so it always matches the Configuration.ageGateU13 getter.
     */
    fun getAgeGateU13(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val ageGateU13 = ConfigurationImpl.getAgeGateU13()
        LoggerImpl.apiReturnLog(TAG, "ageGateU13 = $ageGateU13")
        return ageGateU13
    }

    /**
     * The logged text comes from PlayerInfo.toString, which is the whole serialized player object.
     */
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        val playerInfo = AuthV4Impl.getPlayerInfo()
        LoggerImpl.apiReturnLog(TAG, "playerInfo = $playerInfo")
        return playerInfo
    }

    fun getProfile(playerIdList: ArrayList<Long>, listener: AuthV4GetProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerIdList = %s, listener = %s", playerIdList, listener))
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showSignIn(listener: AuthV4SignInListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4SignInListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("currentPlayerData = %s, conflictPlayerData = %s, listener = %s", currentPlayerData, conflictPlayerData, listener))
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener))
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showCafe(listener: AuthV4ShowCafeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showCafe(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showInquiry(listener: AuthV4ShowInquiryListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("additionalInfo = %s, listener = %s", additionalInfo, listener))
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(listener: AuthV4ShowTermsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(listener: AuthV4AdultConfirmListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun checkProvider(providerType: ProviderType, listener: AuthV4CheckProviderListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The isShow flag and the listener are passed on unchanged.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener))
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Reports through the same listener type as checkMaintenance; blacklist notices are the form
     * that carries customerButton and customerLink.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener))
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setProviderChangedListener(listener: AuthV4CheckProviderListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun resolveConflict(listener: AuthV4ResolveConflictListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthV4SetupListener {
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?)
    }

    interface AuthV4SignInListener {
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)
    }

    interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI)
    }

    interface AuthV4ConnectListener {
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    interface AuthV4GetProfileListener {
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)
    }

    interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowCafeListener {
        fun onAuthV4ShowCafe(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    /**
     * The maintenance list is null when there is nothing to hand on (a guard failed, or the call
     * carries no notices), so Kotlin callers may pass the result alone.
     */
    interface AuthV4MaintenanceListener {
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>? = null)
    }

    interface AuthV4ResolveConflictListener {
        fun onResolveConflict(result: ResultAPI)
    }

    /**
     * providerUserIdList maps each friend's provider user id to the player id the server knows
     * for it.
     */
    interface AuthV4ProviderFriendsListener {
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?)
    }

    /**
     * The signed-in player. serialize() and deserialize() use the server's player object:
     * {"player_id", "player_token", "did", "player_name", "player_img_url",
     * "list": [{"player_id", "idp_id", "idp_user_id"}]}.
     */
    class PlayerInfo {
        var playerId: Long = 0
        var playerToken: String? = null
        var did: String? = null
        var playerName: String? = null
        var playerImageUrl: String? = null
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()

        /**
         * Every list entry carries this player's playerId, so deserialize keeps all of them on a
         * round trip. Entry order follows HashMap iteration and is not fixed.
         */
        fun toJSONObject(): JSONObject {
            val list = JSONArray()
            for (providerInfo in providerInfoData.values) {
                list.put(JSONObject().apply {
                    put("player_id", playerId)
                    put("idp_id", providerInfo.providerType.value)
                    put("idp_user_id", providerInfo.providerUserId)
                })
            }
            return JSONObject().apply {
                put("player_id", playerId)
                // JSONObject.NULL rather than null, because org.json's put drops the key when the
                // value is null. With NULL the key stays present and reads back as null.
                put("player_token", playerToken ?: JSONObject.NULL)
                put("did", did ?: JSONObject.NULL)
                put("player_name", playerName ?: JSONObject.NULL)
                put("player_img_url", playerImageUrl ?: JSONObject.NULL)
                put("list", list)
            }
        }

        fun serialize(): String = toJSONObject().toString()

        /**
         * Includes the full serialized object, player_token among it.
         */
        override fun toString(): String = "PlayerInfo = " + serialize()

        companion object {
            /**
             * Null for a blank string, text that is not a player object, or a player without an
             * id. Linked providers of other players, GUEST/AUTO and blank ids are left out.
             */
            @JvmStatic
            fun deserialize(data: String?): PlayerInfo? {
                // Blank input returns null without logging a warning.
                if (data.isNullOrBlank()) return null
                return try {
                    val json = JSONObject(data)
                    // A present but null or non-numeric player_id makes getLong throw, which gives
                    // null through the catch below.
                    if (!json.has("player_id")) return null
                    PlayerInfo().apply {
                        playerId = json.getLong("player_id")
                        // Android's optString turns a JSON null into the text "null", so isNull is
                        // checked separately. Token and did also drop an empty string, while name
                        // and image url keep it. For example, "player_token":"" reads back as
                        // null, but "player_name":"" stays "".
                        playerToken = json.optString("player_token").takeIf { !json.isNull("player_token") && it.isNotEmpty() }
                        did = json.optString("did").takeIf { !json.isNull("did") && it.isNotEmpty() }
                        playerName = json.optString("player_name").takeIf { !json.isNull("player_name") }
                        playerImageUrl = json.optString("player_img_url").takeIf { !json.isNull("player_img_url") }
                        // A missing list, or a list that is not an array, leaves providerInfoData
                        // empty rather than failing.
                        val list = json.optJSONArray("list") ?: JSONArray()
                        for (i in 0 until list.length()) {
                            // Entries that are not objects are skipped one by one; the rest of the
                            // list is still read.
                            val item = list.optJSONObject(i) ?: continue
                            // idp_id is matched case-insensitively, so "Google" gives GOOGLE.
                            // Unknown ids are skipped.
                            val type = ProviderType.getProviderType(item.optString("idp_id")) ?: continue
                            val idpUserId = item.optString("idp_user_id")
                            // An entry without player_id defaults to this player's id and is kept.
                            // An entry naming a different player is dropped, as are GUEST, AUTO,
                            // and blank or "-1" user ids.
                            if (item.optLong("player_id", playerId) != playerId || type == ProviderType.GUEST
                                || type == ProviderType.AUTO || idpUserId.isBlank() || idpUserId == "-1") continue
                            // When two entries share a provider type, the later one replaces the
                            // earlier.
                            providerInfoData[type] = ProviderInfo(type, idpUserId)
                        }
                    }
                } catch (e: Exception) {
                    // Any parse failure yields null. Only the exception is logged, not the input
                    // text.
                    LoggerImpl.w(TAG, "[PlayerInfo] deserialize exception: $e")
                    null
                }
            }
        }
    }

    /**
     * providerAppId is not written by PlayerInfo.toJSONObject and does not appear in toString.
     */
    class ProviderInfo(val providerType: ProviderType, val providerUserId: String) {
        var providerAppId: String? = null

        override fun toString(): String = "ProviderInfo(providerType=$providerType, providerUserId=$providerUserId)"
    }

    class ProfileInfo(val playerId: Long, val playerName: String?, val playerImageUrl: String?) {
        override fun toString(): String = "ProfileInfo(playerId=$playerId, playerName=$playerName, playerImageUrl=$playerImageUrl)"
    }

    class ProviderFriend(val providerUserId: String, val providerUserName: String?) {
        override fun toString(): String = "ProviderFriend(providerUserId=$providerUserId, providerUserName=$providerUserName)"
    }

    class ProviderProfile(val profileName: String?, val profileImageUrl: String?) {
        override fun toString(): String = "ProviderProfile(profileName=$profileName, profileImageUrl=$profileImageUrl)"
    }

    /**
     * One maintenance or blacklist notice. customerButton / customerLink are filled only for the
     * blacklist form.
     */
    open class AuthV4MaintenanceInfo(
        val title: String,
        val message: String,
        val button: String,
        val action: AuthV4MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val startDate: String,
        val endDate: String,
        val buttonList: ArrayList<AuthV4MaintenanceExtraButton>?,
        val customerButton: String?,
        val customerLink: String?
    ) {
        /**
         * Shorter constructors for Java callers; each sets the fields it does not take to null.
         * Only the primary constructor can give both buttonList and the customer fields.
         */
        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String,
                    remainingTime: Int, startDate: String, endDate: String)
                : this(title, message, button, action, url, remainingTime, startDate, endDate, null, null, null)

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String,
                    remainingTime: Int, startDate: String, endDate: String, buttonList: ArrayList<AuthV4MaintenanceExtraButton>?)
                : this(title, message, button, action, url, remainingTime, startDate, endDate, buttonList, null, null)

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String,
                    remainingTime: Int, startDate: String, endDate: String, customerButton: String?, customerLink: String?)
                : this(title, message, button, action, url, remainingTime, startDate, endDate, null, customerButton, customerLink)

        /**
         * customerButton and customerLink are not part of the text.
         */
        override fun toString(): String =
            "AuthV4MaintenanceInfo(title=$title, message=$message, button=$button, action=$action, url=$url, " +
                    "remainingTime=$remainingTime, startDate=$startDate, endDate=$endDate, buttonList=$buttonList)"
    }

    class AuthV4MaintenanceExtraButton(val action: AuthV4MaintenanceActionType, val url: String, val button: String) {
        override fun toString(): String = "AuthV4MaintenanceExtraButton(action=$action, url=$url, button=$button)"
    }

    enum class AuthV4MaintenanceActionType(val value: Int) {
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {
            /** Null for an unknown value; callers pick their own default. */
            @JvmStatic
            fun findValue(value: Int): AuthV4MaintenanceActionType? = values().firstOrNull { it.value == value }
        }
    }

    /** value is the server's idp_id. */
    enum class ProviderType(val value: String) {
        GUEST("guest"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GOOGLE("google"),
        QQ("qq"),
        WEIBO("weibo"),
        VK("vk"),
        WECHAT("wechat"),
        APPLE("apple"),
        SIGNIN_APPLE("signin_apple"),
        LINE("line"),
        TWITTER("twitter"),
        AUTO("auto");

        companion object {
            @JvmStatic
            fun getProviderType(value: String?): ProviderType? = values().firstOrNull { it.value.equals(value, true) }
        }
    }

    /**
     * A simpler flow over AuthV4: AUTO or implicit Google sign-in, account sync with the device's
     * Google account, the conflict dialog and Google Play Games calls. Every call is handed on to
     * AuthV4HelperImpl.
     */
    object Helper {
        /**
         * Spelled out, because simpleName would give only "Helper".
         */
        val TAG: String = "AuthV4.Helper"

        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }

        /** The data shown for one player on the conflict page; playerData is posted as is. */
        class ConflictSingleViewInfo(playerId: Long) {
            /**
             * player_id is always present. game_data is the only other key that setGameData
             * touches.
             */
            val playerData: MutableMap<String, Any> = HashMap<String, Any>().apply { put("player_id", playerId) }

            fun setGameData(gameData: Map<String, Any>?) {
                // Null removes an earlier game_data, so the map never holds a null value.
                if (gameData != null) playerData["game_data"] = gameData else playerData.remove("game_data")
            }

            override fun toString(): String = "ConflictSingleViewInfo(playerData=$playerData)"
        }

        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
            AuthV4HelperImpl.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signIn(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
            AuthV4HelperImpl.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("providerType = %s, listener = %s", providerType, listener))
            AuthV4HelperImpl.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showLeaderboard(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showAchievements(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("conflictData = %s, listener = %s", conflictData, listener))
            AuthV4HelperImpl.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun getIdpList(): ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")
            val idpList = AuthV4HelperImpl.getIdpList()
            LoggerImpl.apiReturnLog(TAG, "idpList = $idpList")
            return idpList
        }

        /**
         * JvmOverloads gives Java callers an overload without the listener; the null default is
         * passed on as is.
         */
        @JvmOverloads
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener? = null) {
            LoggerImpl.apiCalledLog(TAG, String.format("leaderboardId = %s, score = %s, listener = %s", leaderboardId, score, listener))
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmOverloads
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener? = null) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, listener = %s", achievementId, listener))
            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmOverloads
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener? = null) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, listener = %s", achievementId, listener))
            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmOverloads
        fun achievementsIncrement(achievementId: String, value: Int, listener: AuthV4HelperListener? = null) {
            LoggerImpl.apiCalledLog(TAG, String.format("achievementId = %s, value = %s, listener = %s", achievementId, value, listener))
            AuthV4HelperImpl.achievementsIncrement(achievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }
}
