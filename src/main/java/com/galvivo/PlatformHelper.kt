package com.galvivo

import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

/** Platform services for the game: sharing through the system chooser, runtime permissions. */
object PlatformHelper {
    const val TAG = "PlatformHelper"

    interface PlatformHelperListener {
        fun onShare(isSuccess: Boolean)
    }

    interface RequestUserPermissionsListener {
        /**
         * granted and denied reach the listener as mutable lists.
         */
        fun onRequestUserPermissions(result: ResultAPI, granted: ArrayList<String>, denied: ArrayList<String>)
    }

    /**
     * The outcome is reported only as a yes or no through onShare.
     */
    fun share(platformShare: PlatformShare?, listener: PlatformHelperListener) {
        PlatformHelperImpl.share(platformShare, listener)
    }

    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(requests, listener)
    }
}
