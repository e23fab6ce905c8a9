package com.prilerex.hivecore

import java.util.Locale

/** The device platform as the server knows it: the OS code and the device locale. */
object Platform {
    const val platform = "A"
    /**
     * Read on every access, so a locale change shows up in the next request.
     */
    val language: String get() = Locale.getDefault().language
    val country: String get() = Locale.getDefault().country

    fun getPlatform() = platform
}
