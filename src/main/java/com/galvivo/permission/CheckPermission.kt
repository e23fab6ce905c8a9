package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * The SDK's runtime-permission step at setup: the dangerous permissions of the manifest that are
 * not granted yet are asked for, after the explanation popup (CheckPermissionLayoutV2) unless it
 * is skipped. The step is remembered as checked.
 */
object CheckPermission {
    const val CHECK_PERMISSION_REQUEST_CODE = 7001

    private const val KEY_CHECKED = "checkPermission.isChecked"
    private val STORAGE_PERMISSIONS = setOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermission(resultAPI: ResultAPI)
    }

    interface RequestHivePermissionListener {
        fun onCompleteCheckPermission(i: Int)
    }

    private var listener: OnAuthCheckPermissionListener? = null
    private var requestStoragePermission = false

    fun setListener(listener: OnAuthCheckPermissionListener?) {
        this.listener = listener
    }

    fun setEnableRequestStoragePermission() {
        requestStoragePermission = true
    }

    /**
     * This is false until checked() has stored "true".
     */
    fun isChecked(): Boolean = Property.INSTANCE.getValue(KEY_CHECKED, "false").toBoolean()

    fun checked() {
        Property.INSTANCE.setValue(KEY_CHECKED, "true")
        Property.INSTANCE.writeProperties()
    }

    /** Shows the explanation popup, then asks Android for the permissions. */
    fun requestPermission(context: Context) {
        request(context, true)
    }

    fun requestPermissionWithoutPermissionDescription(context: Context) {
        request(context, false)
    }

    private fun request(context: Context, withDescription: Boolean) {
        val permissions = permissionsToRequest(context)
        val activity = HiveActivity.getRecentActivity()
        // With nothing to ask, no activity, or an API below M (no runtime permissions), the step
        // ends at once. It is still marked checked and the listener is still called.
        if (permissions.isEmpty() || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finishCheck()
            return
        }
        // CLEAR_BACKGROUND is true only when the explanation popup is skipped.
        val intent = android.content.Intent().putExtra(HiveUiActivity.CLEAR_BACKGROUND, !withDescription)
        HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
            private var popup: CheckPermissionLayoutV2? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                if (withDescription) {
                    popup = CheckPermissionLayoutV2(activity, object : CheckPermissionLayoutV2.OnFinishedListener {
                        override fun onFinished() {
                            // Android is asked only after the popup reports that it is finished.
                            activity.requestPermissions(permissions.toTypedArray(), CHECK_PERMISSION_REQUEST_CODE)
                        }
                    })
                } else {
                    activity.requestPermissions(permissions.toTypedArray(), CHECK_PERMISSION_REQUEST_CODE)
                }
            }

            override fun onBackPressed(activity: Activity): Boolean {
                popup?.onBackKeyDown()
                // Back goes to the popup while one exists. Without one, false leaves back to the
                // default handling.
                return popup != null
            }

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                // Results for other request codes are ignored, and the screen stays open.
                if (requestCode != CHECK_PERMISSION_REQUEST_CODE) return
                popup?.release()
                // The screen closes and the check ends whatever was granted, so a denial still
                // marks the step checked.
                activity.finish()
                finishCheck()
            }
        })
    }

    private fun finishCheck() {
        // checked() comes before the listener, so isChecked() is already true inside the callback.
        checked()
        listener?.onAuthCheckPermission(ResultAPI())
    }

    /** Permissions of the manifest, not normal or signature ones, that are not granted yet. */
    private fun permissionsToRequest(context: Context): List<String> {
        val pm = context.packageManager
        val requested = try {
            // requestedPermissions is null when the manifest declares none, so it becomes empty.
            pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
        } catch (e: PackageManager.NameNotFoundException) {
            emptyArray<String>()
        }
        return requested.filter { name ->
            val dangerous = try {
                @Suppress("DEPRECATION")
                pm.getPermissionInfo(name, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS
            } catch (e: PackageManager.NameNotFoundException) {
                // Unknown to the package manager: asked for while not granted.
                true
            }
            // Storage permissions are left out unless setEnableRequestStoragePermission() was
            // called. That flag is never reset.
            dangerous && (requestStoragePermission || name !in STORAGE_PERMISSIONS) &&
                    context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED
        }
    }
}
