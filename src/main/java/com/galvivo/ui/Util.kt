package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration

object Util {
    fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
