package com.galvivo.permission

import android.app.Activity
import android.content.res.Resources
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI

object PermissionImpl {
    private var calledRequestPermissionViewData = false

    /** True once the game has asked for the view data; the SDK then skips its own popup. */
    fun hasCalledRequestPermissionViewData(): Boolean = calledRequestPermissionViewData

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // The flag is set even when no activity exists, so the SDK skips its own popup from then
        // on.
        calledRequestPermissionViewData = true
        val activity = HiveActivity.getRecentActivity()
        if (activity == null) {
            // With no activity, the listener gets an error result and null data.
            listener.onPermissionViewData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthInProgressRequestPermissionViewData), null)
            return
        }
        listener.onPermissionViewData(ResultAPI(), getPermissionViewData(activity, activity.resources))
    }

    /**
     * The view data of the permissions this app requests, texts read from res (res of another
     * locale gives the texts in that language).
     */
    fun getPermissionViewData(activity: Activity, res: Resources): Permission.PermissionViewData {
        val layout = CheckPermissionLayoutV2(activity)
        val permissions = layout.getPermissionList().map {
            Permission.PermissionViewUnitData(layout.getContentsStr(res, it, 0), layout.getContentsStr(res, it, 1), it, layout.getPermissionViewCategory(it))
        }.filter { it.title.isNotBlank() }
        val commons = layout.getCommonList().map {
            Permission.PermissionViewUnitData(layout.getCommonContentsStr(res, it, 0), layout.getCommonContentsStr(res, it, 1), it, layout.getPermissionViewCategory(it))
        }
        // The title, permissions and commons are all read from the same res, so they share one
        // language.
        return Permission.PermissionViewData(layout.getTitleStr(res), permissions, commons)
    }
}
