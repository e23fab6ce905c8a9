package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

/**
 * Builds the AuthV4 screens inside HiveUiActivity. HiveUiActivity.setCurrentFrame(frame) (below)
 * shows the frame on the HiveUiActivity on screen, from the values given to
 * HiveUiActivity.putValue, and HiveUiActivity.setErrPolicyListener(listener) sets its
 * errPolicyListener. Each screen ends once: the listener gets the page's JSON (null when closed or
 * cancelled) and the activity finishes.
 *
 * The agreement screen hands its result to AuthV4Impl.onAgreementResult or onSetupCanceled.
 * The web screens end when the page opens hiveauth://result?data=<JSON> (or hiveauth://close).
 */
class AuthFragmentManager(internal val activity: Activity) {

    /**
     * Each value names one screen; show() maps it to the page URL and the values it reads.
     */
    enum class FRAME {
        AGREEMENT,
        SHOW_SIGN_IN,
        CONFLICT_SELECTION,
        SHOW_PROFILE,
        SHOW_CAFE,
        SHOW_INQUIRY,
        SHOW_CHATBOT_INQUIRY,
        SHOW_TERMS,
        ADULT_CONFIRM
    }

    var errPolicyListener: ErrPolicyListener? = null
    var currentFrame: FRAME? = null
        private set
    private var webDialog: AuthV4WebViewDialog? = null
    internal var isFinished = false
        private set

