package com.prilerex.hivecore

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Hands every non-http(s) URL that a WebView would load to schemeEvent; true means handled. */
open class HiveWebViewClient : WebViewClient() {
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean = false

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = checkScheme(view, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        checkScheme(view, request.url.toString())

    /**
     * Both overloads end here, so old and new Android versions behave alike. http and https load
     * as usual. Other schemes go to schemeEvent, which by default declines, leaving the WebView to
     * load them.
     */
    private fun checkScheme(view: WebView, url: String): Boolean =
        if (url.startsWith("http://") || url.startsWith("https://")) false else schemeEvent(view, Scheme(url))
}
