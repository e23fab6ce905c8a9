package com.galvivo

import android.app.Activity
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

/**
 * The one place that hands the game activity's lifecycle (from HiveActivity) to the SDK's parts.
 */
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    /**
     * Auth and AuthV4 are started here and stopped in onStop. Push gets the start but no stop.
     */
    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        PushImpl.onStart(activity)
    }

    /**
     * Resume goes to Analytics and Promotion, but only Analytics gets the matching pause.
     */
    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        PromotionImpl.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
    }

    /**
     * Every result reaches all three parts in this order, whatever its requestCode.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Permission results go to PlatformHelper first, then to Auth.
     */
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onReset() {
    }
}
