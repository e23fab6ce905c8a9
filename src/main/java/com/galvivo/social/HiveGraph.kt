package com.galvivo.social

import android.net.Uri

/**
 * Default parameters that every social web page is opened with (e.g. "peppermint" = the member
 * session set by AuthV4 before the cafe and inquiry pages).
 */
object HiveGraph {
    /**
     * Insertion order is kept, so query parameters follow the order keys were first added; adding
     * a key again replaces its value in place.
     */
    private val defaultData = LinkedHashMap<String, String>()

    @Synchronized
    fun addDefaultData(key: String, value: String) {
        defaultData[key] = value
    }

    @Synchronized
    fun getDefaultData(): Map<String, String> = LinkedHashMap(defaultData)

    /**
     * Appends the default data and the given extra parameters as query parameters to url.
     */
    @Synchronized
    fun appendDefaultData(url: String, extra: Map<String, String?> = emptyMap()): String {
        val builder = Uri.parse(url).buildUpon()
        for ((key, value) in defaultData) builder.appendQueryParameter(key, value)
        // Null or empty extras are skipped. Parameters already in url stay, and a repeated key is
        // appended, not replaced.
        for ((key, value) in extra) if (!value.isNullOrEmpty()) builder.appendQueryParameter(key, value)
        return builder.build().toString()
    }
}
