package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import java.util.LinkedList

/**
 * A translucent activity that hosts the SDK's screens. The caller's OnActivityLifecycle (kept
 * here, as it cannot travel in the Intent) gets every lifecycle event of the new activity and
 * builds its screen in onCreate.
 */
class HiveUiActivity : Activity() {

    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle = synchronized(pendingLifecycles) { pendingLifecycles.poll() }
        if (lifecycle == null) {
            // Recreated by the system without a caller: nothing to show.
            finish()
            return
        }
        if (intent.getBooleanExtra(CLEAR_BACKGROUND, false)) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        current = this
        lifecycle?.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        lifecycle?.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        current = this
        lifecycle?.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        lifecycle?.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        lifecycle?.onStop(this)
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        if (current === this) {
            current = null
            values.clear()
        }
        super.onDestroy()
    }

    override fun finish() {
        lifecycle?.setCalledFinish(true)
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (lifecycle?.onBackPressed(this) != true) super.onBackPressed()
    }

    companion object {
        const val CLEAR_BACKGROUND = "hive_ui_clear_background"

        const val AGREEMENT_LIST = "agreement_list"
        const val SHOW_SIGN_IN_DATA = "show_sign_in_data"
        const val CONFLICT_SELECTION_DATA = "conflict_selection_data"
        const val CONFLICT_SELECTION_PROVIDER_TYPE = "conflict_selection_provider_type"
        const val SHOW_PROFILE_DATA = "show_profile_data"
        const val SHOW_PROFILE_PLAYER_ID = "show_profile_player_id"
        const val SHOW_PROFILE_PLAYER_INFO = "show_profile_player_info"
        const val SHOW_CAFE_DATA = "show_cafe_data"
        const val SHOW_INQUIRY_DATA = "show_inquiry_data"
        const val SHOW_CHATBOT_INQUIRY_DATA = "show_chatbot_inquiry_data"
        const val SHOW_CHATBOT_INQUIRY_ADDITIONAL_INFO = "show_chatbot_inquiry_additional_info"
        const val SHOW_TERMS_REVIEW_URL = "show_terms_review_url"

        private val pendingLifecycles = LinkedList<OnActivityLifecycle>()
        private val values = HashMap<String, Any?>()

        /** The HiveUiActivity on screen, if any. */
        @JvmStatic
        var current: HiveUiActivity? = null
            private set

        @JvmStatic
        fun launch(activity: Activity, lifecycle: OnActivityLifecycle) {
            launch(activity, Intent(), lifecycle)
        }

        /** The extras of intent go to the new activity. */
        @JvmStatic
        fun launch(activity: Activity, intent: Intent, lifecycle: OnActivityLifecycle) {
            synchronized(pendingLifecycles) { pendingLifecycles.add(lifecycle) }
            val launchIntent = Intent(activity, HiveUiActivity::class.java)
            intent.extras?.let { launchIntent.putExtras(it) }
            activity.startActivity(launchIntent)
        }

        /** Data for the screen being built (read back with getValue). */
        @JvmStatic
        fun putValue(key: String, value: Any?) {
            values[key] = value
        }

        @JvmStatic
        fun getValue(key: String): Any? = values[key]
    }
}
