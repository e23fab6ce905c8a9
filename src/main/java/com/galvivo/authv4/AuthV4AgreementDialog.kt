package com.galvivo.authv4

import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast

import com.prilerex.hivecore.HiveWebViewClient
import com.prilerex.hivecore.Scheme
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl

/**
 * agreementList is read in order by nextAgreement; when agreementDialogListener is null the dialog
 * still runs but reports no result.
 */
internal class AuthV4AgreementDialog(activity: Activity, private val agreementList: ArrayList<AuthV4Impl.Agreement>, agreementDialogListener: AuthV4AgreementDialogListener?) : AuthV4WebViewDialog(activity) {

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Index of the next entry nextAgreement hands out; it only grows, so each agreement is handed
     * out at most once.
     */
    private var agreementCount = 0
    /**
     * Set by the error callbacks and cleared in onPageStarted; LocalDataRunnable reads it to
     * decide whether to skip the page.
     */
    private var webViewErrorFlag = false
    private val backKeyHandler = BackKeyHandler()

    /**
     * True while the current agreement is REQUIRE; decides whether closeAgreement advances or
     * dismisses, whether dismiss finishes the activity, and whether the listener is told deny.
     */
    private var destroyParentActivity = true
    /**
     * Set in onPageStarted and cleared in onPageFinished, so it stays true only for a page that
     * never finished loading.
     */
    private var webViewTimeoutFlag = true
    private val agreement_version = -1
    private val agreedList = ArrayList<AuthV4Impl.Agreement>()
    /**
     * Last string the page sent through hiveInterface.postMessage; it is handed to
     * onAgreementFinish as strHwIds and stays empty if the page never posts.
     */
    private var jsMessage = ""
    private var backKeyText = "Back press again to exit."

