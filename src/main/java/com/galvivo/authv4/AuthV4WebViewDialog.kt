package com.galvivo.authv4

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import com.prilerex.hivecore.HiveWebViewClient
import com.galvivo.base.Resource

/**
 * A full-screen dialog holding one WebView. It loads url (posted with postData when that is set);
 * the given HiveWebViewClient turns scheme://host links into schemeEvent calls, and the back key
 * goes to internalBackPressed. Closing the dialog reports onWebViewFinish once.
 */
internal open class AuthV4WebViewDialog(val activity: Activity) {

    enum class CloseButtonType {
        TYPE_NONE,
        TYPE_CLOSE
    }

    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    var url: String = ""
    var postData: String? = null
    var scheme: String? = null
    var host: String? = null
    var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NONE
    var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null

    /**
     * Must be set from createWebViewDialog before show or dismiss; lateinit throws otherwise.
     */
    lateinit var webViewDialog: Dialog
    lateinit var webView: WebView
    var webProgressDialog: ProgressDialog? = null
    val loadingText: String = Resource.getString("hive_authv4_webview_loading") ?: "Loading..."

    /** The scheme URL that closed the page, handed to onWebViewFinish. */
    var finishScheme: String? = null
    /**
     * Guards onWebViewFinish so it runs once, however often dismiss is called.
     */
    private var isFinished = false

    @SuppressLint("SetJavaScriptEnabled")
    fun createWebViewDialog(webViewClient: HiveWebViewClient): Dialog {
        webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            this.webViewClient = webViewClient
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // dismiss() reports the end once, also when the page was never shown (Dialog's own
        // dismiss listener only runs for a dialog on screen).
        val dialog = object : Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
            override fun dismiss() {
                // The window is closed first; the end is reported only on the first call.
                super.dismiss()
                if (isFinished) return
                isFinished = true
                authV4WebViewDialogListener?.onWebViewFinish(finishScheme)
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(webView)
        // Every back event is consumed: key-down does nothing and key-up goes to
        // internalBackPressed. Other keys keep default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && (event.action != KeyEvent.ACTION_UP || internalBackPressed())
        }
        return dialog
    }

    open fun show() {
        val data = postData
        // A non-empty postData is sent as a POST body in UTF-8; otherwise the URL is loaded with
        // GET.
        if (data.isNullOrEmpty()) webView.loadUrl(url) else webView.postUrl(url, data.toByteArray(Charsets.UTF_8))
        // The page still loads when the dialog is already showing or the activity is finishing;
        // only the show is skipped.
        if (!webViewDialog.isShowing && !activity.isFinishing) webViewDialog.show()
    }

    open fun dismiss() {
        // The progress dialog is closed first so it does not outlive the page.
        webProgressDialog?.let { if (it.isShowing) it.dismiss() }
        webViewDialog.dismiss()
    }

    /** true when the back key was handled; the base closes the page. */
    open fun internalBackPressed(): Boolean {
        // Steps back through page history before closing; always reports the key as handled.
        if (webView.canGoBack()) webView.goBack() else dismiss()
        return true
    }
}