    fun show(frame: FRAME, values: (String) -> Any?) {
        LoggerImpl.d(AuthV4.TAG, "[AuthFragmentManager] show $frame")
        // Set before building the screen so the no-url warning in showWeb names this frame.
        currentFrame = frame
        when (frame) {
            FRAME.AGREEMENT -> showAgreement(values(HiveUiActivity.AGREEMENT_LIST))
            FRAME.SHOW_SIGN_IN -> showWeb(UrlManager.AuthV4Web.signIn, values(HiveUiActivity.SHOW_SIGN_IN_DATA) as? String)
            FRAME.CONFLICT_SELECTION -> showWeb(UrlManager.AuthV4Web.conflictSelection, values(HiveUiActivity.CONFLICT_SELECTION_DATA) as? String)
            FRAME.SHOW_PROFILE -> showWeb(UrlManager.AuthV4Web.profile + "?target_player_id=" + values(HiveUiActivity.SHOW_PROFILE_PLAYER_ID),
                values(HiveUiActivity.SHOW_PROFILE_DATA) as? String)
            FRAME.SHOW_CAFE -> showWeb(values(HiveUiActivity.SHOW_CAFE_DATA) as? String, null)
            FRAME.SHOW_INQUIRY -> showWeb(values(HiveUiActivity.SHOW_INQUIRY_DATA) as? String, null)
            // additional_info is always present in the posted JSON, as an empty string when no
            // value was given.
            FRAME.SHOW_CHATBOT_INQUIRY -> showWeb(values(HiveUiActivity.SHOW_CHATBOT_INQUIRY_DATA) as? String,
                JSONObject().put("additional_info", values(HiveUiActivity.SHOW_CHATBOT_INQUIRY_ADDITIONAL_INFO) ?: "").toString())
            FRAME.SHOW_TERMS -> showWeb(values(HiveUiActivity.SHOW_TERMS_REVIEW_URL) as? String, null)
            FRAME.ADULT_CONFIRM -> {
                val player = AuthV4Impl.getPlayerInfo()
                // Without a player the page still gets both keys, player_id as 0 and authorization
                // empty.
                showWeb(UrlManager.AuthV4Web.adultConfirm, JSONObject()
                    .put("player_id", player?.playerId ?: 0L)
                    .put("authorization", player?.playerToken ?: "").toString())
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun showAgreement(list: Any?) {
        // The cast checks only that this is an ArrayList; its element type is not checked at
        // runtime.
        val agreementList = list as? ArrayList<AuthV4Impl.Agreement>
        // With no agreements to show, the screen ends at once and onAgreementResult gets null.
        if (agreementList.isNullOrEmpty()) {
            finish(null)
            AuthV4Impl.onAgreementResult(null)
            return
        }
        val dialog = AuthV4AgreementDialog(activity, agreementList, object : AuthV4AgreementDialog.AuthV4AgreementDialogListener {
            override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, strHwIds: String) {
                // The screen is closed, and the listener gets null, before the agreement result is
                // handed on.
                finish(null)
                AuthV4Impl.onAgreementResult(agreementList)
            }

            override fun onAgreementDeny(resultAPI: ResultAPI) {
                LoggerImpl.w(AuthV4.TAG, "[AuthFragmentManager] agreement denied: $resultAPI")
                finish(null)
                AuthV4Impl.onSetupCanceled()
            }
        })
        // Kept as webDialog, so AuthV4AgreementDialog is an AuthV4WebViewDialog.
        webDialog = dialog
        dialog.show()
    }

    private fun showWeb(url: String?, postData: String?) {
        if (url.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[AuthFragmentManager] $currentFrame has no url.")
            // Posted: the caller sets its listener (setErrPolicyListener) once setCurrentFrame has returned.
            Handler(Looper.getMainLooper()).post { finish(null) }
            return
        }
        val dialog = AuthV4WebViewDialog(activity)
        dialog.url = url
        dialog.postData = postData
        dialog.scheme = RESULT_SCHEME
        dialog.authV4WebViewDialogListener = object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
            // scheme is null when the page closed by the back key or a load error, so the listener
            // gets null.
            override fun onWebViewFinish(scheme: String?) {
                finish(scheme?.let { resultOf(it) })
            }

            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                LoggerImpl.w(AuthV4.TAG, "[AuthFragmentManager] $errorCode $description $failingUrl")
                // Closing here leaves finishScheme unset, so the screen ends with a null result.
                dialog.dismiss()
            }
        }
        dialog.webViewDialog = dialog.createWebViewDialog(object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // Links with other schemes keep the base client's handling.
                if (scheme.scheme != RESULT_SCHEME) return super.schemeEvent(view, scheme)
                // finishUrl sets finishScheme before dismissing, so onWebViewFinish receives this
                // URL.
                dialog.finishUrl(scheme.url)
                return true
            }
        })
        webDialog = dialog
        dialog.show()
    }

    /** The JSON in data= of hiveauth://result; null for hiveauth://close or unreadable data. */
    private fun resultOf(url: String): JSONObject? = try {
        Uri.parse(url).getQueryParameter("data")?.let { JSONObject(it) }
    } catch (e: Exception) {
        LoggerImpl.w(AuthV4.TAG, "[AuthFragmentManager] invalid result: $e")
        null
    }

    private fun finish(result: JSONObject?) {
        // Only the first end counts: a posted finish, a dismiss and an activity close can all
        // arrive.
        if (isFinished) return
        isFinished = true
        // The listener runs before the activity finishes.
        errPolicyListener?.onResult(result)
        activity.finish()
    }

    private fun AuthV4WebViewDialog.finishUrl(url: String) {
        finishScheme = url
        dismiss()
    }

    companion object {
        const val RESULT_SCHEME = "hiveauth"

        /** The screen shown last; a second setCurrentFrame on the same activity (it resumed again) keeps it. */
        internal var current: AuthFragmentManager? = null
    }
}

/** Shows frame on the HiveUiActivity on screen (called from the caller's OnActivityLifecycle.onResume). */
fun HiveUiActivity.Companion.setCurrentFrame(frame: AuthFragmentManager.FRAME) {
    val activity = HiveUiActivity.current ?: return
    val shown = AuthFragmentManager.current
    // The same activity resumed again with its screen still open: keep it rather than stack a
    // second dialog.
    if (shown != null && shown.activity === activity && !shown.isFinished) return
    val manager = AuthFragmentManager(activity)
    // Set before show, so setErrPolicyListener called after this returns reaches the new manager.
    AuthFragmentManager.current = manager
    manager.show(frame) { key -> HiveUiActivity.getValue(key) }
}

fun HiveUiActivity.Companion.setErrPolicyListener(listener: ErrPolicyListener) {
    // With no manager yet, the listener is dropped.
    AuthFragmentManager.current?.errPolicyListener = listener
}