    interface AuthV4AgreementDialogListener {
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, strHwIds: String)
        fun onAgreementDeny(resultAPI: ResultAPI)
    }

    // Resets the double back-press flag once the delay has passed.
    internal class BackKeyHandler : Handler() {
        /**
         * Message 0 is sent 2000 ms after the first back press, which closes the window for a
         * second press.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) backKeyFlag = false
            super.handleMessage(msg)
        }
    }

    private var currentAgreement: AuthV4Impl.Agreement? = null

    init {
        // backKeyFlag lives in the companion object and is shared by every instance, so it is
        // reset here so that a new dialog again needs two presses.
        backKeyFlag = false
        backKeyText = Resource.getString("hive_useragree_dialog_backkey") ?: "Back press again to exit."

        // Takes the first entry, so agreementCount becomes 1 when the list is not empty.
        currentAgreement = nextAgreement()
        val url = ""
        // Keeps any postData the base class already holds and turns null into an empty string.
        val postData = if (TextUtils.isEmpty(this.postData)) "" else this.postData
        val scheme = "c2s"
        val host = "activeuser"
        val closeButtonType = CloseButtonType.TYPE_NONE
        val authV4WebViewDialogListener = object : AuthV4WebViewDialogListener {
            // With the exit event disabled this always reports finish; otherwise the last
            // agreement's mode decides, e.g. a REQUIRE agreement closed by double back press gives
            // AuthV4AgreementFail_DoExit.
            override fun onWebViewFinish(scheme: String?) {
                if (agreementDialogListener != null) {
                    if (!ConfigurationImpl.exitEventEnabled) {
                        agreementDialogListener.onAgreementFinish(agreedList, jsMessage)
                    } else {
                        if (destroyParentActivity) {
                            agreementDialogListener.onAgreementDeny(ResultAPI(ResultAPI.Code.AuthV4AgreementFail_DoExit, ""))
                        } else {
                            agreementDialogListener.onAgreementFinish(agreedList, jsMessage)
                        }
                    }
                }
            }

            // Uses the same finish-or-deny choice as onWebViewFinish, but the deny code marks a
            // web view error.
            override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                val errorLog = ("[AgreementDialog] webView Error : errorCode : " + errorCode + " decsription : " + description + " failingURL : " + failingUrl)
                if (agreementDialogListener != null) {
                    if (!ConfigurationImpl.exitEventEnabled) {
                        agreementDialogListener.onAgreementFinish(agreedList, jsMessage)
                    } else {
                        if (destroyParentActivity) {
                            agreementDialogListener.onAgreementDeny(ResultAPI(ResultAPI.Code.AuthV4AgreementFailWithWebviewError_DoExit, ""))
                        } else {
                            agreementDialogListener.onAgreementFinish(agreedList, jsMessage)
                        }
                    }
                }
            }
        }

        this.url = url
        this.postData = postData
        this.scheme = scheme
        this.host = host

        this.closeButtonType = closeButtonType
        this.authV4WebViewDialogListener = authV4WebViewDialogListener

        webViewDialog = createWebViewDialog(AgreementWebViewCallback())
        // Not cancelable, so the standard cancel path cannot close the dialog; the back key goes
        // through internalBackPressed instead.
        webViewDialog.setCancelable(false)

        // Calls from the page arrive on a WebView background thread, not the main thread, and each
        // call overwrites jsMessage.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(message: String) {
                LoggerImpl.dL(AuthV4.TAG, "JS Interface : $message")
                LoggerImpl.dR(AuthV4.TAG, "JS Interface");
                jsMessage = message
            }
        }, "hiveInterface")
    }

    /**
     * A missing, hidden or url-less agreement is skipped by clearing destroyParentActivity so
     * closeAgreement advances. A hidden agreement is still added to agreedList, because
     * currentAgreement is non-null. closeAgreement calls show again, so several hidden agreements
     * in a row are passed through in one chain.
     */
    override fun show() {
        val url = currentAgreement?.url
        if (currentAgreement == null || !currentAgreement!!.show || url == null || url.isBlank()) {
            destroyParentActivity = false
            closeAgreement()
        } else {
            destroyParentActivity = currentAgreement!!.VIEWMODE === AuthV4Impl.Agreement.ViewMode.REQUIRE
            this.url = url

            super.show()
        }
    }

    /**
     * The first press notifies the page, shows a toast and arms the 2 s reset. A second press
     * within those 2 s dismisses the dialog. Both presses report the event as handled.
     */
    override fun internalBackPressed(): Boolean {
        webView.loadUrl("javascript:backKeyPressed();")

        if (!backKeyFlag) {
            Toast.makeText(HiveActivity.getRecentActivity(), backKeyText, Toast.LENGTH_SHORT).show()
            backKeyFlag = true
            backKeyHandler.sendEmptyMessageDelayed(0, 2000)
            return true
        } else {
            this.dismiss()
            return true
        }

    }

    /**
     * Returns null once the list is exhausted; the index is advanced only when an agreement is
     * returned.
     */
    private fun nextAgreement(): AuthV4Impl.Agreement? {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: $agreementCount")
        var agreement: AuthV4Impl.Agreement? = null
        try {
            if (agreementList.size > agreementCount) {
                agreement = agreementList[agreementCount++]
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "nextAgreement exception: $e")
        }
        LoggerImpl.d(AuthV4.TAG, "\n$agreement")
        return agreement
    }

    /**
     * When the current agreement was REQUIRE and was not accepted, this closes the whole dialog;
     * otherwise it records the agreement and loads the next one, dismissing when none remain.
     */
    private fun closeAgreement() {
        if (destroyParentActivity) {
            this.dismiss()
        } else {
            if (currentAgreement != null)
                agreedList.add(currentAgreement!!)
            val agreement = nextAgreement()
            currentAgreement = agreement
            if (agreement != null) {
                destroyParentActivity = agreement.VIEWMODE === AuthV4Impl.Agreement.ViewMode.REQUIRE
                val url: String = agreement.url ?: ""
                this.url = url
                show()
            } else {
                this.dismiss()
            }
        }
    }

    /**
     * Removing every pending main handler post stops a queued LocalDataRunnable from calling
     * closeAgreement after the dialog is gone.
     */
    override fun dismiss() {
        if (webView.isShown) {
            webView.stopLoading()
        }

        if (webProgressDialog != null && webProgressDialog!!.isShowing) webProgressDialog!!.dismiss()
        mainHandler.removeCallbacksAndMessages(null)

        // The activity is finished here only when the exit event is disabled; with it enabled, the
        // deny result from onWebViewFinish carries the exit instead.
        if (destroyParentActivity) {
            webViewDialog.dismiss()
            if (!ConfigurationImpl.exitEventEnabled) {
                Android.finish()
            }
        } else {
            webViewDialog.dismiss()
        }
    }

    companion object {
        private var backKeyFlag = false
    }

    private inner class AgreementWebViewCallback : HiveWebViewClient() {

        /**
         * A single instance is posted by all the callbacks, so several posts of it may be pending
         * at once; each run checks the flags again.
         */
        internal var localDataRunnable = LocalDataRunnable()

        // Skips the current agreement when its page timed out or failed to load.
        inner class LocalDataRunnable : Runnable {
            override fun run() {
                // The timeout flag is cleared by onPageFinished and the error flag by onPageStarted,
                // so a delayed run after a successful load does nothing. A failed or stalled page is skipped without being added to
                // agreedList, because currentAgreement is nulled first.
                if (webViewTimeoutFlag || webViewErrorFlag) {
                    if (webProgressDialog != null && webProgressDialog!!.isShowing) webProgressDialog!!.dismiss()
                    destroyParentActivity = false
                    currentAgreement = null
                    closeAgreement()
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : $url")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nonPageStarted");

            // A new progress dialog is created only when none is showing, so redirects within one
            // load reuse the same one.
            if (webProgressDialog == null || !webProgressDialog!!.isShowing) {
                webProgressDialog = ProgressDialog(activity)
                webProgressDialog!!.setMessage(loadingText)
                webProgressDialog!!.setCancelable(true)
                webProgressDialog!!.show()
            }

            webViewTimeoutFlag = true
            webViewErrorFlag = false
            // Example: a page that starts at 0 s and finishes at 3 s clears the timeout flag, so
            // the run at 10 s does nothing; a page still loading at 10 s is skipped.
            mainHandler.postDelayed(localDataRunnable, 10000)

            super.onPageStarted(view, url, favicon)

        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nschemeEvent url : $scheme")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nschemeEvent");
            try {
                // Only a URL with scheme c2s and host activeuser counts as acceptance; its full
                // URL is stored on the agreement, and other schemes go to the base client.
                if (this@AuthV4AgreementDialog.scheme == scheme.scheme && this@AuthV4AgreementDialog.host == scheme.host) {
                    // Cleared even for a REQUIRE agreement, so acceptance always advances instead
                    // of dismissing.
                    destroyParentActivity = false
                    if (currentAgreement != null) {
                        currentAgreement!!.scheme = scheme.url
                    }
                    closeAgreement()
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : $url")
            LoggerImpl.dR(Auth.TAG, "[AuthV4AgreementDialog] \nonPageFinished");
            webViewTimeoutFlag = false

            if (webProgressDialog != null) {
                if (webProgressDialog!!.isShowing) {
                    webProgressDialog!!.dismiss()
                }
            }
            super.onPageFinished(view, url)

            // A page that ends on about:blank counts as a load failure and is skipped at once,
            // since the error flag is set here.
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n")
                webViewErrorFlag = true
                mainHandler.postDelayed(localDataRunnable, 0)
            }
        }

        @Suppress("OverridingDeprecatedMember")
        @Deprecated("")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.wL(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError url : $failingUrl")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError errorCode : $errorCode")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] (Deprecated) onReceivedError description : $description")
            webViewErrorFlag = true
            mainHandler.postDelayed(localDataRunnable, 2000)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            LoggerImpl.dL(Auth.TAG, "[AuthV4AgreementDialog] \nonReceivedError url : ${request.url}")
            // Only main-frame failures skip the agreement; failed subresources such as images
            // leave the page shown.
            if (request.isForMainFrame) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame ErrorCode : ${error.errorCode}")
                LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedError MainFrame Description : ${error.description}")
                webViewErrorFlag = true
                mainHandler.postDelayed(localDataRunnable, 2000)
            } else {
                super.onReceivedError(view, request, error)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP error statuses are only logged and set no flag, so a page with an error status
            // still counts as loaded once it finishes.
            if (request.isForMainFrame) {
                LoggerImpl.dL(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : ${request.url}")
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : ${errorResponse.statusCode}")
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : ${error.primaryError}")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : $error")
            super.onReceivedSslError(view, handler, error)
            // Set after the base handler has run, so the page is skipped 2 s later unless a new
            // page start clears the flag first.
            webViewErrorFlag = true
            mainHandler.postDelayed(localDataRunnable, 2000)
        }
    }
}
