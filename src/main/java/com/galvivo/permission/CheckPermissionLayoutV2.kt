/*
 * Builds a popup that lists the permission groups the app requests in its manifest, each with a
 * title and a description from string resources, and tells a listener when the user dismisses it.
 * The constructor first collects group names. On Android Q and later it uses a fixed
 * permission-to-group table; on older releases it asks the package manager. Only when a listener
 * is given does it inflate the popup as the activity's content and fill it through resetUI.
 * Resource ids are looked up by name at runtime, so the named layouts, ids and strings must exist
 * in the app package. Without a listener no views are built, and the object only supplies group
 * lists and strings.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.effect.setTouchEffect

/**
 * The view is also the container the popup layout is inflated into. The finishedListener argument
 * decides whether any UI is created at all: with null, only the permission scan runs and the
 * lateinit view fields stay unset.
 */
class CheckPermissionLayoutV2 @JvmOverloads constructor(private val activity: Activity, private val finishedListener: OnFinishedListener? = null) : RelativeLayout(activity) {

    /**
     * Row container inside the popup layout; assigned in resetUI, so it is unset when no listener
     * was given.
     */
    private lateinit var permissionLayoutContentView: LinearLayout
    private lateinit var permissionLayoutButtonOK: TextView
    /**
     * Distinct permission group names found during the scan; resetUI draws one row per entry that
     * has a non-blank title and description.
     */
    private var permissionList = ArrayList<String>()
    /**
     * Holds the single entry "Common" once at least one group was found; empty otherwise.
     */
    private var commonList = ArrayList<String>()
    /**
     * Row layouts added by the last resetUI call, kept so a later call can clear them before
     * rebuilding.
     */
    private var textViewArr = ArrayList<LinearLayout>()
    private val mContext: Context
    /**
     * When set, this is the same object as this view, because inflating with this as an attached
     * root returns the root.
     */
    private var rootView: RelativeLayout? = null

