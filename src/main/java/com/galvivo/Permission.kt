package com.galvivo

import com.galvivo.permission.PermissionImpl

/**
 * The permissions this game asks for, with their explanation texts, for a game that shows its own
 * permission screen instead of the SDK's popup.
 */
object Permission {

    interface PermissionViewDataListener {
        /**
         * viewData is nullable, so read it only when it is present.
         */
        fun onPermissionViewData(result: ResultAPI, viewData: PermissionViewData?)
    }

    class PermissionViewData(
        val contents: String,
        val permissions: List<PermissionViewUnitData>,
        val commons: List<PermissionViewUnitData>
    )

    class PermissionViewUnitData(
        val title: String,
        val contents: String,
        val nativePermissionName: String,
        val permissionCategory: PermissionCategory
    )

    /**
     * id runs from 0 to 7 in declaration order.
     */
    enum class PermissionCategory(val id: Int) {
        Phone(0),
        Storage(1),
        Contacts(2),
        Microphone(3),
        Location(4),
        Camera(5),
        Common(6),
        Other(7),
    }

    /**
     * The answer comes only through listener; nothing is returned.
     */
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        PermissionImpl.requestPermissionViewData(listener)
    }
}
