package com.galvivo.userengagement

import android.net.Uri
import com.prilerex.hiveprotocol.Protocol
import org.json.JSONException
import org.json.JSONObject

/**
 * One engagement URI, "scheme://host/path?query" (e.g. "interwork://hive/socialcafe?x=1" or
 * "mygame://game/reward?id=3"). Only the hosts "game" and "hive" are handled.
 */
class UserEngagementEvent(uri: String) {

    enum class ValidationResult {
        OK,
        INVALID_URI,
        INVALID_HOST
    }

    val scheme: String
    val host: String?
    val path: String?
    val query: String?
    val hashMapQuery = HashMap<String, String>()
    val validationResult: ValidationResult

    init {
        val match = URI_REGEX.matchEntire(uri.trim())
        scheme = match?.groupValues?.get(1) ?: ""
        host = match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
        path = match?.groupValues?.get(3)?.takeIf { it.isNotEmpty() }
        query = match?.groupValues?.get(4)?.takeIf { it.isNotEmpty() }

        query?.let {
            // The query is parsed under a placeholder scheme and host so that Uri decodes the
            // escapes. For a repeated name, the first value is kept.
            val parsed = Uri.parse("q://q?$it")
            for (name in parsed.queryParameterNames) {
                hashMapQuery[name] = parsed.getQueryParameter(name) ?: ""
            }
        }

        // The host is checked only after parsing, so an event with an invalid host still carries
        // its parts.
        validationResult = when {
            match == null -> ValidationResult.INVALID_URI
            host != "game" && host != "hive" -> ValidationResult.INVALID_HOST
            else -> ValidationResult.OK
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("scheme", scheme)
        json.put("host", host)
        json.put("path", path)
        json.put("query", query)
        return json
    }

    /** The event as JSON text, handed to the engagement listener on START. */
    fun toEventsString(): String = toJson().toString()

    companion object {
        // Group 1 is the scheme, 2 the host (may be empty), 3 the path starting with "/", and 4
        // the query without "?". A fragment is matched and dropped.
        private val URI_REGEX = Regex("([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)(/[^?#]*)?(?:\\?([^#]*))?(?:#.*)?")

        /** Key under which the query parameters of the running engagement go into requests. */
        const val KEY_QUERY_PARAMETERS = "query_parameters"

        private val queryParameters = HashMap<String, String>()

        /** Keeps the query of the running engagement so that the next requests carry it. */
        @JvmStatic
        fun setQueryParameters(parameters: HashMap<String, String>) {
            // Replaces rather than merges, so the previous engagement's parameters are dropped.
            queryParameters.clear()
            queryParameters.putAll(parameters)
        }

        @JvmStatic
        fun clearQueryParameters() {
            queryParameters.clear()
        }

        // Null when nothing is kept, so callers then add no key at all.
        internal fun queryParametersJson(): JSONObject? =
            if (queryParameters.isEmpty()) null else JSONObject(queryParameters as Map<*, *>)

        /** Adds the kept query parameters to a webview's POST data; null if that fails. */
        @JvmStatic
        fun appendQueryParameters(json: JSONObject): JSONObject? {
            return try {
                // json is changed in place and returned. With nothing kept, it comes back
                // unchanged.
                queryParametersJson()?.let { json.put(KEY_QUERY_PARAMETERS, it) }
                json
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }
}

/**
 * Adds the kept engagement query parameters to [target]'s request body (the login requests started
 * by an engagement event); returns [protocol].
 */
fun appendQueryParameters(protocol: Protocol<*>, target: Protocol<*>): Protocol<*> {
    // Only target gets the parameters; protocol is returned as given.
    UserEngagementEvent.queryParametersJson()?.let { target.setParam(UserEngagementEvent.KEY_QUERY_PARAMETERS, it) }
    return protocol
}
