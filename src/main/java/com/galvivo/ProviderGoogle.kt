package com.galvivo

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import com.google.android.gms.tasks.Task
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Google Play Games for the signed-in Google account: achievements, leaderboards and the player
 * id. Without a signed-in Google account (or without an activity) every call answers
 * AuthV4GoogleNeedSignIn.
 */
object ProviderGoogle {
    val TAG: String = ProviderGoogle::class.java.simpleName

    /**
     * The achievements and leaderboards screens share this request code, so a result cannot tell
     * them apart.
     */
    private const val REQUEST_CODE_SHOW = 9002

    interface GoogleAchievementsListener {
        fun onAchievementsResult(result: ResultAPI)
    }

    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(result: ResultAPI)
    }

    interface GooglePlayerIdListener {
        fun onPlayerIdResult(result: ResultAPI, playerId: String?, authCode: String?)
    }

    /**
     * Reads the account cached on the device. It makes no network call and does not check that the
     * account is still valid.
     */
    private fun account(): GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(Configuration.getContext())

    /**
     * This is a getter, so each failure gets a fresh ResultAPI.
     */
    private val needSignIn: ResultAPI
        get() = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4GoogleNeedSignIn, "need google sign in.")

    /**
     * True whenever an account is cached, even when no activity is available for the calls below.
     */
    fun isConnected(): Boolean = account() != null

    /** Runs block with the activity and account, or reports AuthV4GoogleNeedSignIn through onFail. */
    private fun withAccount(onFail: (ResultAPI) -> Unit, block: (Activity, GoogleSignInAccount) -> Unit) {
        val account = account()
        val activity = HiveActivity.getRecentActivity()
        // A missing activity is reported with the same need-sign-in result as a missing account.
        if (account == null || activity == null) {
            onFail(needSignIn)
            return
        }
        block(activity, account)
    }

    private fun <T> Task<T>.report(failCode: ResultAPI.Code, callback: (ResultAPI, T?) -> Unit) {
        // Play services runs this listener on the main thread, since no executor is given. On
        // failure the callback gets null, and the message is the exception's text.
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(ResultAPI(), task.result)
            } else {
                LoggerImpl.w(TAG, "$failCode: ${task.exception}")
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, failCode, "${task.exception}"), null)
            }
        }
    }

    /**
     * Java callers may leave out the listener. With no listener, no outcome is reported, sign-in
     * failures included.
     */
    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener? = null) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        withAccount({ listener?.onAchievementsResult(it) }) { activity, account ->
            Games.getAchievementsClient(activity, account).revealImmediate(achievementId)
                .report(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal) { result, _ -> listener?.onAchievementsResult(result) }
        }
    }

    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener? = null) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        withAccount({ listener?.onAchievementsResult(it) }) { activity, account ->
            Games.getAchievementsClient(activity, account).unlockImmediate(achievementId)
                .report(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock) { result, _ -> listener?.onAchievementsResult(result) }
        }
    }

    @JvmOverloads
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: GoogleAchievementsListener? = null) {
        // value is passed on without a range check.
        LoggerImpl.apiCalledLog(TAG, "achievementId = $incrementalAchievementId, value = $value")
        withAccount({ listener?.onAchievementsResult(it) }) { activity, account ->
            Games.getAchievementsClient(activity, account).incrementImmediate(incrementalAchievementId, value)
                .report(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement) { result, _ -> listener?.onAchievementsResult(result) }
        }
    }

    /**
     * Success is reported once the screen's intent is obtained and started. Closing the screen is
     * not reported.
     */
    fun showAchievements(listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        withAccount({ listener.onAchievementsResult(it) }) { activity, account ->
            Games.getAchievementsClient(activity, account).achievementsIntent
                .report(ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements) { result, intent ->
                    if (intent != null) activity.startActivityForResult(intent, REQUEST_CODE_SHOW)
                    listener.onAchievementsResult(result)
                }
        }
    }

    /**
     * The score is sent immediately, and a failed submit is not queued for a retry.
     */
    @JvmOverloads
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener? = null) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        withAccount({ listener?.onLeaderboardsResult(it) }) { activity, account ->
            Games.getLeaderboardsClient(activity, account).submitScoreImmediate(leaderboardId, score)
                .report(ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore) { result, _ -> listener?.onLeaderboardsResult(result) }
        }
    }

    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        withAccount({ listener.onLeaderboardsResult(it) }) { activity, account ->
            Games.getLeaderboardsClient(activity, account).allLeaderboardsIntent
                .report(ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards) { result, intent ->
                    if (intent != null) activity.startActivityForResult(intent, REQUEST_CODE_SHOW)
                    listener.onLeaderboardsResult(result)
                }
        }
    }

    /** The Play Games player id and the account's server auth code (null when none was issued). */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The auth code is read from the account whatever the task's outcome, so it can be
        // non-null next to a failure result.
        withAccount({ listener.onPlayerIdResult(it, null, null) }) { activity, account ->
            Games.getPlayersClient(activity, account).currentPlayerId
                .report(ResultAPI.Code.AuthV4GoogleResponseFailLogin) { result, playerId ->
                    listener.onPlayerIdResult(result, playerId, account.serverAuthCode)
                }
        }
    }
}