    init {
        // Assigned before any other step because getContentsStr and getTitleStr resolve resource
        // ids through it.
        mContext = activity.applicationContext

        if (finishedListener != null) {
            // View.inflate with a root attaches the popup's children to this view and returns
            // this, so the cast holds and setContentView makes this view the activity's whole
            // screen.
            rootView = View.inflate(activity, this.context.resources.getIdentifier("hive_permission_popup", "layout", this.context.packageName), this) as RelativeLayout
            activity.setContentView(rootView)
        }

        // The scan must finish before resetUI, which reads permissionList to build the rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        if (finishedListener != null) {
            // A fresh list is created so the first resetUI has no old rows to clear.
            textViewArr = ArrayList<LinearLayout>()
            resetUI()
        }
    }

    /**
     * Only notifies the listener; it removes no views, so the caller handles closing the popup
     * (see release).
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    // 회전 시 호출됨.
    override fun onConfigurationChanged(newConfig: Configuration?) {
        // The old children are removed and the layout is inflated again into this view. This lets
        // the new configuration's layout variant apply, and resetUI then rebinds the lateinit
        // fields to the new children.
        super.onConfigurationChanged(newConfig)
        this.rootView?.removeAllViews()
        this.rootView = View.inflate(activity, this.context.resources.getIdentifier("hive_permission_popup", "layout", this.context.packageName), this) as RelativeLayout
        activity.setContentView(this.rootView)
        resetUI()
    }

    private fun resetUI() {
        // Binds the fields to the freshly inflated views and wires the OK button to finish. It
        // then adds one row per group whose title and description are both non-blank. Groups that
        // getContentsStr does not handle return empty strings and are skipped.
        permissionLayoutContentView = this.findViewById<View>(this.context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", this.context.packageName)) as LinearLayout
        permissionLayoutButtonOK = this.findViewById<View>(this.context.resources.getIdentifier("hive_permission_dialog_main_button", "id", this.context.packageName)) as TextView
        permissionLayoutButtonOK.setTouchEffect { finish() }

        // Clearing the previous rows' children and the list keeps repeated calls from leaving
        // stale rows referenced.
        for (v in textViewArr) {
            v.removeAllViews()
        }
        textViewArr.clear()
        for (i in permissionList.indices) {
            // Each check calls getContentsStr again, so both strings are looked up from resources
            // again for every group.
            if (getContentsStr(permissionList[i], 0).isNotBlank()) {
                if (getContentsStr(permissionList[i], 1).isNotBlank()) {
                    val layout = View.inflate(activity, this.context.resources.getIdentifier("hive_permission_content", "layout", this.context.packageName), null) as LinearLayout
                    val textView = layout.findViewById<View>(this.context.resources.getIdentifier("hive_permission_string_text_view", "id", this.context.packageName)) as TextView
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Every ")" in the title opens a bold span that the appended "</b>"
                        // closes. For example, a title "(Required) Camera" becomes "(Required)<b>
                        // Camera</b>", followed by " - " and the description. The N-and-later
                        // branch passes the legacy flag to the newer fromHtml overload.
                        textView.text = Html.fromHtml("<font face='sans-serif'>" + getContentsStr(permissionList[i], 0).replace(")", ")<b>") + "</b></font> - " + getContentsStr(permissionList[i], 1), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        textView.text = Html.fromHtml("<font face='sans-serif'>" + getContentsStr(permissionList[i], 0).replace(")", ")<b>") + "</b></font> - " + getContentsStr(permissionList[i], 1));
                    }
                    // The last index of permissionList is compared, not the last drawn row. If the
                    // final group is skipped for blank strings, no drawn row gets zero margins.
                    if (i == permissionList.size - 1) {
                        val lp = textView.layoutParams as LinearLayout.LayoutParams
                        lp.setMargins(0, 0, 0, 0)
                    }
                    textViewArr.add(layout)
                    permissionLayoutContentView.addView(layout)
                }
            }
        }

        // permissionList 가 하나라도 있으면 텍스트를 표시
        if (permissionList.size > 0) {
            // The message view is shown as soon as any group was found, even if none of them
            // produced a row.
            val commonView = this.findViewById<View>(this.context.resources.getIdentifier("hive_permission_dialog_message", "id", this.context.packageName)) as TextView
            commonView.visibility = VISIBLE
        }

        permissionLayoutButtonOK.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    permissionLayoutButtonOK.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    /**
     * Returns the held list itself, not a copy, so a caller's changes alter what this view uses.
     */
    fun getPermissionList(): ArrayList<String> {
        return permissionList
    }

    fun getCommonList(): ArrayList<String> {
        return commonList
    }

    /**
     * Maps only six group names, plus the literal "Common", to categories. SMS, CALENDAR, SENSORS,
     * the empty string and null all fall through to Other.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        return when (permissionName) {
            Manifest.permission_group.PHONE -> Permission.PermissionCategory.Phone
            Manifest.permission_group.STORAGE -> Permission.PermissionCategory.Storage
            Manifest.permission_group.CONTACTS -> Permission.PermissionCategory.Contacts
            Manifest.permission_group.MICROPHONE -> Permission.PermissionCategory.Microphone
            Manifest.permission_group.LOCATION -> Permission.PermissionCategory.Location
            Manifest.permission_group.CAMERA -> Permission.PermissionCategory.Camera
            "Common" -> Permission.PermissionCategory.Common
            else -> Permission.PermissionCategory.Other
        }
    }

    /**
     * Fixed table used on Q and later: it returns the group for each listed permission and an
     * empty string for anything else. Some entries are written as literal strings rather than
     * Manifest constants. Every group returned here has text in getContentsStr.
     */
    private fun getOldPermissionGroup(p: String): String {
        return when (p) {
            Manifest.permission.READ_SMS -> Manifest.permission_group.SMS
            Manifest.permission.READ_CALENDAR -> Manifest.permission_group.CALENDAR
            Manifest.permission.ACCESS_FINE_LOCATION -> Manifest.permission_group.LOCATION
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE" -> Manifest.permission_group.PHONE
            "android.permission.ANSWER_PHONE_CALLS" -> Manifest.permission_group.PHONE
            Manifest.permission.RECEIVE_WAP_PUSH -> Manifest.permission_group.SMS
            Manifest.permission.BODY_SENSORS -> Manifest.permission_group.SENSORS
            "android.permission.READ_PHONE_NUMBERS" -> Manifest.permission_group.PHONE
            Manifest.permission.RECEIVE_MMS -> Manifest.permission_group.SMS
            Manifest.permission.RECEIVE_SMS -> Manifest.permission_group.SMS
            Manifest.permission.READ_EXTERNAL_STORAGE -> Manifest.permission_group.STORAGE
            Manifest.permission.ACCESS_COARSE_LOCATION -> Manifest.permission_group.LOCATION
            Manifest.permission.READ_PHONE_STATE -> Manifest.permission_group.PHONE
            Manifest.permission.SEND_SMS -> Manifest.permission_group.SMS
            Manifest.permission.CALL_PHONE -> Manifest.permission_group.PHONE
            Manifest.permission.WRITE_CONTACTS -> Manifest.permission_group.CONTACTS
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE" -> Manifest.permission_group.PHONE
            "android.permission.ACCEPT_HANDOVER" -> Manifest.permission_group.PHONE
            Manifest.permission.CAMERA -> Manifest.permission_group.CAMERA
            Manifest.permission.WRITE_CALENDAR -> Manifest.permission_group.CALENDAR
            Manifest.permission.USE_FINGERPRINT -> Manifest.permission_group.SENSORS
            "android.permission.USE_SIP" -> Manifest.permission_group.PHONE
            "android.permission.READ_CELL_BROADCASTS" -> Manifest.permission_group.SMS
            "android.permission.GET_ACCOUNTS" -> Manifest.permission_group.CONTACTS
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> Manifest.permission_group.STORAGE
            "android.permission.USE_BIOMETRIC" -> Manifest.permission_group.SENSORS
            Manifest.permission.RECORD_AUDIO -> Manifest.permission_group.MICROPHONE
            Manifest.permission.READ_CONTACTS -> Manifest.permission_group.CONTACTS
            else -> ""
        }
    }

    /**
     * Any exception, including the one from requestedPermissions being null when the manifest
     * requests none, is logged. In that case the list stays empty and commonList is left
     * unchanged.
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        permissionList = ArrayList<String>()
        try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // Several permissions map to one group. For example, READ_SMS and SEND_SMS both add
            // the SMS group, and the duplicates are removed below.
            for (permission in packageInfo.requestedPermissions!!) {
                val permissionGroup = getOldPermissionGroup(permission)
                if (permissionGroup.isNotEmpty()) {
                    permissionList.add(permissionGroup)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }

        // remove duplicated array
        val hs = HashSet<String>(permissionList)
        // 중복된 데이터를 삭제, 기존 리스트를 지우고 새롭게 중복 지워진 데이터를 리스트에 집어넣음.
        permissionList.clear()
        // The row order now follows HashSet iteration, not the manifest order.
        permissionList.addAll(hs)

        if (permissionList.size > 0) {
            // On this path commonList is replaced rather than appended to, so it holds exactly one
            // "Common".
            commonList = ArrayList<String>()
            commonList.add("Common")
        }
    }

    /**
     * Asks the package manager for each requested permission's group and keeps only the nine
     * groups listed in the when below. Permissions without a group, or with any other group, are
     * ignored.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()
        try {
            val packageInfo = context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            // A null requestedPermissions throws here; the outer catch logs it, and the list stays
            // empty.
            for (permission in packageInfo.requestedPermissions!!) {
                try {
                    // The per-permission try lets one unknown or failing permission be logged and
                    // skipped without ending the scan of the rest.
                    val permInfo = activity.packageManager.getPermissionInfo(permission, 0)
                    if (permInfo != null) {
                        val permissionGroup = permInfo.group
                        if (permissionGroup != null) {
                            val pGroup: PermissionGroupInfo? = activity.packageManager.getPermissionGroupInfo(permissionGroup, 0)
                            if (pGroup != null) {
                                // Each branch adds the same name; the when serves only as a filter
                                // for the accepted groups.
                                when (pGroup.name) {
                                    Manifest.permission_group.PHONE -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.STORAGE -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.CONTACTS -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.MICROPHONE -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.LOCATION -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.CAMERA -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.CALENDAR -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.SMS -> {
                                        permissionList.add(pGroup.name)
                                    }
                                    Manifest.permission_group.SENSORS -> {
                                        permissionList.add(pGroup.name)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] " + permission + " Exception : " + e)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] " + e)
        }

        // remove duplicated array
        val hs = HashSet<String>(permissionList)
        // 중복된 데이터를 삭제, 기존 리스트를 지우고 새롭게 중복 지워진 데이터를 리스트에 집어넣음.
        permissionList.clear()
        permissionList.addAll(hs)

        if (permissionList.size > 0) {
            // Appends to the existing commonList. Called once from the constructor, it ends with
            // one entry.
            commonList.add("Common")
        }
    }

    /**
     * The id is resolved by name in the app package, and the text is read from the given
     * Resources, which may differ from the activity's.
     */
    fun getTitleStr(res: Resources): String {
        return res.getString(mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName))
    }

    /**
     * Index 0 is the title and index 1 the description. An unhandled group returns an empty
     * string, and any other index throws IndexOutOfBoundsException. Text is read through the
     * activity, so it follows the activity's configuration.
     */
    fun getContentsStr(groupName: String, index: Int): String {
        val permissionTitle = ArrayList<String>()
        permissionTitle.add("")
        permissionTitle.add("")

        when (groupName) {
            Manifest.permission_group.PHONE -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.STORAGE -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CONTACTS -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_contacts_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_contacts_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.MICROPHONE -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.LOCATION -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CAMERA -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CALENDAR -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SMS -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SENSORS -> {
                permissionTitle[0] = activity.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                permissionTitle[1] = activity.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
        }
        // The two-slot list means only 0 and 1 are valid indexes.
        return permissionTitle[index]
    }

    /**
     * Same table as the overload above, except the text is read from the given Resources; ids are
     * still resolved through mContext.
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        val permissionTitle = ArrayList<String>()
        permissionTitle.add("")
        permissionTitle.add("")

        when (groupName) {
            Manifest.permission_group.PHONE -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.STORAGE -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CONTACTS -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.MICROPHONE -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.LOCATION -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CAMERA -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.CALENDAR -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SMS -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            Manifest.permission_group.SENSORS -> {
                permissionTitle[0] = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                permissionTitle[1] = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
        }
        return permissionTitle[index]
    }

    /**
     * Only the literal "Common" yields text; any other name returns an empty string for index 0 or
     * 1.
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        val permissionTitle = ArrayList<String>()
        permissionTitle.add("")
        permissionTitle.add("")

        when (commonName) {
            "Common" -> {
                permissionTitle[0] = activity.getString(this.context.resources.getIdentifier("hive_permission_common_title", "string", this.context.packageName))
                permissionTitle[1] = activity.getString(this.context.resources.getIdentifier("hive_permission_common_desc", "string", this.context.packageName))
            }
        }
        return permissionTitle[index]
    }

    /**
     * Same as the overload above, except the text is read from res; ids are resolved through this
     * view's context.
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        val permissionTitle = ArrayList<String>()
        permissionTitle.add("")
        permissionTitle.add("")

        when (commonName) {
            "Common" -> {
                permissionTitle[0] = res.getString(this.context.resources.getIdentifier("hive_permission_common_title", "string", this.context.packageName))
                permissionTitle[1] = res.getString(this.context.resources.getIdentifier("hive_permission_common_desc", "string", this.context.packageName))
            }
        }
        return permissionTitle[index]
    }

    /**
     * Removes the popup's children. When no listener was given, rootView stays null and this does
     * nothing.
     */
    fun release() {
        this.rootView?.removeAllViews()
    }


    /**
     * The back key is handled like the OK button: the listener is notified and no views change
     * here.
     */
    fun onBackKeyDown() {
        this.finish()
    }

    /**
     * Called from finish, after the OK button or the back key.
     */
    interface OnFinishedListener {
        fun onFinished()
    }
}
