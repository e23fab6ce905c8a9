/*
 * Bridges cookies between the Android WebView cookie store and java.net HTTP clients, and offers
 * helpers that read, write and expire cookies by domain. startSync installs one shared
 * CookieHandler as the process-wide default, so clients that consult CookieHandler take their
 * Cookie header from the WebView store and write Set-Cookie headers back into it. Below Lollipop,
 * startSync also creates the legacy CookieSyncManager, which has to exist before stopSync or
 * syncCookie call getInstance on it. Each setter and remover ends by calling syncCookie to persist
 * the store, and all parsing treats the store's string as semicolon-separated name=value pairs.
 */
package com.prilerex.hivecore

import android.os.Build
import android.webkit.CookieSyncManager
import java.io.UnsupportedEncodingException
import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Arrays

@Suppress(
    "unused",
    "SpellCheckingInspection"
)
object CookieManager {
    /**
     * The handler is a single shared instance, which lets startSync test by identity whether it is
     * already the default.
     */
    private val HttpClientCookieHandler = object : CookieHandler() {
        val webViewCookieManager = android.webkit.CookieManager.getInstance()

        override fun get (
            uri : URI?,
            requestHeaders : Map<String, List<String>>?
        ) : Map<String, List<String>> {
            val urlString = uri?.toString()
            // A null result from the store becomes an empty string, so the returned map always
            // holds a Cookie entry, even when it is empty.
            val cookies = webViewCookieManager.getCookie(urlString)?: ""
            val cookieMap = mutableMapOf<String, List<String>>()
            cookieMap["Cookie"] = Arrays.asList(cookies)
            return cookieMap
        }

        override fun put (
            uri : URI?,
            responseHeaders : Map<String, List<String>>?
        ) {
            // Only Set-Cookie and Set-Cookie2 headers are matched, ignoring case, and each of
            // their values is written to the store under the request URI's string form.
            responseHeaders
            ?.keys
            ?.filter {
                it.equals("Set-Cookie", ignoreCase = true) ||
                it.equals("Set-Cookie2", ignoreCase = true)
            }
            ?.forEach {
                responseHeaders[it]?.forEach { header : String ->
                    webViewCookieManager.setCookie("$uri", header)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    fun startSync () {
        // From Lollipop on, the WebView store syncs itself, so the legacy sync manager is only
        // started on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(HiveCoreInitProvider.initContext).startSync()
        }

        // Any other default handler is replaced, so cookies from java.net clients go to the
        // WebView store and not to a separate store.
        if (CookieHandler.getDefault() == null ||
            CookieHandler.getDefault() !== HttpClientCookieHandler
        ) {
            CookieHandler.setDefault(HttpClientCookieHandler)
        }
    }

    @Suppress("DEPRECATION")
    fun stopSync () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync()
        }
    }

    /**
     * Builds a name-to-decoded-value map from the store's string. For example, "a=1; t=x=y;
     * b=c%20d" yields a to "1", t to "x=y" and b to "c d", because the limit of 2 keeps later '='
     * signs inside the value. A pair with an empty value, such as "e=", drops to one element and
     * is skipped. When a name repeats, the last value wins, and a pair that fails to decode is
     * left out.
     */
    fun getCookie (domain : String) : Map<String, String> {
        val listMapCookie = mutableMapOf<String, String>()
        val cookie = android.webkit.CookieManager.getInstance().getCookie(domain)

        if (cookie != null) {
            val cookieList = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in cookieList) {
                val cookieItem = item.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cookieItem.size > 1) {
                    try {
                        val cookieName = URLDecoder.decode(cookieItem[0], "UTF-8")
                        val cookieValue = URLDecoder.decode(cookieItem[1], "UTF-8")
                        listMapCookie[
                            if (cookieName.startsWith(" ")) cookieName.substring(1)
                            else cookieName
                        ] = cookieValue
                    } catch (e : Exception) {
                        if (Logger.coreLogEnable)
                        e.printStackTrace()
                    }
                }
            }
        }
        return listMapCookie
    }

    /**
     * Names are trimmed and matched ignoring case, and every matching value is returned in store
     * order, so duplicates all appear.
     */
    fun getCookie (domain : String, key : String) : List<String> {
        val listOfCookieValues = mutableListOf<String>()
        val cookie = android.webkit.CookieManager.getInstance().getCookie(domain)

        if (cookie != null) {
            val cookieList = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in cookieList) {
                val cookieItem = item.split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cookieItem.size > 1 && key.equals(cookieItem[0].trim { it <= ' ' }, ignoreCase = true)) {
                    val encodedValue = cookieItem[1]
                    try {
                        val decodedValue = URLDecoder.decode(encodedValue, "UTF-8")
                        listOfCookieValues.add(decodedValue)
                    } catch (e : Exception) {
                        if (Logger.coreLogEnable) e.printStackTrace()
                    }
                }
            }
        }
        return listOfCookieValues
    }

    @Suppress("unused")
    fun setCookie (
        domain : String,
        key : String,
        value : String
    ) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        // Cookie acceptance is switched on before writing, so setCookie is not refused by a
        // disabled store.
        cookieManager.setAcceptCookie(true)

        try {
            val encodedValue = URLEncoder.encode(value, "UTF-8")
            // With key "sid", value "a b" and domain "example.com", this gives "sid=a+b; path=/;
            // domain=example.com". Only the value is URL-encoded, and getCookie decodes the plus
            // sign back to a space.
            val cookieString = String.format("%s=%s; path=/; domain=%s", key, encodedValue, domain)
            cookieManager.setCookie(domain, cookieString)
        } catch (e : Exception) {
            if (Logger.coreLogEnable)
            e.printStackTrace()
        }

        syncCookie()
    }

    @Suppress("USELESS_ELVIS")
    fun setCookie (domain: String, mapCookie: Map<String, String>) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        for ((key, value) in mapCookie) {
            // Java callers may still pass null values
            val cookieValue = value ?: String()
            try {
                val encodedValue = URLEncoder.encode(cookieValue, "UTF-8")
                val cookieString = String.format("%s=%s; path=/; domain=%s;", key, encodedValue, domain)
                cookieManager.setCookie(domain, cookieString)
            } catch (e : Exception) {
                if (Logger.coreLogEnable)
                e.printStackTrace()
            }
        }
        syncCookie()
    }

    fun removeCookie (
        domain : String,
        key : String
    ) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookie = cookieManager.getCookie(domain)
        if (cookie != null) {
            val cookieList = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in cookieList) {
                // This split has no limit, and only the trimmed name in the first element is used.
                val cookieItem = item.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cookieItem.isNotEmpty()) {
                    if (key.equals(cookieItem[0].trim { it <= ' ' }, ignoreCase = true)) {
                        // Writing an empty value with an expiry date in the past makes the store
                        // drop the cookie.
                        cookieManager.setCookie(domain, "${cookieItem[0].trim { it <= ' ' }}=;expires=Sat, 1 Jan 2000 00:00:01 UTC;")
                    }
                }
            }
            // A sync runs only if the domain had a cookie string to work on.
            syncCookie()
        }
    }

    fun removeCookie (domain : String) {
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        val cookie = cookieManager.getCookie(domain)
        if (cookie != null) {
            val cookieList = cookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in cookieList) {
                val cookieItem = item.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cookieItem.isNotEmpty()) {
                    // Every name visible for the domain is expired, whatever its value.
                    cookieManager.setCookie(domain, "${cookieItem[0].trim { it <= ' ' }}=;expires=Sat, 1 Jan 2000 00:00:01 UTC;")
                }
            }
            syncCookie()
        }
    }

    @Suppress("DEPRECATION")
    private fun syncCookie() {
        // Below Lollipop, expired entries are removed and the legacy manager is synced. From
        // Lollipop on, flush writes the store to persistent storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = android.webkit.CookieManager.getInstance()
            cookieManager.removeExpiredCookie()
            CookieSyncManager.getInstance().sync()
        } else {
            android.webkit.CookieManager.getInstance().flush()
        }
    }
}
