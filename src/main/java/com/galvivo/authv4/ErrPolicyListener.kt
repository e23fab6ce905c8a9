package com.galvivo.authv4

import org.json.JSONObject

/**
 * How a screen shown by AuthFragmentManager inside HiveUiActivity ends: null when it was closed or
 * cancelled, otherwise the JSON the page handed back (a player object for sign-in and conflict
 * selection).
 */
interface ErrPolicyListener {
    /**
     * Called at most once per screen, before the activity finishes.
     */
    fun onResult(jsonObject: JSONObject?)
}
