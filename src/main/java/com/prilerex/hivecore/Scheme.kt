package com.prilerex.hivecore

import android.net.Uri

/** A custom-scheme URL caught in an SDK WebView, split into its parts. */
class Scheme(val url: String) {
    private val uri = Uri.parse(url)
    val scheme: String = uri.scheme ?: ""
    val host: String? = uri.host
    val path: String? = uri.path
    /**
     * A URI without a hierarchical part, such as "x:y", throws when its query is read; it gets an
     * empty map.
     */
    val parameter: Map<String, String> = try {
        uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    } catch (e: Exception) {
        emptyMap()
    }

    override fun toString() = url
}
